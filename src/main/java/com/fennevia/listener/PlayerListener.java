/*
 * Captures chat as GUI input and tidies up when a player quits. While GuiManager holds a chat
 * input handler for a player, their chat message is cancelled and handed to that handler on the
 * main server thread. On quit, any pending chat input, the open GUI and any trade session are
 * cleared. A trade partner who is still online has their inventory closed and is told the trade
 * was cancelled.
 */
package com.fennevia.listener;

import com.fennevia.FenneVia;
import com.fennevia.gui.GuiManager;
import com.fennevia.trade.TradeSession;
import com.fennevia.util.MsgUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {
    private final FenneVia plugin;

    public PlayerListener(FenneVia plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs at the lowest priority, which is first in Bukkit's order, so the message is cancelled
     * before other chat handlers act on it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        GuiManager.ChatInputHandler handler = plugin.getGuiManager().getChatInputHandler(player.getUniqueId());
        if (handler != null) {
            event.setCancelled(true);
            String input = event.getMessage();
            // AsyncPlayerChatEvent can fire off the main thread, so the handler is scheduled onto
            // the server thread with the message captured beforehand.
            Bukkit.getScheduler().runTask(plugin, () -> handler.handle(player, input));
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Cancel chat input
        plugin.getGuiManager().cancelChatInput(player.getUniqueId());
        // Close GUIs
        plugin.getGuiManager().removeGui(player.getUniqueId());
        // Cancel any active trade
        TradeSession session = plugin.getTradeManager().getTradeSession(player.getUniqueId());
        if (session != null) {
            // The partner is resolved from the session before cancelTrade runs. Bukkit.getPlayer
            // returns null for a player who is not online, which the following check covers.
            Player other = Bukkit.getPlayer(session.getOtherPlayer(player.getUniqueId()));
            plugin.getTradeManager().cancelTrade(session);
            if (other != null && other.isOnline()) {
                other.closeInventory();
                MsgUtil.sendMessage(other, "trade-cancelled");
            }
        }
    }
}
