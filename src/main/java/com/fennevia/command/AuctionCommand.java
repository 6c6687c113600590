/*
 * Turns /ah and its subcommands into calls on the plugin's GUI manager and auction manager, after
 * checking for a player sender, the auction permission and the auction.enabled config flag.
 * Selling reads a starting price, an optional buyout and an optional duration from the arguments,
 * then prints a summary with an estimated fee. It then registers a chat callback through the GUI
 * manager, and the listing is only created when that callback gets a confirming reply while the
 * same stack is still held. The listing call itself runs in a task handed to the server scheduler.
 * Tab completion offers fixed suggestions for each argument position, filtered by the typed
 * prefix.
 */
package com.fennevia.command;

import com.fennevia.FenneVia;
import com.fennevia.auction.AuctionManager;
import com.fennevia.gui.AuctionGui;
import com.fennevia.util.ItemUtil;
import com.fennevia.util.MsgUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Handles /ah — Auction House with sell, search, and browse support.
 *
 * /ah — Open auction house GUI
 * /ah sell <startPrice> [buyoutPrice] [duration] — List held item
 * /ah search <query> — Search auction listings
 * /ah expired — View collection box
 * /ah mine — View your listings
 */
public class AuctionCommand implements CommandExecutor, TabCompleter {

    /**
     * Set once in the constructor; every branch reaches config, the GUI manager and the auction
     * manager through it.
     */
    private final FenneVia plugin;

    public AuctionCommand(FenneVia plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The pattern binding gives a typed Player for the rest of the method; returning true
        // tells Bukkit the command was handled, so it prints no usage text of its own.
        if (!(sender instanceof Player player)) {
            MsgUtil.sendMessage(sender, "no-console");
            return true;
        }

        if (!player.hasPermission("fennevia.auction")) {
            MsgUtil.sendMessage(player, "no-permission");
            return true;
        }

        // A missing key counts as enabled, because the default passed is true.
        if (!plugin.getConfig().getBoolean("auction.enabled", true)) {
            MsgUtil.sendMessage(player, "auction-disabled");
            return true;
        }

        // A bare /ah opens the auction house at page 0.
        if (args.length == 0) {
            plugin.getGuiManager().openAuctionHouse(player, 0);
            return true;
        }

        // Lower-casing lets "SELL" and "Sell" match, and each case lists aliases that share one
        // branch.
        switch (args[0].toLowerCase()) {
            case "sell", "list", "create" -> handleSell(player, args);
            case "search" -> handleSearch(player, args);
            case "expired", "collect" -> {
                // collectExpired returns how many entries were collected; when it returns 0 the
                // expired-items GUI opens instead, and when it returns 3 the message receives "3"
                // as its amount.
                int collected = plugin.getAuctionManager().collectExpired(player);
                if (collected > 0) {
                    MsgUtil.sendMessage(player, "auction-collected", Map.of("amount", String.valueOf(collected)));
                } else {
                    plugin.getGuiManager().openAuctionExpired(player);
                }
            }
            case "mine", "my", "listings" -> plugin.getGuiManager().openAuctionMyListings(player);
            default -> MsgUtil.sendPrefixed(player, "&cUsage: /ah [sell|search|expired|mine]");
        }

        return true;
    }

