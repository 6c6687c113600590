package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** Stand-in for a player who may be offline. */
public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    boolean hasPlayedBefore();
    Player getPlayer();
}
