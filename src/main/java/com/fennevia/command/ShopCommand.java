/*
 * Sends /shop and its subcommands to the plugin's shop manager, price engine and GUI manager,
 * after checks for a player sender, the shop permission and the shop.enabled flag. Buy and sell
 * each read a material and an amount from the arguments, call the shop manager, and turn the
 * returned result's success flag, totals, tax and error key into messages. A first argument that
 * is not a subcommand is tried as a category id before usage is shown. Search checks for matches
 * before opening a ShopGui, and tab completion takes category ids and material names from the shop
 * manager.
 */
package com.fennevia.command;

import com.fennevia.FenneVia;
import com.fennevia.gui.ShopGui;
import com.fennevia.shop.ShopManager;
import com.fennevia.util.ItemUtil;
import com.fennevia.util.MsgUtil;

import java.util.ArrayList;
import java.util.Arrays;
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
 * Handles /shop — Main shop interface with buy, sell, GUI, search, and price check.
 *
 * /shop — Open shop GUI (categories)
 * /shop buy <item> [amount] — Quick buy
 * /shop sell <item> [amount|all] — Quick sell (or /shop sell hand [amount|all])
 * /shop search <query> — Search shop items
 * /shop <category> — Open specific category
 * /shop price <item> — Check buy/sell prices
 */
public class ShopCommand implements CommandExecutor, TabCompleter {

    /**
     * Set once in the constructor and used by every handler.
     */
    private final FenneVia plugin;

    public ShopCommand(FenneVia plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            MsgUtil.sendMessage(sender, "no-console");
            return true;
        }

        if (!player.hasPermission("fennevia.shop")) {
            MsgUtil.sendMessage(player, "no-permission");
            return true;
        }

        // A missing key counts as enabled, because the default passed is true.
        if (!plugin.getConfig().getBoolean("shop.enabled", true)) {
            MsgUtil.sendMessage(player, "shop-disabled");
            return true;
        }

        // No args → open GUI
        if (args.length == 0) {
            plugin.getGuiManager().openShopCategories(player);
            return true;
        }

        // Subcommand names are matched before category ids, so a category whose id is "buy" or
        // "price" can't be opened this way.
        String sub = args[0].toLowerCase();

        switch (sub) {
            case "buy" -> handleBuy(player, args);
            case "sell" -> handleSell(player, args);
            case "search" -> handleSearch(player, args);
            case "price", "worth" -> handlePrice(player, args);
            default -> {
                // Try to open as category
                boolean found = false;
                // Ids are matched ignoring case, and the category opens at page 0 under its own
                // stored spelling of the id.
                for (var cat : plugin.getShopManager().getCategories()) {
                    if (cat.getId().equalsIgnoreCase(sub)) {
                        plugin.getGuiManager().openShopCategory(player, cat.getId(), 0);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    MsgUtil.sendPrefixed(player, "&cUsage: /shop [buy|sell|search|price] [item] [amount]");
                }
            }
        }

        return true;
    }

    // ===== BUY =====

    private void handleBuy(Player player, String[] args) {
        // Buying needs this permission on top of fennevia.shop, which onCommand already checked.
        if (!player.hasPermission("fennevia.shop.buy")) {
            MsgUtil.sendMessage(player, "no-permission");
            return;
        }

        if (args.length < 2) {
            MsgUtil.sendPrefixed(player, "&cUsage: /shop buy <item> [amount]");
            return;
        }

        Material mat = ItemUtil.parseMaterial(args[1]);
        if (mat == null) {
            MsgUtil.sendMessage(player, "invalid-item", Map.of("item", args[1]));
            return;
        }

        // One item is bought unless a third argument is given; zero, negatives and text that is
        // not a number all end up at the invalid-amount message.
        int amount = 1;
        if (args.length >= 3) {
            try {
                amount = Integer.parseInt(args[2]);
                if (amount <= 0) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                MsgUtil.sendMessage(player, "invalid-amount", Map.of("amount", args[2]));
                return;
            }
        }

        // buyItem returns a BuyResult; on success its total and tax fill the message placeholders,
        // and on failure handleBuyError picks the message.
        ShopManager.BuyResult result = plugin.getShopManager().buyItem(player, mat, amount);

        if (result.success()) {
            MsgUtil.sendMessage(player, "shop-buy-success", Map.of(
                    "amount", String.valueOf(amount),
                    "item", ItemUtil.formatMaterialName(mat),
                    "total", MsgUtil.formatMoney(result.total()),
                    "tax", MsgUtil.formatMoney(result.tax())
            ));
        } else {
            handleBuyError(player, result, mat);
        }
    }

