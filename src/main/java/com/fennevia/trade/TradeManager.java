/*
 * Coordinates player-to-player trades using three in-memory maps: pending requests keyed by
 * target, active sessions keyed by each participant, and last-completion times keyed by player.
 * sendRequest runs its checks in order and stores a request, which a scheduled task later expires;
 * acceptRequest turns the request into a TradeSession registered under both UUIDs. completeTrade
 * or cancelTrade then ends the session, swapping or returning items and money and removing both
 * map entries, and closeAllTrades cancels every session at once. Settings under the "trade."
 * config keys supply the on/off toggle, cooldown, distance, timeout and tax.
 */
package com.fennevia.trade;

import com.fennevia.FenneVia;
import com.fennevia.data.DataManager;
import com.fennevia.util.MsgUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Manages all trading operations: requests, sessions, and execution.
 */
public class TradeManager {

    private final FenneVia plugin;
    /**
     * Keyed by target UUID, so a target holds at most one incoming request at a time, and a
     * request from a second sender replaces the first one.
     */
    private final Map<UUID, TradeRequest> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Each session is stored twice, once under each participant, so a lookup by either player
     * finds it, and ending a session must remove both keys.
     */
    private final Map<UUID, TradeSession> activeTrades = new ConcurrentHashMap<>();
    /**
     * Stores the time of each player's last completed trade in milliseconds; only completeTrade
     * writes it, so cancelled trades set no cooldown.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public TradeManager(FenneVia plugin) {
        this.plugin = plugin;
    }

    // ==================== Trade Requests ====================

    /**
     * Sends a trade request from one player to another.
     */
    public TradeRequestResult sendRequest(Player sender, Player target) {
        if (!plugin.getConfig().getBoolean("trade.enabled", true)) {
            return TradeRequestResult.DISABLED;
        }

        if (sender.getUniqueId().equals(target.getUniqueId())) {
            return TradeRequestResult.SELF;
        }

        // Check if target has trading disabled
        DataManager.PlayerProfile targetProfile = plugin.getDataManager()
                .getProfile(target.getUniqueId());
        if (!targetProfile.isTradeEnabled()) {
            return TradeRequestResult.TARGET_DISABLED;
        }

        // Check cooldown
        Long lastTrade = cooldowns.get(sender.getUniqueId());
        int cooldownSec = plugin.getConfig().getInt("trade.trade-cooldown", 5);
        // The cooldown is in seconds and is compared in milliseconds. For example, with a cooldown
        // of 5 and a trade completed 3200 ms ago, 3200 < 5000, so COOLDOWN is returned. The 1000L
        // keeps the product in long arithmetic.
        if (lastTrade != null && (System.currentTimeMillis() - lastTrade) < cooldownSec * 1000L) {
            return TradeRequestResult.COOLDOWN;
        }

        // Check if already trading
        if (activeTrades.containsKey(sender.getUniqueId())) {
            return TradeRequestResult.ALREADY_TRADING;
        }

        // Check if target is already in a trade
        if (activeTrades.containsKey(target.getUniqueId())) {
            return TradeRequestResult.TARGET_BUSY;
        }

        // Check distance
        int maxDist = plugin.getConfig().getInt("trade.max-distance", 0);
        // Distance is checked only when both players are in the same world, so players in
        // different worlds pass this check and no distance is measured across worlds; a value of 0
        // or less turns the check off.
        if (maxDist > 0 && sender.getWorld().equals(target.getWorld())) {
            if (sender.getLocation().distance(target.getLocation()) > maxDist) {
                return TradeRequestResult.TOO_FAR;
            }
        }

        // Cancel any existing request from this sender
        pendingRequests.values().removeIf(r -> r.sender().equals(sender.getUniqueId()));

        // Create request
        int timeout = plugin.getConfig().getInt("trade.request-timeout", 60);
        // The timeout is given in seconds and stored in milliseconds for isExpired; for example,
        // 60 becomes 60000.
        TradeRequest request = new TradeRequest(
                sender.getUniqueId(), target.getUniqueId(),
                System.currentTimeMillis(), timeout * 1000L);
        // Any pending request to this target from another sender is overwritten here.
        pendingRequests.put(target.getUniqueId(), request);

        // Auto-expire (only this exact request, not a newer one from the same sender)
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            TradeRequest existing = pendingRequests.get(target.getUniqueId());
            // Reference equality means a newer request to the same target, stored while this task
            // waited, is left in place. The delay of timeout * 20 ticks assumes 20 ticks per
            // second, so 60 s becomes 1200 ticks.
            if (existing == request) {
                pendingRequests.remove(target.getUniqueId());
                // The sender is looked up again by UUID, and the message is skipped if that player
                // is no longer online.
                Player senderOnline = Bukkit.getPlayer(sender.getUniqueId());
                if (senderOnline != null) {
                    MsgUtil.sendMessage(senderOnline, "trade-expired",
                            Map.of("player", target.getName()));
                }
            }
        }, timeout * 20L);

        return TradeRequestResult.SUCCESS;
    }

    /**
     * Accepts a trade request and starts a trade session.
     */
    public boolean acceptRequest(Player target) {
        // The request is removed before it is validated, so an expired request, or one whose
        // sender is offline or busy, is still used up when false is returned.
        TradeRequest request = pendingRequests.remove(target.getUniqueId());
        if (request == null || request.isExpired()) return false;

        Player sender = Bukkit.getPlayer(request.sender());
        if (sender == null || !sender.isOnline()) return false;

        // Double-check neither is already trading
        if (activeTrades.containsKey(sender.getUniqueId()) ||
            activeTrades.containsKey(target.getUniqueId())) {
            return false;
        }

        // Create session
        TradeSession session = new TradeSession(sender.getUniqueId(), target.getUniqueId());
        activeTrades.put(sender.getUniqueId(), session);
        activeTrades.put(target.getUniqueId(), session);

        return true;
    }

    /**
     * Denies a trade request.
     */
    public boolean denyRequest(Player target) {
        // No expiry check is made here, so a request that has expired but is still in the map is
        // removed, its sender is notified, and true is returned.
        TradeRequest request = pendingRequests.remove(target.getUniqueId());
        if (request == null) return false;

        Player sender = Bukkit.getPlayer(request.sender());
        if (sender != null && sender.isOnline()) {
            MsgUtil.sendMessage(sender, "trade-denied");
        }
        return true;
    }

    // ==================== Trade Session Management ====================

    /**
     * Gets the active trade session for a player.
     */
    public TradeSession getTradeSession(UUID playerUuid) {
        return activeTrades.get(playerUuid);
    }

    /**
     * Checks if a player has a pending request.
     */
    public boolean hasPendingRequest(UUID targetUuid) {
        TradeRequest req = pendingRequests.get(targetUuid);
        // Expired requests can stay in the map until the scheduled task, acceptRequest or
        // denyRequest removes them, so expiry is checked on every read.
        return req != null && !req.isExpired();
    }

    /**
     * Completes a trade session - exchanges items and money.
     */
    public boolean completeTrade(TradeSession session) {
        Player p1 = Bukkit.getPlayer(session.getPlayer1());
        Player p2 = Bukkit.getPlayer(session.getPlayer2());

        // If either participant is offline, the trade is cancelled instead, which returns offered
        // items only to whichever player is online.
        if (p1 == null || p2 == null || !p1.isOnline() || !p2.isOnline()) {
            cancelTrade(session);
            return false;
        }

        Economy econ = plugin.getEconomy();

        // Validate money
        double p1Money = session.getMoney(session.getPlayer1());
        double p2Money = session.getMoney(session.getPlayer2());

        // Both balances are checked before anything moves, so a failed check transfers nothing;
        // cancelTrade only hands the offered items back. Amounts of zero or less are not checked.
        if (p1Money > 0 && econ.getBalance(p1) < p1Money) {
            cancelTrade(session);
            MsgUtil.sendPrefixed(p1, "&cTrade failed: you don't have enough money.");
            MsgUtil.sendPrefixed(p2, "&cTrade failed: other player doesn't have enough money.");
            return false;
        }

        if (p2Money > 0 && econ.getBalance(p2) < p2Money) {
            cancelTrade(session);
            MsgUtil.sendPrefixed(p2, "&cTrade failed: you don't have enough money.");
            MsgUtil.sendPrefixed(p1, "&cTrade failed: other player doesn't have enough money.");
            return false;
        }

        // Transfer items
        for (ItemStack item : session.getItems(session.getPlayer1())) {
            // Each offered item is cloned before delivery. addItem returns the part that did not
            // fit, which is dropped at the receiver's location, so a full inventory never stops
            // the trade.
            Map<Integer, ItemStack> overflow = p2.getInventory().addItem(item.clone());
            if (!overflow.isEmpty()) {
                // Will be dropped on ground - not blocking
                for (ItemStack leftover : overflow.values()) {
                    p2.getWorld().dropItemNaturally(p2.getLocation(), leftover);
                }
            }
        }

        // Items move the other way in the same manner, with any overflow dropped at player1's
        // location.
        for (ItemStack item : session.getItems(session.getPlayer2())) {
            Map<Integer, ItemStack> overflow = p1.getInventory().addItem(item.clone());
            if (!overflow.isEmpty()) {
                for (ItemStack leftover : overflow.values()) {
                    p1.getWorld().dropItemNaturally(p1.getLocation(), leftover);
                }
            }
        }

        // Calculate tax
        double taxRate = plugin.getConfig().getDouble("trade.trade-tax", 0.0);

        // Transfer money
        if (p1Money > 0) {
            // Tax comes out of the receiver's share. The payer loses the full amount and the
            // receiver gets the amount minus the tax; for example, 100 at a rate of 0.05 withdraws
            // 100 and deposits 95. The rate is a fraction, not a percent, and the tax is not paid
            // to anyone here.
            double tax = p1Money * taxRate;
            econ.withdrawPlayer(p1, p1Money);
            econ.depositPlayer(p2, p1Money - tax);
        }
        if (p2Money > 0) {
            double tax = p2Money * taxRate;
            econ.withdrawPlayer(p2, p2Money);
            econ.depositPlayer(p1, p2Money - tax);
        }

        // Complete session
        session.complete();
        // Both keys are removed so that neither player stays marked as trading.
        activeTrades.remove(session.getPlayer1());
        activeTrades.remove(session.getPlayer2());

        // Set cooldowns
        cooldowns.put(session.getPlayer1(), System.currentTimeMillis());
        cooldowns.put(session.getPlayer2(), System.currentTimeMillis());

        // Update trade volumes in profiles
        double totalValue = p1Money + p2Money;
        DataManager dm = plugin.getDataManager();
        // Each profile is credited with the combined money from both sides; for example, 100 + 40
        // adds 140 to both players. Item values are not counted.
        dm.getProfile(session.getPlayer1()).addTradeVolume(totalValue);
        dm.getProfile(session.getPlayer2()).addTradeVolume(totalValue);
        dm.getProfile(session.getPlayer1()).incrementTransactions();
        dm.getProfile(session.getPlayer2()).incrementTransactions();

        return true;
    }

    /**
     * Cancels a trade session and returns items.
     */
    public void cancelTrade(TradeSession session) {
        // Each player gets back their own offered items. An offline player gets nothing here, and
        // their items stay only in the session lists.
        Player p1 = Bukkit.getPlayer(session.getPlayer1());
        if (p1 != null && p1.isOnline()) {
            for (ItemStack item : session.getItems(session.getPlayer1())) {
                Map<Integer, ItemStack> overflow = p1.getInventory().addItem(item.clone());
                for (ItemStack leftover : overflow.values()) {
                    p1.getWorld().dropItemNaturally(p1.getLocation(), leftover);
                }
            }
        }

        Player p2 = Bukkit.getPlayer(session.getPlayer2());
        if (p2 != null && p2.isOnline()) {
            for (ItemStack item : session.getItems(session.getPlayer2())) {
                Map<Integer, ItemStack> overflow = p2.getInventory().addItem(item.clone());
                for (ItemStack leftover : overflow.values()) {
                    p2.getWorld().dropItemNaturally(p2.getLocation(), leftover);
                }
            }
        }

        // The session is marked cancelled and removed from the map even when neither player is
        // online.
        session.cancel();
        activeTrades.remove(session.getPlayer1());
        activeTrades.remove(session.getPlayer2());
    }

    /**
     * Closes all active trades (server shutdown).
     */
    public void closeAllTrades() {
        // Copying into a set collapses the two map entries per session into one. It also avoids
        // iterating the live map while cancelTrade removes entries from it.
        Set<TradeSession> sessions = new HashSet<>(activeTrades.values());
        for (TradeSession session : sessions) {
            Player p1 = Bukkit.getPlayer(session.getPlayer1());
            Player p2 = Bukkit.getPlayer(session.getPlayer2());

            // The players are looked up before cancelling, and each non-null player is then told
            // about the shutdown.
            cancelTrade(session);

            if (p1 != null) MsgUtil.sendPrefixed(p1, "&cTrade cancelled (server shutdown).");
            if (p2 != null) MsgUtil.sendPrefixed(p2, "&cTrade cancelled (server shutdown).");
        }
        // After the map is cleared, any pending expiry tasks find no matching request and do
        // nothing.
        pendingRequests.clear();
    }

    /**
     * Checks if a player is currently trading.
     */
    public boolean isTrading(UUID playerUuid) {
        return activeTrades.containsKey(playerUuid);
    }

    // ==================== Inner Classes ====================

    public enum TradeRequestResult {
        SUCCESS, DISABLED, SELF, TARGET_DISABLED, COOLDOWN,
        ALREADY_TRADING, TARGET_BUSY, TOO_FAR
    }

    /**
     * The timeout is in milliseconds and expiry is strict: a request is expired only once more
     * than the timeout has passed since sentAt.
     */
    public record TradeRequest(UUID sender, UUID target, long sentAt, long timeout) {
        public boolean isExpired() {
            return System.currentTimeMillis() - sentAt > timeout;
        }
    }
}
