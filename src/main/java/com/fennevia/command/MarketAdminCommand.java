/*
 * Runs the admin command for the plugin's market. onCommand checks the base admin permission and
 * picks a handler from the lower-cased first argument. Each handler checks its own permission,
 * validates the remaining arguments, then acts through services reached from the plugin instance:
 * the price engine, data manager, shop and auction managers, the Vault economy and the config.
 * Replies go through MsgUtil, mostly as message keys with placeholder maps, and some handlers also
 * notify an online target player. reset and clearauctions act only when given a trailing
 * "confirm", and onTabComplete suggests subcommands, item names, online players and sample
 * numbers.
 */
package com.fennevia.command;

import com.fennevia.FenneVia;
import com.fennevia.data.DataManager;
import com.fennevia.util.ItemUtil;
import com.fennevia.util.MsgUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Admin command for FenneVia management.
 * Features:
 *  - Price management (setprice, multiplier, reset)
 *  - Economy management (give, take, setbalance)
 *  - Shop management (blacklist, unblacklist, freeze)
 *  - Stats and monitoring
 */
public class MarketAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Plugin instance that every handler goes through for its services and config; set once in the
     * constructor.
     */
    private final FenneVia plugin;

    public MarketAdminCommand(FenneVia plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never falls back to the command's registered usage text; a
     * missing or unknown subcommand shows sendHelp instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Every subcommand first needs "fennevia.admin". Most handlers then check a narrower
        // permission of their own, so both are required. priceinfo has no second check.
        if (!sender.hasPermission("fennevia.admin")) {
            MsgUtil.sendMessage(sender, "no-permission");
            return true;
        }

        // A bare command with no subcommand prints the help rather than failing.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lower-casing makes subcommands case-insensitive, so "SetPrice" and "setprice" reach the
        // same handler; later arguments are passed on unchanged.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "setprice" -> handleSetPrice(sender, args);
            case "multiplier", "setmultiplier" -> handleSetMultiplier(sender, args);
            case "reload" -> handleReload(sender);
            case "reset" -> handleReset(sender, args);
            case "stats" -> handleStats(sender);
            // The three tax subcommands share one handler and differ only in the config path
            // written; e.g. "/ma selltax 0.1" stores 0.1 under shop.sell-tax.
            case "buytax" -> handleSetTax(sender, args, "shop.buy-tax");
            case "selltax" -> handleSetTax(sender, args, "shop.sell-tax");
            case "auctiontax" -> handleSetTax(sender, args, "auction.sales-tax");
            case "blacklist" -> handleBlacklist(sender, args);
            case "unblacklist" -> handleUnblacklist(sender, args);
            case "priceinfo" -> handlePriceInfo(sender, args);
            case "give" -> handleGive(sender, args);
            case "take" -> handleTake(sender, args);
            case "setbalance", "setbal" -> handleSetBalance(sender, args);
            case "balance", "bal" -> handleBalance(sender, args);
            case "giveitem" -> handleGiveItem(sender, args);
            case "clearauctions" -> handleClearAuctions(sender, args);
            case "freeze" -> handleFreeze(sender, true);
            case "unfreeze" -> handleFreeze(sender, false);
            default -> sendHelp(sender);
        }
        return true;
    }

    /**
     * Fixed list of usage lines; it leaves out the long aliases (setbalance, balance,
     * setmultiplier) that the switch also accepts.
     */
    private void sendHelp(CommandSender sender) {
        MsgUtil.send(sender, "&6&l--- FenneVia Admin ---");
        MsgUtil.send(sender, "&6Economy:");
        MsgUtil.send(sender, "&e/ma give <player> <amount> &7- Give money");
        MsgUtil.send(sender, "&e/ma take <player> <amount> &7- Take money");
        MsgUtil.send(sender, "&e/ma setbal <player> <amount> &7- Set balance");
        MsgUtil.send(sender, "&e/ma bal <player> &7- Check balance");
        MsgUtil.send(sender, "&e/ma giveitem <player> <item> [amount] &7- Give items");
        MsgUtil.send(sender, "&6Shop:");
        MsgUtil.send(sender, "&e/ma setprice <item> <price> &7- Set base price");
        MsgUtil.send(sender, "&e/ma multiplier <item> <mult> &7- Set admin multiplier");
        MsgUtil.send(sender, "&e/ma priceinfo <item> &7- View price details");
        MsgUtil.send(sender, "&e/ma buytax <rate> &7- Set buy tax (0.0-1.0)");
        MsgUtil.send(sender, "&e/ma selltax <rate> &7- Set sell tax");
        MsgUtil.send(sender, "&e/ma blacklist <item> &7- Blacklist an item");
        MsgUtil.send(sender, "&e/ma unblacklist <item> &7- Remove blacklist");
        MsgUtil.send(sender, "&e/ma freeze &7- Disable the shop");
        MsgUtil.send(sender, "&e/ma unfreeze &7- Re-enable the shop");
        MsgUtil.send(sender, "&6Auction:");
        MsgUtil.send(sender, "&e/ma auctiontax <rate> &7- Set auction sales tax");
        MsgUtil.send(sender, "&e/ma clearauctions [confirm] &7- Wipe all auctions");
        MsgUtil.send(sender, "&6System:");
        MsgUtil.send(sender, "&e/ma stats &7- View economy statistics");
        MsgUtil.send(sender, "&e/ma reload &7- Reload config");
        MsgUtil.send(sender, "&e/ma reset [confirm] &7- Reset all prices");
    }

    /**
     * Sets the item's base price in the price engine. Needs the setprice node, an item name that
     * ItemUtil can parse, and a price above zero.
     */
    private void handleSetPrice(CommandSender sender, String[] args) {
        if (!sender.hasPermission("fennevia.admin.setprice")) {
            MsgUtil.sendMessage(sender, "no-permission");
            return;
        }
        if (args.length < 3) {
            MsgUtil.sendPrefixed(sender, "&cUsage: /ma setprice <item> <price>");
            return;
        }

        Material mat = ItemUtil.parseMaterial(args[1]);
        if (mat == null) {
            MsgUtil.sendMessage(sender, "invalid-item", Map.of("item", args[1]));
            return;
        }

        double price;
        try {
            price = Double.parseDouble(args[2]);
            // Throwing here sends a zero or negative price to the same invalid-amount reply as
            // text that does not parse, so "-5" and "abc" both end there.
            if (price <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            MsgUtil.sendMessage(sender, "invalid-amount", Map.of("amount", args[2]));
            return;
        }

        // The price engine stores the new base price; this handler only validates and forwards it.
        plugin.getPriceEngine().setBasePrice(mat, price);
        MsgUtil.sendMessage(sender, "admin-price-set", Map.of(
                "item", ItemUtil.formatMaterialName(mat),
                "price", MsgUtil.formatMoney(price)));
    }

    /**
     * Shares the setprice permission with handleSetPrice but writes the per-item admin multiplier
     * instead of the base price.
     */
    private void handleSetMultiplier(CommandSender sender, String[] args) {
        if (!sender.hasPermission("fennevia.admin.setprice")) {
            MsgUtil.sendMessage(sender, "no-permission");
            return;
        }
        if (args.length < 3) {
            MsgUtil.sendPrefixed(sender, "&cUsage: /ma multiplier <item> <multiplier>");
            return;
        }

        Material mat = ItemUtil.parseMaterial(args[1]);
        if (mat == null) {
            MsgUtil.sendMessage(sender, "invalid-item", Map.of("item", args[1]));
            return;
        }

        double mult;
        try {
            mult = Double.parseDouble(args[2]);
            // Zero or negative multipliers are rejected through the parse-error path, as in
            // handleSetPrice.
            if (mult <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            MsgUtil.sendMessage(sender, "invalid-amount", Map.of("amount", args[2]));
            return;
        }

        plugin.getPriceEngine().setAdminMultiplier(mat, mult);
        // The reply shows two decimals, so 1.5 prints as "1.50".
        MsgUtil.sendMessage(sender, "admin-multiplier-set", Map.of(
                "item", ItemUtil.formatMaterialName(mat),
                "multiplier", String.format("%.2f", mult)));
    }

    /**
     * Read-only report that needs only the base admin node. All five values are read from the
     * price engine at call time.
     */
    private void handlePriceInfo(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MsgUtil.sendPrefixed(sender, "&cUsage: /ma priceinfo <item>");
            return;
        }

        Material mat = ItemUtil.parseMaterial(args[1]);
        if (mat == null) {
            MsgUtil.sendMessage(sender, "invalid-item", Map.of("item", args[1]));
            return;
        }

        double basePrice = plugin.getPriceEngine().getBasePrice(mat);
        double buyPrice = plugin.getPriceEngine().getBuyPrice(mat);
        double sellPrice = plugin.getPriceEngine().getSellPrice(mat);
        double adminMult = plugin.getPriceEngine().getAdminMultiplier(mat);
        double change = plugin.getPriceEngine().getPriceChange(mat);

        MsgUtil.send(sender, "&6&l--- " + ItemUtil.formatMaterialName(mat) + " ---");
        MsgUtil.send(sender, "&7Base Price: &f" + MsgUtil.formatMoney(basePrice));
        MsgUtil.send(sender, "&7Current Buy: &a" + MsgUtil.formatMoney(buyPrice) + " " + MsgUtil.trendArrow(change));
        MsgUtil.send(sender, "&7Current Sell: &e" + MsgUtil.formatMoney(sellPrice));
        // Formats with two decimals and an "x", so a multiplier of 1.5 shows as "1.50x".
        MsgUtil.send(sender, "&7Admin Multiplier: &f" + String.format("%.2fx", adminMult));
        // change is treated as a fraction: 0.125 prints as "12.5%". The same value picks the trend
        // arrow shown beside the buy price.
        MsgUtil.send(sender, "&7Price Change: &f" + String.format("%.1f%%", change * 100));
    }

    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("fennevia.admin.reload")) {
            MsgUtil.sendMessage(sender, "no-permission");
            return;
        }
        // The plugin carries out the whole reload; the confirmation is sent afterwards.
        plugin.reloadPlugin();
        MsgUtil.sendMessage(sender, "admin-reload");
    }

    private void handleReset(CommandSender sender, String[] args) {
        if (!sender.hasPermission("fennevia.admin.reset")) {
            MsgUtil.sendMessage(sender, "no-permission");
            return;
        }
        // Unless the second argument equals "confirm" in any case, only a warning is sent, so a
        // bare "/ma reset" changes nothing.
        if (args.length < 2 || !args[1].equalsIgnoreCase("confirm")) {
            MsgUtil.sendPrefixed(sender, "&cThis will reset ALL dynamic pricing. Type &e/ma reset confirm &cto proceed.");
            return;
        }
        // Clears all dynamic pricing in one call; this handler has no per-item form.
        plugin.getPriceEngine().resetAllPrices();
        MsgUtil.sendMessage(sender, "admin-reset");
    }

    private void handleStats(CommandSender sender) {
        if (!sender.hasPermission("fennevia.admin.stats")) {
            MsgUtil.sendMessage(sender, "no-permission");
            return;
        }

        // Counts and totals are read from the data manager's stats map by key. total-volume is
        // cast to double for money formatting, and the others print as they are.
        Map<String, Object> stats = plugin.getDataManager().getEconomyStats();

        MsgUtil.send(sender, "&6&l--- Economy Statistics ---");
        MsgUtil.send(sender, "&7Total Players: &f" + stats.get("total-players"));
        MsgUtil.send(sender, "&7Total Transactions: &f" + stats.get("total-transactions"));
        MsgUtil.send(sender, "&7Total Volume: &a" + MsgUtil.formatMoney((double) stats.get("total-volume")));
        MsgUtil.send(sender, "&7Shop Buys: &f" + stats.get("shop-buys"));
        MsgUtil.send(sender, "&7Shop Sells: &f" + stats.get("shop-sells"));
        MsgUtil.send(sender, "&7Auction Sales: &f" + stats.get("auction-sales"));
        // Active auctions are counted live from the auction manager, not taken from the stats map.
        MsgUtil.send(sender, "&7Active Auctions: &f" + plugin.getAuctionManager().getActiveListings().size());

        // Config info
        double buyTax = plugin.getConfig().getDouble("shop.buy-tax", 0.0);
        // Defaults apply when a key is absent: 0.0 buy tax, and 0.05 for sell and auction tax,
        // shown as 0.0% and 5.0%.
        double sellTax = plugin.getConfig().getDouble("shop.sell-tax", 0.05);
        double auctionTax = plugin.getConfig().getDouble("auction.sales-tax", 0.05);
        MsgUtil.send(sender, "&7Buy Tax: &f" + String.format("%.1f%%", buyTax * 100));
        MsgUtil.send(sender, "&7Sell Tax: &f" + String.format("%.1f%%", sellTax * 100));
        MsgUtil.send(sender, "&7Auction Tax: &f" + String.format("%.1f%%", auctionTax * 100));
    }

    /**
     * Writes a tax rate to the config path chosen by onCommand and saves the config file right
     * after setting it.
     */
    private void handleSetTax(CommandSender sender, String[] args, String configPath) {
        if (!sender.hasPermission("fennevia.admin.tax")) {
            MsgUtil.sendMessage(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            // args[0] is echoed so the usage line names whichever tax subcommand was typed.
            MsgUtil.sendPrefixed(sender, "&cUsage: /ma " + args[0] + " <rate 0.0-1.0>");
            return;
        }

        double rate;
        try {
            rate = Double.parseDouble(args[1]);
            // Both ends are inclusive: 0 and 1 are accepted, while 1.01 or -0.1 get the range
            // message.
            if (rate < 0 || rate > 1) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            MsgUtil.sendPrefixed(sender, "&cRate must be between 0.0 and 1.0 (e.g., 0.05 = 5%)");
            return;
        }

        plugin.getConfig().set(configPath, rate);
        plugin.saveConfig();

        // The rate is sent as a percentage with one decimal, e.g. 0.05 becomes "5.0".
        MsgUtil.sendMessage(sender, "admin-tax-set", Map.of("rate", String.format("%.1f", rate * 100)));
    }

    /**
     * Deposits a positive amount into a known player's Vault account, reports the balance re-read
     * afterwards, and tells the player if they are online.
     */
    private void handleGive(CommandSender sender, String[] args) {
        if (!sender.hasPermission("fennevia.admin.economy")) {
            MsgUtil.sendMessage(sender, "no-permission");
            return;
        }
        if (args.length < 3) {
            MsgUtil.sendPrefixed(sender, "&cUsage: /ma give <player> <amount>");
            return;
        }

        OfflinePlayer target = resolvePlayer(args[1]);
        if (target == null) {
            MsgUtil.sendMessage(sender, "player-not-found", Map.of("player", args[1]));
            return;
        }

        double amount;
        try {
            amount = Double.parseDouble(args[2]);
            // Zero, negative and unparseable amounts all end in the invalid-amount reply.
            if (amount <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            MsgUtil.sendMessage(sender, "invalid-amount", Map.of("amount", args[2]));
            return;
        }

        plugin.getEconomy().depositPlayer(target, amount);
        double newBal = plugin.getEconomy().getBalance(target);

        // getName can be null for an offline player, so the reply uses the name the admin typed
        // instead.
        MsgUtil.sendMessage(sender, "admin-give", Map.of(
                "player", target.getName() != null ? target.getName() : args[1],
                "amount", MsgUtil.formatMoney(amount),
                "balance", MsgUtil.formatMoney(newBal)));

        // getPlayer yields the online Player for this account; the notice is skipped when that is
        // null or offline.
        Player onlineTarget = target.getPlayer();
        if (onlineTarget != null && onlineTarget.isOnline()) {
            MsgUtil.sendPrefixed(onlineTarget, "&aYou received &e" + MsgUtil.formatMoney(amount) + " &afrom an admin.");
        }
    }

    /**
     * Withdraws only when the current balance covers the amount; e.g. a balance of 30 with a
     * request of 50 gets a refusal and no withdrawal.
     */
    private void handleTake(CommandSender sender, String[] args) {
        if (!sender.hasPermission("fennevia.admin.economy")) {
            MsgUtil.sendMessage(sender, "no-permission");
            return;
        }
        if (args.length < 3) {
            MsgUtil.sendPrefixed(sender, "&cUsage: /ma take <player> <amount>");
            return;
        }

        OfflinePlayer target = resolvePlayer(args[1]);
        if (target == null) {
            MsgUtil.sendMessage(sender, "player-not-found", Map.of("player", args[1]));
            return;
        }

        double amount;
        try {
            amount = Double.parseDouble(args[2]);
            if (amount <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            MsgUtil.sendMessage(sender, "invalid-amount", Map.of("amount", args[2]));
            return;
        }

        Economy econ = plugin.getEconomy();
        double currentBal = econ.getBalance(target);
        if (currentBal < amount) {
            MsgUtil.sendPrefixed(sender, "&c" + target.getName() + " only has " + MsgUtil.formatMoney(currentBal) + ".");
            return;
        }

        econ.withdrawPlayer(target, amount);
        // The balance is re-read rather than computed as currentBal - amount, so the reply shows
        // what the economy reports after the withdrawal.
        double newBal = econ.getBalance(target);

        MsgUtil.sendMessage(sender, "admin-take", Map.of(
                "player", target.getName() != null ? target.getName() : args[1],
                "amount", MsgUtil.formatMoney(amount),
                "balance", MsgUtil.formatMoney(newBal)));

        Player onlineTarget = target.getPlayer();
        if (onlineTarget != null && onlineTarget.isOnline()) {
            MsgUtil.sendPrefixed(onlineTarget, "&c" + MsgUtil.formatMoney(amount) + " &cwas taken from your balance by an admin.");
        }
    }

    /**
     * Unlike give and take, the amount is not checked for sign or zero. The handler moves only the
     * difference between the requested and current balance.
     */
    private void handleSetBalance(CommandSender sender, String[] args) {
        if (!sender.hasPermission("fennevia.admin.economy")) {
            MsgUtil.sendMessage(sender, "no-permission");
            return;
        }
        if (args.length < 3) {
            MsgUtil.sendPrefixed(sender, "&cUsage: /ma setbal <player> <amount>");
            return;
        }

        OfflinePlayer target = resolvePlayer(args[1]);
        if (target == null) {
            MsgUtil.sendMessage(sender, "player-not-found", Map.of("player", args[1]));
            return;
        }

        double amount;
        try {
            amount = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) {
            MsgUtil.sendMessage(sender, "invalid-amount", Map.of("amount", args[2]));
            return;
        }

        Economy econ = plugin.getEconomy();
        double current = econ.getBalance(target);
        // E.g. a current balance of 120 and a target of 50 give diff -70, so 70 is withdrawn. A
        // target of 200 deposits 80, and an equal target makes no call.
        double diff = amount - current;

        if (diff > 0) {
            econ.depositPlayer(target, diff);
        } else if (diff < 0) {
            econ.withdrawPlayer(target, -diff);
        }

        // The reply reports the balance re-read from the economy afterwards, which stays unchanged
        // when the economy refuses the change.
        MsgUtil.sendMessage(sender, "admin-setbalance", Map.of(
                "player", target.getName() != null ? target.getName() : args[1],
                "balance", MsgUtil.formatMoney(econ.getBalance(target))));
    }

    /**
     * Prints the Vault balance together with the plugin's own per-player trade totals.
     */
    private void handleBalance(CommandSender sender, String[] args) {
        if (!sender.hasPermission("fennevia.admin.economy")) {
            MsgUtil.sendMessage(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            MsgUtil.sendPrefixed(sender, "&cUsage: /ma bal <player>");
            return;
        }

        OfflinePlayer target = resolvePlayer(args[1]);
        if (target == null) {
            MsgUtil.sendMessage(sender, "player-not-found", Map.of("player", args[1]));
            return;
        }

        double balance = plugin.getEconomy().getBalance(target);
        String playerName = target.getName() != null ? target.getName() : args[1];
        MsgUtil.send(sender, "");
        MsgUtil.send(sender, " &6" + playerName + "'s Economy Info:");
        MsgUtil.send(sender, "  &7Balance: &a" + MsgUtil.formatMoney(balance));

        // Show shop stats
        DataManager.PlayerProfile profile = plugin.getDataManager().getProfile(target.getUniqueId());
        // The profile is looked up by UUID in the data manager, and its getters supply the totals
        // printed here.
        MsgUtil.send(sender, "  &7Total Bought: &f" + MsgUtil.formatMoney(profile.getTotalBought()));
        MsgUtil.send(sender, "  &7Total Sold: &f" + MsgUtil.formatMoney(profile.getTotalSold()));
        MsgUtil.send(sender, "  &7Auction Earnings: &f" + MsgUtil.formatMoney(profile.getTotalAuctionEarnings()));
        MsgUtil.send(sender, "  &7Trade Volume: &f" + MsgUtil.formatMoney(profile.getTotalTradeVolume()));
        MsgUtil.send(sender, "  &7Transactions: &f" + profile.getTransactionCount());
        MsgUtil.send(sender, "");
    }

    /**
     * Gives items only to a player who is online right now, because the stack goes into a live
     * inventory; an offline name gets player-not-found.
     */
    private void handleGiveItem(CommandSender sender, String[] args) {
        if (!sender.hasPermission("fennevia.admin.giveitem")) {
            MsgUtil.sendMessage(sender, "no-permission");
            return;
        }
        if (args.length < 3) {
            MsgUtil.sendPrefixed(sender, "&cUsage: /ma giveitem <player> <item> [amount]");
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null || !target.isOnline()) {
            MsgUtil.sendMessage(sender, "player-not-found", Map.of("player", args[1]));
            return;
        }

        Material mat = ItemUtil.parseMaterial(args[2]);
        // isItem rejects materials that cannot exist as an inventory item, so only giveable
        // materials get through.
        if (mat == null || !mat.isItem()) {
            MsgUtil.sendMessage(sender, "invalid-item", Map.of("item", args[2]));
            return;
        }

        // Defaults to one item when no amount is given; an explicit amount must be from 1 to 2304
        // inclusive.
        int amount = 1;
        if (args.length >= 4) {
            try {
                amount = Integer.parseInt(args[3]);
                if (amount <= 0 || amount > 2304) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                MsgUtil.sendMessage(sender, "invalid-amount", Map.of("amount", args[3]));
                return;
            }
        }

        ItemStack items = new ItemStack(mat, amount);
        // addItem returns the parts that did not fit, keyed by index; each is dropped at the
        // player's location instead of being discarded.
        Map<Integer, ItemStack> overflow = target.getInventory().addItem(items);
        for (ItemStack leftover : overflow.values()) {
            target.getWorld().dropItemNaturally(target.getLocation(), leftover);
        }

        MsgUtil.sendMessage(sender, "admin-giveitem", Map.of(
                "player", target.getName(),
                "amount", String.valueOf(amount),
                "item", ItemUtil.formatMaterialName(mat)));

        // No online check is needed before this notice, because the target was confirmed online
        // above.
        MsgUtil.sendPrefixed(target, "&aYou received &e" + amount + "x " +
                ItemUtil.formatMaterialName(mat) + " &afrom an admin.");
    }

    /**
     * Shares the reset permission. Without "confirm" it only previews the number of active
     * listings; with it, clearAllListings runs and the count it returns goes into the reply.
     */
    private void handleClearAuctions(CommandSender sender, String[] args) {
        if (!sender.hasPermission("fennevia.admin.reset")) {
            MsgUtil.sendMessage(sender, "no-permission");
            return;
        }
        if (args.length < 2 || !args[1].equalsIgnoreCase("confirm")) {
            int count = plugin.getAuctionManager().getActiveListings().size();
            MsgUtil.sendPrefixed(sender, "&cThis will clear &e" + count + " &cauction listings. " +
                    "Bidders will be refunded, items moved to expired for sellers.");
            MsgUtil.sendPrefixed(sender, "&cType &e/ma clearauctions confirm &cto proceed.");
            return;
        }

        int cleared = plugin.getAuctionManager().clearAllListings();
        MsgUtil.sendMessage(sender, "admin-clearauctions", Map.of("amount", String.valueOf(cleared)));
    }

    /**
     * Toggles the shop by writing shop.enabled (false when freezing, true when unfreezing) and
     * saving the config. Its permission check is the same base node onCommand already required.
     */
    private void handleFreeze(CommandSender sender, boolean freeze) {
        if (!sender.hasPermission("fennevia.admin")) {
            MsgUtil.sendMessage(sender, "no-permission");
            return;
        }

        plugin.getConfig().set("shop.enabled", !freeze);
        plugin.saveConfig();

        if (freeze) {
            MsgUtil.sendMessage(sender, "admin-freeze");
        } else {
            MsgUtil.sendMessage(sender, "admin-unfreeze");
        }
    }

    /**
     * Returns an online player first. Otherwise it returns the offline record for the name, but
     * only if the server has seen that player, and null for unknown names so callers reply
     * player-not-found.
     */
    private OfflinePlayer resolvePlayer(String name) {
        Player online = Bukkit.getPlayer(name);
        if (online != null) return online;
        // getOfflinePlayer returns an object even for names the server has never seen, which is
        // why hasPlayedBefore filters the result.
        OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
        if (offline.hasPlayedBefore() || offline.isOnline()) return offline;
        return null;
    }

    /**
     * Adds the material to the shop manager's blacklist; the same blacklist node guards
     * handleUnblacklist.
     */
    private void handleBlacklist(CommandSender sender, String[] args) {
        if (!sender.hasPermission("fennevia.admin.blacklist")) {
            MsgUtil.sendMessage(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            MsgUtil.sendPrefixed(sender, "&cUsage: /ma blacklist <item>");
            return;
        }

        Material mat = ItemUtil.parseMaterial(args[1]);
        if (mat == null) {
            MsgUtil.sendMessage(sender, "invalid-item", Map.of("item", args[1]));
            return;
        }

        plugin.getShopManager().addBlacklist(mat);
        MsgUtil.sendMessage(sender, "admin-blacklisted", Map.of("item", ItemUtil.formatMaterialName(mat)));
    }

    private void handleUnblacklist(CommandSender sender, String[] args) {
        if (!sender.hasPermission("fennevia.admin.blacklist")) {
            MsgUtil.sendMessage(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            MsgUtil.sendPrefixed(sender, "&cUsage: /ma unblacklist <item>");
            return;
        }

        Material mat = ItemUtil.parseMaterial(args[1]);
        if (mat == null) {
            MsgUtil.sendMessage(sender, "invalid-item", Map.of("item", args[1]));
            return;
        }

        // Passes the parsed material to the shop manager; the reply is sent whether or not the
        // item was on the list.
        plugin.getShopManager().removeBlacklist(mat);
        MsgUtil.sendMessage(sender, "admin-unblacklisted", Map.of("item", ItemUtil.formatMaterialName(mat)));
    }

    /**
     * Builds candidates from the argument position and the first argument, then keeps those that
     * start with the last typed argument, ignoring case.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            completions.addAll(List.of("give", "take", "setbal", "bal", "giveitem",
                    "setprice", "multiplier", "priceinfo", "buytax", "selltax", "auctiontax",
                    "blacklist", "unblacklist", "clearauctions", "freeze", "unfreeze",
                    "stats", "reload", "reset"));
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // Item arguments suggest every material name the shop manager provides.
            if (List.of("setprice", "multiplier", "priceinfo", "blacklist", "unblacklist").contains(sub)) {
                completions.addAll(plugin.getShopManager().getAllShopMaterialNames());
            } else if (List.of("give", "take", "setbal", "setbalance", "bal", "balance", "giveitem").contains(sub)) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    completions.add(p.getName());
                }
            } else if (sub.equals("reset") || sub.equals("clearauctions")) {
                completions.add("confirm");
            } else if (sub.endsWith("tax")) {
                completions.addAll(List.of("0", "0.01", "0.05", "0.1", "0.15", "0.2"));
            }
        } else if (args.length == 3) {
            // Third-position suggestions are sample prices, multipliers or money amounts, or
            // material names for giveitem.
            String sub = args[0].toLowerCase();
            if (sub.equals("setprice")) {
                completions.addAll(List.of("1", "5", "10", "50", "100", "500"));
            } else if (sub.equals("multiplier")) {
                completions.addAll(List.of("0.5", "1.0", "1.5", "2.0", "3.0"));
            } else if (List.of("give", "take", "setbal", "setbalance").contains(sub)) {
                completions.addAll(List.of("100", "500", "1000", "5000", "10000"));
            } else if (sub.equals("giveitem")) {
                completions.addAll(plugin.getShopManager().getAllShopMaterialNames());
            }
        } else if (args.length == 4) {
            String sub = args[0].toLowerCase();
            if (sub.equals("giveitem")) {
                completions.addAll(List.of("1", "16", "32", "64"));
            }
        }

        // E.g. typing "/ma se" leaves setbal, setprice and selltax; an empty last argument keeps
        // every candidate.
        String input = args[args.length - 1].toLowerCase();
        return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(input))
                .collect(Collectors.toList());
    }
}