    /**
     * /ah sell <startPrice> [buyoutPrice] [duration]
     * Examples:
     *   /ah sell 100          — 100 starting, 24h default
     *   /ah sell 100 500      — 100 starting, 500 buyout, 24h
     *   /ah sell 50 200 6h    — 50 starting, 200 buyout, 6 hours
     *   /ah sell 25 none 48h  — 25 starting, no buyout, 48 hours
     *   /ah sell 10 - 2d      — 10 starting, no buyout, 2 days
     */
    private void handleSell(Player player, String[] args) {
        if (!player.hasPermission("fennevia.auction.sell")) {
            MsgUtil.sendMessage(player, "no-permission");
            return;
        }

        // The stack is read once here and captured by the confirmation callback, which later
        // compares the hand against it.
        ItemStack handItem = player.getInventory().getItemInMainHand();
        if (handItem.getType().isAir()) {
            MsgUtil.sendPrefixed(player, "&cYou must hold the item you want to list.");
            return;
        }

        // args[1] is the starting price and is required; the buyout and duration after it are
        // optional.
        if (args.length < 2) {
            MsgUtil.sendPrefixed(player, "&cUsage: /ah sell <startPrice> [buyout|none] [duration e.g. 30m/6h/2d]");
            return;
        }

        // Parse starting price
        double startingPrice;
        try {
            startingPrice = Double.parseDouble(args[1]);
            // A zero or negative price is thrown into the same catch, so it gets the same
            // invalid-amount message as text that is not a number.
            if (startingPrice <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            MsgUtil.sendMessage(player, "invalid-amount", Map.of("amount", args[1]));
            return;
        }

        // Parse buyout price (optional)
        double buyNowPrice = -1;
        // buyNowPrice stays -1 unless a third argument gives a positive number; -1 means no
        // buyout, and later checks test for > 0.
        if (args.length >= 3) {
            String arg2 = args[2].toLowerCase();
            if (arg2.equals("none") || arg2.equals("no") || arg2.equals("-")) {
                buyNowPrice = -1; // No buyout
            } else {
                try {
                    buyNowPrice = Double.parseDouble(args[2]);
                    // A zero or negative buyout is read as no buyout rather than as an error, but
                    // a positive one must be strictly above the start: start 100 with buyout 100
                    // is rejected, while 101 passes.
                    if (buyNowPrice <= 0) buyNowPrice = -1;
                    else if (buyNowPrice <= startingPrice) {
                        MsgUtil.sendPrefixed(player, "&cBuyout price must be higher than starting price.");
                        return;
                    }
                } catch (NumberFormatException e) {
                    MsgUtil.sendMessage(player, "invalid-amount", Map.of("amount", args[2]));
                    return;
                }
            }
        }

        // Parse duration (optional — e.g. 30m, 6h, 2d; a plain number counts as hours)
        int durationMinutes = plugin.getConfig().getInt("auction.default-duration-hours", 24) * 60;
        // With no fourth argument the config value in hours is turned into minutes, so the default
        // 24 gives 1440.
        if (args.length >= 4) {
            int parsed = parseDuration(args[3]);
            // parseDuration returns -1 for unreadable input and 0 for input such as "0h"; both are
            // rejected here, before clamping.
            if (parsed <= 0) {
                MsgUtil.sendPrefixed(player, "&cInvalid duration. Use e.g. 30m, 6h, 2d");
                return;
            }
            // Readable durations are clamped into 30..7200 minutes: "10m" becomes 30, "6h" stays
            // 360 and "7d" (10080) becomes 7200.
            durationMinutes = Math.max(30, Math.min(7200, parsed)); // 30min to 5 days
        }

        // Confirm
        String itemName = ItemUtil.getItemName(handItem);
        int amount = handItem.getAmount();
        // The fee is a flat part plus a share of the start price; with the defaults, a start of
        // 100 gives 10 + 100 * 0.02 = 12. This figure is only shown here, while the success
        // message reports the fee from the listing result.
        double fee = plugin.getConfig().getDouble("auction.listing-fee", 10) +
                startingPrice * plugin.getConfig().getDouble("auction.listing-fee-percent", 0.02);

        String durationStr = formatDuration(durationMinutes);

        MsgUtil.send(player, "");
        MsgUtil.sendPrefixed(player, "&6&l--- Confirm Listing ---");
        MsgUtil.sendPrefixed(player, "&7Item: &e" + amount + "x " + itemName);
        MsgUtil.sendPrefixed(player, "&7Starting Price: &a" + MsgUtil.formatMoney(startingPrice));
        if (buyNowPrice > 0) {
            MsgUtil.sendPrefixed(player, "&7Buyout Price: &e" + MsgUtil.formatMoney(buyNowPrice));
        } else {
            MsgUtil.sendPrefixed(player, "&7Buyout Price: &8None (auction only)");
        }
        MsgUtil.sendPrefixed(player, "&7Duration: &f" + durationStr);
        MsgUtil.sendPrefixed(player, "&7Listing Fee: &c" + MsgUtil.formatMoney(fee));
        MsgUtil.send(player, "");
        MsgUtil.sendPrefixed(player, "&aType 'yes' to confirm &7or &ctype 'no' to cancel:");

        // Captured for the confirmation callback
        final double finalBuyout = buyNowPrice;
        // buyNowPrice and durationMinutes are reassigned above, so they are not effectively final
        // and the lambda can't capture them; these copies can be captured. startingPrice is
        // assigned only once, so the lambda uses it directly.
        final int finalDuration = durationMinutes;

        // The callback gets the player and the reply text; only "yes", "y" or "confirm" in any
        // case goes on, and any other reply cancels the listing.
        plugin.getGuiManager().awaitChatInput(player.getUniqueId(), (p, confirm) -> {
            if (!confirm.equalsIgnoreCase("yes") && !confirm.equalsIgnoreCase("y") && !confirm.equalsIgnoreCase("confirm")) {
                MsgUtil.sendPrefixed(p, "&cListing cancelled.");
                return;
            }

            // Re-check item
            ItemStack currentHand = p.getInventory().getItemInMainHand();
            // The stack in hand at confirmation must be the one shown: the same item and amount.
            if (currentHand.getType().isAir() || !currentHand.isSimilar(handItem) || currentHand.getAmount() != amount) {
                // isSimilar ignores the stack size, so the amount is compared on its own; a player
                // who switched slots or split the stack after the summary gets this message.
                MsgUtil.sendPrefixed(p, "&cYou're no longer holding the item. Listing cancelled.");
                return;
            }

            // Run on main thread
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The live hand stack is passed with the duration in minutes; the returned
                // ListResult supplies success, the charged fee and an error key.
                AuctionManager.ListResult result = plugin.getAuctionManager().createListingMinutes(
                        p, currentHand, startingPrice, finalBuyout, finalDuration);

                if (result.success()) {
                    MsgUtil.send(p, "");
                    MsgUtil.sendPrefixed(p, "&a&lItem listed successfully!");
                    MsgUtil.sendPrefixed(p, "&7" + amount + "x " + itemName + " &7for &a" + MsgUtil.formatMoney(startingPrice) +
                            (finalBuyout > 0 ? " &7(Buyout: &e" + MsgUtil.formatMoney(finalBuyout) + "&7)" : ""));
                    MsgUtil.sendPrefixed(p, "&7Fee charged: &c" + MsgUtil.formatMoney(result.fee()));
                } else if (result.errorKey() != null) {
                    switch (result.errorKey()) {
                        // The fee shown here comes from the result, not from the estimate printed
                        // in the summary.
                        case "not-enough-money" -> MsgUtil.sendPrefixed(p, "&cYou need " + MsgUtil.formatMoney(result.fee()) + " for the listing fee.");
                        case "auction-max-listings" -> {
                            // The limit is read again from config only to fill the message's max
                            // placeholder, with a default of 10.
                            int max = plugin.getConfig().getInt("auction.max-listings-per-player", 10);
                            MsgUtil.sendMessage(p, "auction-max-listings", Map.of("max", String.valueOf(max)));
                        }
                        case "not-enough-items" -> MsgUtil.sendPrefixed(p, "&cYou don't have enough items.");
                        // Any other error key is sent as a message key as it stands.
                        default -> MsgUtil.sendMessage(p, result.errorKey());
                    }
                }
            });
        });
    }

    /**
     * /ah search <query>
     */
    private void handleSearch(Player player, String[] args) {
        if (args.length < 2) {
            MsgUtil.sendPrefixed(player, "&cUsage: /ah search <query>");
            return;
        }

        // All words after "search" are joined with single spaces, so "/ah search diamond sword"
        // searches for "diamond sword".
        String query = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        // A new AuctionGui is built for each search and given the whole query string.
        AuctionGui gui = new AuctionGui(plugin, player);
        gui.openSearch(query);
    }

    /**
     * Returns minutes, or -1 when the input can't be read. A bare number counts as hours: "3"
     * gives 180, "45m" gives 45, "6h" gives 360 and "2d" gives 2880. For suffixed input only the
     * unit is stripped, so "1.5h" or "1d6h" can't be read.
     */
    private int parseDuration(String input) {
        // Trimming and lower-casing let "6H" and " 2d " parse; "30 min" works too, because the
        // trailing-letters regex strips " min" and leaves "30".
        input = input.trim().toLowerCase();
        try {
            // Plain number = hours
            int plain = Integer.parseInt(input);
            // Negative numbers get through here as negative minutes, and the caller rejects them
            // as <= 0.
            return plain * 60; // Always return minutes
        } catch (NumberFormatException ignored) {} // Intentionally ignored

        try {
            // The suffix checks cover both spellings, because "30min" ends in "n", not "m", and
            // only the endsWith("min") test catches it.
            if (input.endsWith("m") || input.endsWith("min")) {
                return Integer.parseInt(input.replaceAll("[a-z\\s]+$", ""));
            } else if (input.endsWith("h") || input.endsWith("hr")) {
                return Integer.parseInt(input.replaceAll("[a-z\\s]+$", "")) * 60;
            } else if (input.endsWith("d") || input.endsWith("day")) {
                return Integer.parseInt(input.replaceAll("[a-z\\s]+$", "")) * 60 * 24;
            }
        } catch (NumberFormatException ignored) {} // Intentionally ignored

        // Reached for text without a known suffix, such as "2w", and for text whose number part
        // fails to parse.
        return -1;
    }

    /**
     * Under an hour the result is minutes only: 45 gives "45 minutes". Under a day it gives hours
     * and minutes: 90 gives "1h 30m" and 360 gives "6 hours". From a day up it gives days and
     * hours and drops leftover minutes: 3000 gives "2d 2h" and 2910 gives "2 days".
     */
    private String formatDuration(int minutes) {
        if (minutes < 60) return minutes + " minutes";
        if (minutes < 1440) {
            int h = minutes / 60;
            int m = minutes % 60;
            return m > 0 ? h + "h " + m + "m" : h + " hours";
        }
        int d = minutes / 1440;
        int h = (minutes % 1440) / 60;
        return h > 0 ? d + "d " + h + "h" : d + " days";
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // Past the first argument, suggestions come only when the first word is "sell" spelled out
        // in any case; the list and create aliases get none.
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            completions.addAll(List.of("sell", "search", "expired", "mine", "collect"));
        } else if (args.length == 2 && args[0].equalsIgnoreCase("sell")) {
            completions.addAll(List.of("10", "50", "100", "500", "1000"));
        } else if (args.length == 3 && args[0].equalsIgnoreCase("sell")) {
            completions.addAll(List.of("none", "50", "100", "500", "1000", "5000"));
        } else if (args.length == 4 && args[0].equalsIgnoreCase("sell")) {
            completions.addAll(List.of("30m", "1h", "6h", "12h", "24h", "2d", "3d", "5d"));
        }

        // Only the word being typed is matched, by lower-case prefix, so typing "s" at the first
        // position leaves "sell" and "search".
        String input = args[args.length - 1].toLowerCase();
        return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(input))
                .collect(Collectors.toList());
    }
}