    // ===== SELL =====

    private void handleSell(Player player, String[] args) {
        if (!player.hasPermission("fennevia.shop.sell")) {
            MsgUtil.sendMessage(player, "no-permission");
            return;
        }

        // /shop sell hand [amount|all]
        if (args.length >= 2 && args[1].equalsIgnoreCase("hand")) {
            Material handMat = player.getInventory().getItemInMainHand().getType();
            if (handMat.isAir()) {
                MsgUtil.sendPrefixed(player, "&cYou're not holding anything.");
                return;
            }
            // Without a count the whole held stack is sold; "all" counts every item of that
            // material in the inventory, so 64 in hand and 32 elsewhere gives 96.
            int amount = player.getInventory().getItemInMainHand().getAmount();
            if (args.length >= 3 && args[2].equalsIgnoreCase("all")) {
                amount = ItemUtil.countInInventory(player.getInventory(), handMat);
            } else if (args.length >= 3) {
                try {
                    amount = Integer.parseInt(args[2]);
                    if (amount <= 0) throw new NumberFormatException();
                } catch (NumberFormatException e) {
                    MsgUtil.sendMessage(player, "invalid-amount", Map.of("amount", args[2]));
                    return;
                }
            }
            performSell(player, handMat, amount);
            return;
        }

        // /shop sell <item> [amount|all]
        if (args.length < 2) {
            MsgUtil.sendPrefixed(player, "&cUsage: /shop sell <item|hand> [amount|all]");
            return;
        }

        Material mat = ItemUtil.parseMaterial(args[1]);
        if (mat == null) {
            MsgUtil.sendMessage(player, "invalid-item", Map.of("item", args[1]));
            return;
        }

        // A named item defaults to selling one, unlike the hand form, which defaults to the held
        // stack size.
        int amount = 1;
        if (args.length >= 3) {
            if (args[2].equalsIgnoreCase("all")) {
                // "all" can give 0 when none are carried; that amount goes to sellItem unchanged.
                amount = ItemUtil.countInInventory(player.getInventory(), mat);
            } else {
                try {
                    amount = Integer.parseInt(args[2]);
                    if (amount <= 0) throw new NumberFormatException();
                } catch (NumberFormatException e) {
                    MsgUtil.sendMessage(player, "invalid-amount", Map.of("amount", args[2]));
                    return;
                }
            }
        }

        performSell(player, mat, amount);
    }

    private void performSell(Player player, Material mat, int amount) {
        // The message reports the result's amountSold, not the requested amount, so it shows what
        // the shop manager actually sold.
        ShopManager.SellResult result = plugin.getShopManager().sellItem(player, mat, amount);

        if (result.success()) {
            MsgUtil.sendMessage(player, "shop-sell-success", Map.of(
                    "amount", String.valueOf(result.amountSold()),
                    "item", ItemUtil.formatMaterialName(mat),
                    "total", MsgUtil.formatMoney(result.total()),
                    "tax", MsgUtil.formatMoney(result.tax())
            ));
        } else if (result.errorKey() != null) {
            // Error keys are used as message keys with an item placeholder, and a failure with a
            // null key sends nothing.
            MsgUtil.sendMessage(player, result.errorKey(), Map.of("item", ItemUtil.formatMaterialName(mat)));
        }
    }

    // ===== SEARCH =====

