/*
 * Exercises the /ma admin command through scripted lines run by ServerTest, most of which name an
 * actor (a player, or console) and what it does. The tests check the messages said back, balances,
 * inventories and files in the plugin folder. Several use restart() or /ma reload to check that
 * prices, taxes, the freeze, listings and profiles are written out and read back.
 */
package com.fennevia;

import static org.bukkit.Material.DIAMOND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class AdminTest extends ServerTest {

    @Test
    void helpIsShownToAdminsAndNonAdminsAreRefused() {
        // Only Admin is made an operator, so Bob stands for a player without the admin permission;
        // the console writes commands without a leading slash.
        run("join Bob", "join Admin", "op Admin");
        assertContains(said("Bob /ma"), "You don't have permission to do that.");
        assertContains(said("Bob /ma give Bob 5"), "You don't have permission to do that.");
        assertContains(said("Admin /ma"), "Admin: --- FenneVia Admin ---", "Admin: /ma give <player> <amount> - Give money");
        // An unknown subcommand such as foo falls back to the same help page as no subcommand.
        assertContains(said("Admin /ma foo"), "Admin: --- FenneVia Admin ---");
        assertContains(said("console ma"), "console: /ma reset [confirm] - Reset all prices");
    }

    @Test
    void setpriceMultiplierPriceinfoAndReset() {
        run("join Alice");
        // Setting the base price changes the buy price that players see at once.
        assertContains(said("console ma setprice diamond 200"), "Base price of Diamond set to $200.00.");
        assertContains(said("Alice /price diamond"), "Buy:  $200.00");
        assertContains(said("console ma multiplier diamond 2"), "Multiplier of Diamond set to 2.00x.");
        // The sell price is 60% of the buy price: 240 of 400.
        assertContains(said("console ma priceinfo diamond"), "Base Price: $200.00", "Current Buy: $400.00",
                "Current Sell: $240.00", "Admin Multiplier: 2.00x", "Price Change: 300.0%");
        run("console ma multiplier diamond 10");
        // A multiplier of 10 is expected to give $800.00, four times the base of 200, not ten
        // times.
        assertContains(said("console ma priceinfo diamond"), "Current Buy: $800.00");
        // Without confirm, reset only warns; the next check shows the price is untouched.
        assertContains(said("console ma reset"), "Type /ma reset confirm to proceed.");
        assertContains(said("console ma priceinfo diamond"), "Current Buy: $800.00");
        assertContains(said("console ma reset confirm"), "All prices were reset to their base values.");
        // With confirm, both the price and the admin multiplier go back to base: buy $200.00,
        // multiplier 1.00x.
        assertContains(said("console ma priceinfo diamond"), "Current Buy: $200.00", "Admin Multiplier: 1.00x");

        // Bad input gets the generic refusals: an unknown item name, a zero price and a
        // non-numeric multiplier.
        assertContains(said("console ma setprice foo 1"), "Unknown or unavailable item: foo");
        assertContains(said("console ma setprice diamond 0"), "Invalid amount: 0");
        assertContains(said("console ma multiplier diamond abc"), "Invalid amount: abc");
    }

    @Test
    void taxesAreSavedToConfigAndFreezeOutlastsARestart() throws Exception {
        run("join Alice", "console ma give Alice 1000");
        // Rates are fractions, so 0.1 is reported as 10.0%.
        assertContains(said("console ma buytax 0.1"), "Tax rate set to 10.0%.");
        // Diamond's buy price is 100 here, so a 10% buy tax adds 10, for 110 in all.
        assertContains(said("Alice /shop buy diamond 1"), "Bought 1x Diamond for $110.00 (tax: $10.00)");
        run("console ma selltax 0.2");
        // Selling pays 60% of the price, which is 60, and the 20% sell tax takes 12 of it, leaving
        // 48.
        assertContains(said("Alice /shop sell diamond 1"), "Sold 1x Diamond for $48.00 (tax: $12.00)");
        run("console ma auctiontax 0.15");
        // Rates above 1.0 are refused, so the buy tax stays at 0.1 in the file checked next.
        assertContains(said("console ma buytax 1.5"), "Rate must be between 0.0 and 1.0");
        String config = Files.readString(pluginFile("config.yml").toPath());
        // Each tax change is written to config.yml, and the auction tax is stored under sales-tax.
        assertContains(config, "buy-tax: 0.1\n", "sell-tax: 0.2\n", "sales-tax: 0.15\n");

        // Freezing blocks buying and even opening the shop, and it lasts through a restart until
        // unfreeze.
        assertContains(said("console ma freeze"), "The shop is now frozen.");
        assertContains(said("Alice /shop buy diamond"), "The shop is currently closed.");
        restart();
        run("join Alice");
        assertContains(said("Alice /shop"), "The shop is currently closed.");
        run("console ma unfreeze");
        assertContains(said("Alice /shop buy dirt"), "Bought 1x Dirt");
    }

    @Test
    void blacklistStopsBuyingAndSellingUntilRemoved() {
        // Alice holds a diamond, so the sell refusal comes from the blacklist and not from having
        // nothing to sell.
        run("join Alice", "console ma give Alice 1000", "console ma giveitem Alice diamond 1");
        assertContains(said("console ma blacklist diamond"), "Diamond is now blacklisted.");
        // A blacklisted item is reported as unknown or unavailable for both buying and selling.
        assertContains(said("Alice /shop buy diamond"), "Unknown or unavailable item: Diamond");
        assertContains(said("Alice /shop sell diamond"), "Unknown or unavailable item: Diamond");
        assertContains(said("console ma unblacklist diamond"), "Diamond is no longer blacklisted.");
        assertContains(said("Alice /shop buy diamond"), "Bought 1x Diamond");
    }

    @Test
    void moneyCommandsReachOnlineAndKnownOfflinePlayers() {
        run("join Admin", "op Admin", "join Bob");
        // Giving money to an online player informs both sides, each with the [FenneVia] prefix.
        assertContains(said("Admin /ma give Bob 500"), "Admin: [FenneVia] Gave $500.00 to Bob. New balance: $500.00",
                "Bob: [FenneVia] You received $500.00 from an admin.");
        assertContains(said("Admin /ma take Bob 200"), "New balance: $300.00", "Bob: [FenneVia] $200.00 was taken from your balance");
        // Taking more than the balance is refused and leaves it at 300.
        assertContains(said("Admin /ma take Bob 2000"), "Bob only has $300.00.");
        assertContains(said("Admin /ma setbal Bob 50"), "Set Bob's balance to $50.00.");
        run("Bob /shop buy dirt 2");
        // Two dirt cost $1.00 in all, so 50 - 1 = 49, and the purchase counts as one transaction.
        assertContains(said("Admin /ma bal Bob"), "Balance: $49.00", "Total Bought: $1.00", "Transactions: 1");
        run("quit Bob");
        // Once Bob has quit he is a known offline player and can still be given money: 49 + 5 =
        // 54. A name never seen is not found.
        assertContains(said("Admin /ma give Bob 5"), "New balance: $54.00");
        assertContains(said("Admin /ma bal Bob"), "Balance: $54.00");
        assertContains(said("Admin /ma give Nobody 5"), "Player not found: Nobody");
    }

    @Test
    void giveitemGivesStacksToOnlinePlayersOnly() {
        // Carol joins and quits so that she is known but offline.
        run("join Bob", "join Carol", "quit Carol");
        assertContains(said("console ma giveitem Bob diamond 70"), "Gave 70x Diamond to Bob.");
        // The seventy diamonds are split into a full stack of 64 in the first slot and 6 more
        // elsewhere.
        assertEquals(64, player("Bob").getInventory().getItem(0).getAmount());
        assertEquals(70, count("Bob", DIAMOND));
        // Unlike money, items go only to online players.
        assertContains(said("console ma giveitem Carol diamond 1"), "Player not found: Carol");
        assertContains(said("console ma giveitem Bob foo"), "Unknown or unavailable item: foo");
        assertContains(said("console ma giveitem Bob diamond 0"), "Invalid amount: 0");
        // 0 and 3000 are refused while 70 was accepted, and the final count shows that no refused
        // command gave anything.
        assertContains(said("console ma giveitem Bob diamond 3000"), "Invalid amount: 3000");
        assertEquals(70, count("Bob", DIAMOND));
    }

    @Test
    void clearauctionsRefundsBiddersAndBoxesTheItems() {
        // Alice lists 2 diamonds starting at 50, and Bob bids 60 on the listing in slot 10, so 60
        // of his 100 is held.
        run("join Alice", "join Bob", "console ma give Alice 100", "console ma give Bob 100",
                "console ma giveitem Alice diamond 2", "Alice /ah sell 50", "Alice chat yes",
                "Bob /ah", "Bob click 10 right", "Bob chat 60");
        // Without confirm the command only counts the listings, and Bob's money stays held at 40.
        assertContains(said("console ma clearauctions"), "This will clear 1 auction listings.");
        assertEquals(40, balance("Bob"), 1e-9);
        // Confirming refunds Bob's 60 and moves the diamonds into Alice's collection box, from
        // which /ah collect returns both.
        assertContains(said("console ma clearauctions confirm"), "Cleared 1 auction listings.");
        assertEquals(100, balance("Bob"), 1e-9);
        assertContains(said("Alice /ah collect"), "Collected 1 item(s)");
        assertEquals(2, count("Alice", DIAMOND));

        // A listing bought outright is gone: its refunded bidder and its item are not cleared again.
        run("join Carol", "console ma give Carol 100", "console ma giveitem Alice emerald 1", "Alice /ah sell 10 50",
                "Alice chat yes", "Bob /ah", "Bob click 10 right", "Bob chat 10", "Carol /ah", "Carol click 10 left");
        // In the second round Alice lists an emerald with a buyout of 50, Bob bids 10 and Carol
        // buys it outright. Clearing then finds nothing, Bob stays at 100 and Alice has nothing to
        // collect.
        assertContains(said("console ma clearauctions confirm"), "Cleared 0 auction listings.");
        assertEquals(100, balance("Bob"), 1e-9);
        assertTrue(said("Alice /ah collect").isEmpty());
    }

    @Test
    void statsCountTheMarketAndReloadKeepsListingsAndPrices() throws Exception {
        run("join Alice", "console ma give Alice 10000", "Alice /shop buy iron_ingot 64", "Alice /shop sell iron_ingot 4");
        // Buying 64 iron ingots and selling 4 make two shop transactions worth $659.00 in all; the
        // defaults are 0% buy tax, 5% sell tax and 5% auction tax.
        assertContains(said("console ma stats"), "Total Players: 1", "Total Transactions: 2", "Total Volume: $659.00",
                "Shop Buys: 1", "Shop Sells: 1", "Active Auctions: 0", "Buy Tax: 0.0%", "Sell Tax: 5.0%", "Auction Tax: 5.0%");
        run("console ma giveitem Alice diamond 1", "Alice hold 1", "Alice /ah sell 50", "Alice chat yes", "wait 301");
        // The iron ingot buy price read here, $10.05, must be the same after the reload below, and
        // the diamond listing must stay active.
        assertContains(said("Alice /price iron_ingot"), "Buy:  $10.05");

        // STICK is added by inserting a line after the COAL entry, which must match the file's
        // text exactly, indentation included.
        edit("shop.yml", "      COAL: {base-price: 5.0}\n", "      COAL: {base-price: 5.0}\n      STICK: {base-price: 0.5}\n");
        assertContains(said("console ma reload"), "Configuration, shop, prices and auctions reloaded.");
        // The reload picks up the new item at its base price of 0.50.
        assertContains(said("Alice /shop buy stick"), "Bought 1x Stick for $0.50");
        assertContains(said("Alice /price iron_ingot"), "Buy:  $10.05");
        assertContains(said("console ma stats"), "Active Auctions: 1");
    }

    @Test
    void profilesAndTheLogAreAutoSavedAndLoadedAtTheNextStart() throws Exception {
        // Alice buys 2 diamonds for 200, sells 1 for 57 (60 less the 5% sell tax) and trades with
        // Bob through clicks in the trade window.
        run("join Alice", "join Bob", "console ma give Alice 1000", "console ma give Bob 1000",
                "Alice /shop buy diamond 2", "Alice /shop sell diamond 1", "Alice /trade Bob", "Bob /trade accept",
                "Alice click 54", "Alice click 31", "Bob click 31", "Alice click 31", "Bob click 31", "wait 6");
        String profile = "data/players/" + player("Alice").getUniqueId() + ".yml";
        // The profile does not exist just after these actions but does after wait 600, so profiles
        // are saved later and not at once.
        assertFalse(pluginFile(profile).exists());
        run("wait 600");
        // The saved profile holds 200 bought, 57 sold and a count of three transactions.
        assertContains(Files.readString(pluginFile(profile).toPath()), "total-bought: 200.0", "total-sold: 57.0",
                "transaction-count: 3");
        assertContains(Files.readString(pluginFile("data/logs/transactions.yml").toPath()), "type: SHOP_BUY", "type: SHOP_SELL");
        // The bal and stats output is recorded before the restart and must come back identical
        // after it.
        String bal = said("console ma bal Alice");
        String stats = said("console ma stats");

        restart();
        assertEquals(bal, said("console ma bal Alice"));
        assertEquals(stats, said("console ma stats"));
    }

    @Test
    void tabCompletesSubcommandsAndPlayers() {
        run("join Admin", "op Admin", "join Bob");
        // Completing after "/ma " lists the subcommands in this order.
        assertContains(said("Admin tab /ma "), "Admin tab: give, take, setbal, bal, giveitem, setprice");
        // After "/ma give " only the online player names are offered, on one line.
        assertEquals(List.of("Admin tab: Admin, Bob"), run("Admin tab /ma give "));
    }
}
