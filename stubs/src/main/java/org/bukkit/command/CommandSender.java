package org.bukkit.command;

/** Stand-in for whoever types a command: a player or the console. */
public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String node);
    String getName();
}
