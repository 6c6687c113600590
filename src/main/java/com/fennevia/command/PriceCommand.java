/*
 * Reports shop buy and sell prices for one material, named in the arguments or taken from the main
 * hand, after checking for a player sender and the price permission. Prices and the recent change
 * come from the plugin's price engine, and a negative buy price is read as "not in the shop". For
 * listed items an optional second argument adds totals for that many items, and the player's own
 * count of the material is valued at the sell price. Tab completion offers "hand" and the shop
 * manager's material names first, then fixed amounts.
 */
package com.fennevia.command;

import com.fennevia.FenneVia;
import com.fennevia.util.ItemUtil;
import com.fennevia.util.MsgUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /price — Check item prices.
 *
 * /price — Price of item in hand
 * /price <item> — Price of specific item
 * /price <item> <amount> — Calculate total
 */
public class PriceCommand implements CommandExecutor, TabCompleter {

    /**
     * Set once; used to reach the price engine, the shop manager and config.
     */
    private final FenneVia plugin;

    public PriceCommand(FenneVia plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            MsgUtil.sendMessage(sender, "no-console");
            return true;
        }

        if (!player.hasPermission("fennevia.price")) {
            MsgUtil.sendMessage(player, "no-permission");
            return true;
        }

        Material mat;

        // No argument and the word "hand" in any case both mean the held item, so "/price hand 64"
        // still reads an amount from args[1].
        if (args.length == 0 || args[0].equalsIgnoreCase("hand")) {
            mat = player.getInventory().getItemInMainHand().getType();
            if (mat.isAir()) {
                MsgUtil.sendPrefixed(player, "&cYou're not holding anything. Use /price <item>");
                return true;
            }
        } else {
            // parseMaterial returning null is the only failure case for a named item and is
            // reported with the raw argument.
            mat = ItemUtil.parseMaterial(args[0]);
            if (mat == null) {
                MsgUtil.sendMessage(player, "invalid-item", Map.of("item", args[0]));
                return true;
            }
        }

        double buy = plugin.getPriceEngine().getBuyPrice(mat);
        double sell = plugin.getPriceEngine().getSellPrice(mat);
        // The change value only chooses the trend arrow printed next to the item name.
        double change = plugin.getPriceEngine().getPriceChange(mat);
        String trend = MsgUtil.trendArrow(change);

        // A negative buy price marks a material the shop doesn't list; the sell price is then not
        // shown.
        if (buy < 0) {
            MsgUtil.sendPrefixed(player, "&e" + ItemUtil.formatMaterialName(mat) + " &7is not in the shop.");
            if (plugin.getConfig().getBoolean("shop.allow-unlisted-sell", true)) {
                double unlistedRatio = plugin.getConfig().getDouble("shop.unlisted-sell-ratio", 0.25);
                // The estimate is the fixed base 0.5 times the configured ratio, not a price from
                // the engine; with the default ratio 0.25 it shows 0.125 each.
                double estimateSell = 0.5 * unlistedRatio; // base price estimate
                MsgUtil.send(player, "  &7Unlisted sell: &e" + MsgUtil.formatMoney(estimateSell) + " each");
            }
        } else {
            MsgUtil.send(player, "");
            MsgUtil.send(player, " &6" + ItemUtil.formatMaterialName(mat) + " " + trend);
            MsgUtil.send(player, "  &7Buy:  &a" + MsgUtil.formatMoney(buy));
            MsgUtil.send(player, "  &7Sell: &e" + MsgUtil.formatMoney(sell));

            // Check amount argument
            int amount = args.length >= 2 ? parseAmount(args[1]) : 0;
            if (amount > 1) {
                MsgUtil.send(player, "  &7Buy x" + amount + ":  &a" + MsgUtil.formatMoney(buy * amount));
                MsgUtil.send(player, "  &7Sell x" + amount + ": &e" + MsgUtil.formatMoney(sell * amount));
            }

            // Show inventory count
            int has = ItemUtil.countInInventory(player.getInventory(), mat);
            if (has > 0) {
                MsgUtil.send(player, "  &7You have: &f" + has + " &7(worth &e" + MsgUtil.formatMoney(sell * has) + "&7)");
            }

            MsgUtil.send(player, "");
        }

        return true;
    }

    /**
     * Never returns a negative value: "-5" becomes 0 through Math.max, and text that is not a
     * number becomes 0 through the catch.
     */
    private int parseAmount(String input) {
        try {
            return Math.max(0, Integer.parseInt(input));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        if (args.length == 1) {
            // "hand" is added ahead of the material names, and the whole list is filtered by a
            // case-insensitive prefix of the first argument.
            List<String> completions = new ArrayList<>(List.of("hand"));
            completions.addAll(plugin.getShopManager().getAllShopMaterialNames());
            return completions.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        if (args.length == 2) {
            // Amount suggestions are matched by a case-sensitive prefix, which is harmless because
            // they are all digits.
            return List.of("1", "16", "32", "64").stream()
                    .filter(s -> s.startsWith(args[1]))
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }
}
