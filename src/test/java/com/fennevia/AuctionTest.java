/*
 * Exercises the auction house through /ah, its chest menu (clicked by slot number, read as text
 * with look) and chat prompts, checking messages, balances and item counts. Listings show from
 * slot 10, newest first. The numbers follow a listing fee of 10 plus 2% of the starting price, a
 * 5% auction tax on the seller's pay, and a next bid of at least 5% over the current one.
 */
package com.fennevia;

import static org.bukkit.Material.DIAMOND;
import static org.bukkit.Material.EMERALD;
import static org.bukkit.Material.GOLD_INGOT;
import static org.bukkit.Material.IRON_INGOT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class AuctionTest extends ServerTest {

    /** The seller is given the items, which land in the held slot 0, and lists them. */
    private void list(String seller, String item, int amount, String sellArgs) {
        // The listing is confirmed with chat yes, so the seller must already have enough money for
        // the fee.
        run("console ma giveitem " + seller + " " + item + " " + amount, seller + " /ah sell " + sellArgs, seller + " chat yes");
    }

    @Test
    void auctionHouseShowsListingsWithFiltersSortAndPages() {
        run("join Op", "op Op", "join Bob");
        // The sword has a buyout and a 6h duration; the beef has only a starting price and the
        // default duration, shown as 1d 0h.
        list("Op", "diamond_sword", 1, "100 500 6h");
        list("Op", "cooked_beef", 10, "20");
        run("Bob /ah");
        String look = said("Bob look");
        assertContains(look, "10: 10x COOKED_BEEF \"Cooked Beef\" |  | Seller: Op | Amount: 10 | Starting Price: $20.00 | Time Left: 1d 0h");
        // The beef, listed last, takes slot 10 and the sword slot 11; only the sword's lore offers
        // buy now.
        assertContains(look, "11: 1x DIAMOND_SWORD \"Diamond Sword\" |  | Seller: Op | Amount: 1 | Starting Price: $100.00 | Buyout: $500.00 | Time Left: 5h 59m |  | Left-click to buy now | Right-click to bid");

        // The filter on slot 2 keeps the sword and drops the beef, and the one on slot 6 keeps the
        // beef.
        run("Bob click 2");
        look = said("Bob look");
        assertTrue(look.contains("10: 1x DIAMOND_SWORD") && !look.contains("Cooked Beef"), look);
        run("Bob click 6");
        assertContains(said("Bob look"), "10: 10x COOKED_BEEF");
        // After slot 1, two clicks on slot 51 step the sort to high-to-low price, which puts the
        // 100 sword before the 20 beef.
        run("Bob click 1", "Bob click 51", "Bob click 51");
        look = said("Bob look");
        assertContains(look, "Sort: Price: High to Low", "10: 1x DIAMOND_SWORD");

        // With 27 stones there are 29 listings, which fill two pages.
        for (int i = 0; i < 27; i++) list("Op", "stone", 1, "5");
        run("Bob /ah");
        assertContains(said("Bob look"), "53: 1x ARROW \"Next Page\" | Page 2/2");
        run("Bob click 53");
        look = said("Bob look");
        // Page 2 holds only the oldest listing, the sword, in slot 10, so a page shows 28
        // listings.
        assertTrue(look.contains("10: 1x DIAMOND_SWORD") && look.contains("Previous Page") && !look.contains("11: "), look);
    }

    @Test
    void sellCommandConfirmsChargesTheFeeAndTakesTheHeldItem() {
        run("join Alice", "console ma give Alice 1000", "console ma giveitem Alice iron_ingot 16");
        // The fee is 10 + 2% of 100 = 12; the buyout and duration do not change it.
        String confirm = said("Alice /ah sell 100 500 6h");
        assertContains(confirm, "Item: 16x Iron Ingot", "Buyout Price: $500.00", "Duration: 6 hours", "Listing Fee: $12.00");
        // Answering no keeps the 16 ingots and the 1000 balance.
        assertContains(said("Alice chat no"), "Listing cancelled.");
        assertEquals(16, count("Alice", IRON_INGOT));
        assertEquals(1000, balance("Alice"));

        run("Alice /ah sell 100 500 6h");
        String listed = said("Alice chat yes");
        assertContains(listed, "Item listed successfully!", "Fee charged: $12.00");
        assertEquals(0, count("Alice", IRON_INGOT));
        // Confirming charges 1000 - 12 = 988 and takes the whole held stack of 16.
        assertEquals(988, balance("Alice"), 1e-9);
    }

    @Test
    void sellRefusesBadPricesDurationsEmptyHandsTheListingLimitAndTooLittleMoney() throws Exception {
        run("join Alice", "join Bob", "console ma give Alice 11", "console ma giveitem Alice diamond 5");
        // Each of these is refused before any confirmation: a zero or non-numeric price, a buyout
        // not above the start, and an unknown duration.
        assertContains(said("Alice /ah sell 0"), "Invalid amount: 0");
        assertContains(said("Alice /ah sell abc"), "Invalid amount: abc");
        assertContains(said("Alice /ah sell 100 100"), "Buyout price must be higher than starting price.");
        assertContains(said("Alice /ah sell 100 500 xyz"), "Invalid duration. Use e.g. 30m, 6h, 2d");
        // Bob holds nothing, so he cannot list.
        assertContains(said("Bob /ah sell 10"), "You must hold the item you want to list.");
        run("Alice /ah sell 100");
        // A start of 100 needs a fee of 12 and Alice has only 11, so nothing is listed and the
        // diamonds stay.
        assertContains(said("Alice chat yes"), "You need $12.00 for the listing fee.");
        assertEquals(5, count("Alice", DIAMOND));

        // The limit is lowered by editing config.yml and reloading; the first listing at 10 costs
        // 10.20 of her 111.
        edit("config.yml", "max-listings-per-player: 10", "max-listings-per-player: 1");
        run("console ma reload", "console ma give Alice 100", "Alice /ah sell 10", "Alice chat yes");
        assertEquals(0, count("Alice", DIAMOND));
        run("console ma giveitem Alice emerald 1", "Alice /ah sell 10");
        // The second listing is refused and the emerald stays with her.
        assertContains(said("Alice chat yes"), "You can't have more than 1 listings.");
        assertEquals(1, count("Alice", EMERALD));
    }

    @Test
    void sellButtonAsksEachStepInChatAndCancelStops() {
        run("join Alice", "console ma give Alice 100", "console ma giveitem Alice gold_ingot 5", "Alice /ah");
        // Slot 48 starts the chat dialogue: starting price, then buyout (none for no buyout), then
        // duration, then confirmation.
        assertContains(said("Alice click 48"), "Type the starting auction price");
        assertContains(said("Alice chat 20"), "Type the buyout price");
        assertContains(said("Alice chat none"), "How long should the auction last?");
        assertContains(said("Alice chat 2h"), "Duration: 2 hours");
        assertContains(said("Alice chat yes"), "5x Gold Ingot for $20.00 for 2 hours");
        // The menu shows the new listing in slot 10 with the full 2h left.
        assertContains(said("Alice look"), "10: 5x GOLD_INGOT \"Gold Ingot\" |  | Seller: Alice | Amount: 5 | Starting Price: $20.00 | Time Left: 2h 0m");
        assertEquals(0, count("Alice", GOLD_INGOT));

        run("console ma giveitem Alice diamond 1", "Alice click 48", "Alice chat 50");
        // Cancelling partway through lists nothing and leaves the diamond.
        assertContains(said("Alice chat cancel"), "Listing cancelled.");
        assertEquals(1, count("Alice", DIAMOND));
    }

    @Test
    void bidsNeedTheMinimumHoldTheMoneyAndRefundTheOutbidPlayer() {
        run("join Alice", "join Bob", "join Carol", "console ma give Alice 100", "console ma give Bob 1000",
                "console ma give Carol 1000");
        list("Alice", "diamond", 2, "100");
        run("Bob /ah");
        // The minimum for the first bid is the starting price.
        assertContains(said("Bob click 10 right"), "Enter your bid (minimum: $100.00)");
        // A low bid is refused, and the menu is opened again before the next bid.
        assertContains(said("Bob chat 99"), "Minimum bid is $100.00");
        run("Bob /ah", "Bob click 10 right");
        assertContains(said("Bob chat 100"), "You bid $100.00 on 2x Diamond.");
        // The 100 bid is held from Bob's balance.
        assertEquals(900, balance("Bob"));

        run("Carol /ah", "Carol click 10 right");
        // After a bid of 100 the minimum is 105, which is 5% more.
        assertContains(said("Carol chat 104"), "Minimum bid is $105.00");
        run("Carol /ah", "Carol click 10 right");
        // A bid above the bidder's balance is refused.
        assertContains(said("Carol chat 5000"), "Not enough money.");
        run("Carol /ah", "Carol click 10 right");
        // Carol's 120 outbids Bob, who is told and refunded back to 1000, while Carol's 120 is
        // held.
        assertContains(said("Carol chat 120"), "Bob: [FenneVia] You were outbid on Diamond: the new bid is $120.00.");
        assertEquals(1000, balance("Bob"));
        assertEquals(880, balance("Carol"));
    }

    @Test
    void buyNowPaysTheSellerLessTaxGivesTheItemAndIsNeverSettledAgain() {
        run("join Alice", "join Bob", "join Carol", "console ma give Alice 1000", "console ma give Bob 1000",
                "console ma give Carol 1000");
        // The listing has a start of 100 (fee 12), a buyout of 500 and a 30-minute duration.
        list("Alice", "iron_ingot", 16, "100 500 30m");
        run("Carol /ah", "Carol click 10 right", "Carol chat 120", "Bob /ah");
        // Buy now costs the full buyout of 500, even with Carol's 120 bid on the listing.
        String bought = said("Bob click 10 left");
        assertContains(bought, "Alice: [FenneVia] Bob bought your 16x Iron Ingot for $500.00.");
        assertContains(bought, "Bob: [FenneVia] You bought 16x Iron Ingot for $500.00.");
        assertEquals(16, count("Bob", IRON_INGOT));
        assertEquals(500, balance("Bob"));
        // Alice gets 500 less the 5% tax, which is 475, on top of 1000 - 12; Carol's bid is
        // returned.
        assertEquals(1000 - 12 + 475, balance("Alice"), 1e-9);
        assertEquals(1000, balance("Carol"));

        // Waiting past the 30 minutes does not settle the sold listing again: Alice gets no more
        // money, Carol gets no item, there is nothing to collect, and after a restart the listing
        // is not shown.
        run("wait 1860");
        assertEquals(1000 - 12 + 475, balance("Alice"), 1e-9);
        assertEquals(0, count("Carol", IRON_INGOT));
        assertEquals(1000, balance("Carol"));
        assertTrue(said("Alice /ah collect").isEmpty());
        restart();
        run("join Bob", "Bob /ah");
        assertFalse(said("Bob look").contains("IRON_INGOT"));
    }

    @Test
    void sellersCancelListingsWithoutBidsAndOnlyAdminsWithBids() {
        run("join Alice", "join Bob", "join Op", "op Op", "console ma give Alice 100", "console ma give Bob 1000");
        list("Alice", "diamond", 2, "50");
        run("Alice /ah mine");
        // Alice's listing without bids is cancelled by right-clicking slot 10 in her own listings,
        // which returns both diamonds.
        assertContains(said("Alice click 10 right"), "Listing cancelled; the item was returned.");
        assertEquals(2, count("Alice", DIAMOND));

        list("Alice", "diamond", 2, "50");
        list("Op", "emerald", 1, "50");
        // Op's emerald, listed last, is in slot 10 and Alice's diamonds in slot 11; Bob bids 50 on
        // each, so 100 is held.
        run("Bob /ah", "Bob click 10 right", "Bob chat 50", "Bob /ah", "Bob click 11 right", "Bob chat 50");
        run("Alice /ah mine", "Alice click 10 right");
        // With a bid on it, Alice's right-click leaves the listing in place and the diamonds are
        // not returned.
        assertContains(said("Alice look"), "Current Bid: $50.00 | Bidder: Bob");
        assertEquals(0, count("Alice", DIAMOND));
        run("Op /ah mine");
        // Op cancels his listing despite Bob's bid; the emerald comes back and Bob's 50 is
        // refunded, so 1000 - 100 + 50 = 950.
        assertContains(said("Op click 10 right"), "Listing cancelled; the item was returned.");
        assertEquals(1, count("Op", EMERALD));
        assertEquals(950, balance("Bob"));
    }

    @Test
    void searchAndMineShowTheMatchingListings() {
        run("join Alice", "join Bob", "console ma give Alice 100", "console ma give Bob 100");
        list("Alice", "iron_ingot", 4, "10");
        list("Bob", "diamond", 1, "10");
        run("Bob /ah search iron");
        String look = said("Bob look");
        // The search title shows the term and the number of matches, 1 here.
        assertTrue(look.contains("looks at \"Search: iron (1)\"") && look.contains("10: 4x IRON_INGOT") && !look.contains("DIAMOND \""), look);
        run("Bob /ah mine");
        look = said("Bob look");
        // The listings view shows only Bob's own diamond.
        assertTrue(look.contains("Your Listings") && look.contains("10: 1x DIAMOND") && !look.contains("IRON_INGOT"), look);
    }

    @Test
    void expiryGivesTheItemToTheWinnerOrTheCollectionBoxAndPaysTheSeller() {
        run("join Alice", "join Bob", "join Carol", "console ma give Alice 100", "console ma give Bob 100",
                "console ma give Carol 100");
        // All three listings end after 30 minutes; newest first puts the emerald in slot 10, the
        // gold in 11 and the diamonds in 12.
        list("Alice", "diamond", 2, "50 none 30m");
        list("Alice", "gold_ingot", 3, "10 none 30m");
        list("Alice", "emerald", 1, "10 none 30m");
        // Bob bids 60 on the diamonds and Carol 10 on the gold, and Carol leaves before the end.
        run("Bob /ah", "Bob click 12 right", "Bob chat 60", "Carol /ah", "Carol click 11 right", "Carol chat 10", "quit Carol");
        String expired = said("wait 1860");
        assertContains(expired, "Bob: [FenneVia] You bought 2x Diamond for $60.00.");
        assertContains(expired, "Alice: [FenneVia] Your listing of 1x Emerald expired. Collect it with /ah collect.");
        assertEquals(2, count("Bob", DIAMOND));
        // The fees were 11, 10.20 and 10.20. The diamonds sold for 60 less 5% = 57 and the gold
        // for 10 less 5% = 9.5. The emerald had no bid, so it goes to Alice's collection box.
        assertEquals(100 - 11 - 10.2 - 10.2 + 57 + 9.5, balance("Alice"), 1e-9);

        // Slot 50 opens the collection box, and slot 47 in it collects everything.
        run("Alice /ah", "Alice click 50");
        assertContains(said("Alice look"), "1x EMERALD");
        assertContains(said("Alice click 47"), "Collected 1 item(s) from your collection box.");
        assertEquals(1, count("Alice", EMERALD));
        run("Alice /ah expired");
        // /ah expired opens a menu titled Expired Items.
        assertContains(said("Alice look"), "looks at \"✦ Expired Items ✦\"");

        run("join Carol");
        // Carol was offline when she won the gold, so she collects it with /ah collect when she
        // returns.
        assertContains(said("Carol /ah collect"), "Collected 1 item(s)");
        assertEquals(3, count("Carol", GOLD_INGOT));
    }

    @Test
    void listingsWithBidsAndCollectionBoxesSurviveARestart() {
        run("join Alice", "join Bob", "console ma give Alice 100", "console ma give Bob 100");
        list("Alice", "diamond", 2, "50");
        list("Alice", "emerald", 1, "10 none 30m");
        // Bob bids 60 on the diamonds in slot 11. During the wait the emerald expires with no bid,
        // while the diamond listing, on the default 1d duration, stays open.
        run("Bob /ah", "Bob click 11 right", "Bob chat 60", "wait 1860");
        restart();
        run("join Alice", "join Bob", "Bob /ah");
        // After the restart the diamond listing keeps its bid and bidder, and the emerald is still
        // in Alice's box.
        assertContains(said("Bob look"), "10: 2x DIAMOND \"Diamond\" |  | Seller: Alice | Amount: 2 | Current Bid: $60.00 | Bidder: Bob");
        assertContains(said("Alice /ah collect"), "Collected 1 item(s)");
        assertEquals(1, count("Alice", EMERALD));

        // Subcommands are completed by prefix, and after a starting price the suggestions are none
        // followed by some buyout amounts.
        assertEquals(List.of("Alice tab: sell, search"), run("Alice tab /ah s"));
        assertEquals(List.of("Alice tab: none, 50, 100, 500, 1000, 5000"), run("Alice tab /ah sell 10 "));
    }
}