    private void handleSearch(Player player, String[] args) {
        if (args.length < 2) {
            MsgUtil.sendPrefixed(player, "&cUsage: /shop search <query>");
            return;
        }

        // All words after "search" form one query joined with spaces.
        String query = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        // These results only decide between the no-match message and the count; ShopGui is given
        // the query string, not this list.
        var results = plugin.getShopManager().searchItems(query);

        if (results.isEmpty()) {
            MsgUtil.sendPrefixed(player, "&cNo items found for: &e" + query);
        } else {
            MsgUtil.sendPrefixed(player, "&aFound &e" + results.size() + " &aitems. Opening GUI...");
            ShopGui gui = new ShopGui(plugin, player);
            gui.openSearchResults(query);
        }
    }

    // ===== PRICE CHECK =====

    private void handlePrice(Player player, String[] args) {
        Material mat;
        // With no item argument, or with "hand", the held material is used, the same rule
        // PriceCommand follows.
        if (args.length >= 2 && !args[1].equalsIgnoreCase("hand")) {
            mat = ItemUtil.parseMaterial(args[1]);
            if (mat == null) {
                MsgUtil.sendMessage(player, "invalid-item", Map.of("item", args[1]));
                return;
            }
        } else {
            mat = player.getInventory().getItemInMainHand().getType();
            if (mat.isAir()) {
                MsgUtil.sendPrefixed(player, "&cYou're not holding anything.");
                return;
            }
        }

        double buy = plugin.getPriceEngine().getBuyPrice(mat);
        double sell = plugin.getPriceEngine().getSellPrice(mat);
        double change = plugin.getPriceEngine().getPriceChange(mat);
        String trend = MsgUtil.trendArrow(change);

        // A negative buy price marks a material the shop doesn't sell, so no prices are printed
        // for it.
        if (buy < 0) {
            MsgUtil.sendPrefixed(player, "&e" + ItemUtil.formatMaterialName(mat) + " &7is not sold in the shop.");
        } else {
            MsgUtil.sendPrefixed(player, "&6" + ItemUtil.formatMaterialName(mat) + " " + trend);
            MsgUtil.send(player, "  &7Buy: &a" + MsgUtil.formatMoney(buy));
            MsgUtil.send(player, "  &7Sell: &e" + MsgUtil.formatMoney(sell));
        }
    }

    // ===== HELPERS =====

    private void handleBuyError(Player player, ShopManager.BuyResult result, Material mat) {
        // A failure with a null error key sends nothing.
        if (result.errorKey() == null) return;
        switch (result.errorKey()) {
            // The price placeholder is filled from result.total() and the balance placeholder from
            // result.tax().
            case "not-enough-money" -> MsgUtil.sendMessage(player, "not-enough-money", Map.of(
                    "price", MsgUtil.formatMoney(result.total()),
                    "balance", MsgUtil.formatMoney(result.tax())
            ));
            // Other keys are sent as message keys with the formatted material name as the item
            // placeholder.
            default -> MsgUtil.sendMessage(player, result.errorKey(), Map.of("item", ItemUtil.formatMaterialName(mat)));
        }
    }

    // ===== TAB COMPLETION =====

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // Suggestions are built for the current argument position and then filtered.
        List<String> completions = new ArrayList<>();

        // The first position offers the four subcommand names plus every category id.
        if (args.length == 1) {
            completions.addAll(List.of("buy", "sell", "search", "price"));
            // Category names
            for (var cat : plugin.getShopManager().getCategories()) {
                completions.add(cat.getId());
            }
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("buy") || args[0].equalsIgnoreCase("sell") || args[0].equalsIgnoreCase("price"))) {
            if (args[0].equalsIgnoreCase("sell")) {
                completions.add("hand");
            }
            completions.addAll(plugin.getShopManager().getAllShopMaterialNames());
        } else if (args.length == 3 && (args[0].equalsIgnoreCase("buy") || args[0].equalsIgnoreCase("sell"))) {
            completions.addAll(List.of("1", "16", "32", "64"));
            if (args[0].equalsIgnoreCase("sell")) completions.add("all");
        }

        // Only the last argument is matched, by lower-case prefix against each lower-cased
        // suggestion, so mixed-case category ids still match.
        String input = args[args.length - 1].toLowerCase();
        return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(input))
                .collect(Collectors.toList());
    }
}
