/*
 * Runs the /trade command for players and offers tab completion for it. Each call passes four
 * guards in order (player sender, permission, the trade.enabled config flag, at least one
 * argument), and returning true after every one stops Bukkit from printing the plugin.yml usage
 * text. The first argument, lowercased, picks a subcommand. Any other word is taken as a player
 * name for a new request. Request state is held by the trade manager and this class reports each
 * outcome through MsgUtil. Accepting opens a trade GUI for each player still online, and
 * cancelling closes both players' inventories.
 */
package com.fennevia.command;

import com.fennevia.FenneVia;
import com.fennevia.data.DataManager;
import com.fennevia.trade.TradeManager;
import com.fennevia.trade.TradeSession;
import com.fennevia.util.MsgUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /trade commands:
 *   /trade <player> — Send a trade request
 *   /trade accept — Accept a pending trade request
 *   /trade deny — Deny a pending trade request
 *   /trade toggle — Toggle receiving trade requests
 *   /trade cancel — Cancel the current active trade
 */
public class TradeCommand implements CommandExecutor, TabCompleter {

    private final FenneVia plugin;

    public TradeCommand(FenneVia plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            MsgUtil.sendMessage(sender, "no-console");
            return true;
        }

        if (!player.hasPermission("fennevia.trade")) {
            MsgUtil.sendMessage(player, "no-permission");
            return true;
        }

        // A missing config key counts as enabled, so trading works until the flag is set to false.
        if (!plugin.getConfig().getBoolean("trade.enabled", true)) {
            MsgUtil.sendMessage(player, "trade-disabled");
            return true;
        }

        if (args.length == 0) {
            MsgUtil.sendPrefixed(player, "&cUsage: /trade <player|accept|deny|toggle>");
            return true;
        }

        // Only args[0] is read and later arguments are ignored; lowercasing lets "Accept" or
        // "DENY" match.
        String sub = args[0].toLowerCase();

        switch (sub) {
            case "accept", "yes" -> handleAccept(player);
            case "deny", "decline", "no" -> handleDeny(player);
            case "toggle" -> handleToggle(player);
            case "cancel" -> handleCancel(player);
            // Every word not in the cases above becomes a request target, so a player whose name
            // is exactly "toggle", "yes" or "no" can't be targeted with this command.
            default -> handleSendRequest(player, args[0]);
        }

        return true;
    }

    private void handleSendRequest(Player sender, String targetName) {
        // An offline or unknown name gives null; the name as typed goes into the not-found
        // message.
        Player target = Bukkit.getPlayer(targetName);
        if (target == null || !target.isOnline()) {
            MsgUtil.sendMessage(sender, "player-not-found",
                    Map.of("player", targetName));
            return;
        }

        TradeManager.TradeRequestResult result = plugin.getTradeManager().sendRequest(sender, target);

        switch (result) {
            case SUCCESS -> {
                // The timeout is read only to fill the sender's message, with a default of 60 when
                // the key is missing.
                int timeout = plugin.getConfig().getInt("trade.request-timeout", 60);
                MsgUtil.sendMessage(sender, "trade-request-sent",
                        Map.of("player", target.getName(), "timeout", String.valueOf(timeout)));
                MsgUtil.sendMessage(target, "trade-request-received",
                        Map.of("player", sender.getName()));
            }
            case SELF -> MsgUtil.sendMessage(sender, "trade-self");
            case TARGET_DISABLED -> MsgUtil.sendMessage(sender, "trade-toggled-off");
            case COOLDOWN -> MsgUtil.sendPrefixed(sender, "&cPlease wait before sending another trade request.");
            case ALREADY_TRADING -> MsgUtil.sendPrefixed(sender, "&cYou are already in a trade.");
            case TARGET_BUSY -> MsgUtil.sendMessage(sender, "trade-busy",
                    Map.of("player", target.getName()));
            case TOO_FAR -> MsgUtil.sendPrefixed(sender, "&cYou are too far from " + target.getName() + ".");
            case DISABLED -> MsgUtil.sendMessage(sender, "trade-disabled");
        }
    }

    private void handleAccept(Player player) {
        // This check comes first so that having no request gets its own message, and a false
        // return from acceptRequest gets the generic failure text.
        if (!plugin.getTradeManager().hasPendingRequest(player.getUniqueId())) {
            MsgUtil.sendPrefixed(player, "&cYou have no pending trade requests.");
            return;
        }

        boolean accepted = plugin.getTradeManager().acceptRequest(player);
        if (accepted) {
            // The session is looked up only after a successful accept; if the partner has gone
            // offline they show as "Unknown" and get no message or GUI.
            TradeSession session = plugin.getTradeManager().getTradeSession(player.getUniqueId());
            if (session != null) {
                Player other = Bukkit.getPlayer(session.getOtherPlayer(player.getUniqueId()));
                MsgUtil.sendMessage(player, "trade-accepted",
                        Map.of("player", other != null ? other.getName() : "Unknown"));
                if (other != null) {
                    MsgUtil.sendMessage(other, "trade-accepted",
                            Map.of("player", player.getName()));
                }

                // Open trade GUIs
                plugin.getGuiManager().openTradeGui(player);
                if (other != null) {
                    plugin.getGuiManager().openTradeGui(other);
                }
            }
        } else {
            MsgUtil.sendPrefixed(player, "&cFailed to accept trade request.");
        }
    }

    private void handleDeny(Player player) {
        boolean denied = plugin.getTradeManager().denyRequest(player);
        if (denied) {
            MsgUtil.sendMessage(player, "trade-denied");
        } else {
            MsgUtil.sendPrefixed(player, "&cYou have no pending trade requests.");
        }
    }

    private void handleToggle(Player player) {
        // getProfile creates a default profile if none is cached, so the first toggle turns
        // trading from on to off; the change reaches disk on the next DataManager.saveAll.
        DataManager.PlayerProfile profile = plugin.getDataManager().getProfile(player.getUniqueId());
        boolean newState = !profile.isTradeEnabled();
        profile.setTradeEnabled(newState);

        if (newState) {
            MsgUtil.sendMessage(player, "trade-toggled-on");
        } else {
            MsgUtil.sendMessage(player, "trade-toggled-off");
        }
    }

    private void handleCancel(Player player) {
        TradeSession session = plugin.getTradeManager().getTradeSession(player.getUniqueId());
        if (session != null) {
            // The partner is resolved from the session before cancelTrade runs, so their inventory
            // can still be closed and messaged afterwards.
            Player other = Bukkit.getPlayer(session.getOtherPlayer(player.getUniqueId()));
            plugin.getTradeManager().cancelTrade(session);
            player.closeInventory();
            MsgUtil.sendMessage(player, "trade-cancelled");
            if (other != null && other.isOnline()) {
                other.closeInventory();
                MsgUtil.sendMessage(other, "trade-cancelled");
            }
        } else {
            MsgUtil.sendPrefixed(player, "&cYou are not in a trade.");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        List<String> completions = new ArrayList<>();
        // Suggestions are built only for the first argument, so later positions get an empty list.
        if (args.length == 1) {
            completions.addAll(List.of("accept", "deny", "toggle", "cancel"));
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!p.getName().equals(sender.getName())) {
                    completions.add(p.getName());
                }
            }
        }

        // Matching is a case-insensitive prefix test on the last argument; typing "ac" leaves
        // "accept" plus any online names starting with "ac".
        String input = args[args.length - 1].toLowerCase();
        return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(input))
                .collect(Collectors.toList());
    }
}
