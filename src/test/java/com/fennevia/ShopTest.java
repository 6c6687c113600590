/*
 * Drives the shop commands, GUIs and dynamic prices through server command lines, then checks what
 * players see, pay and hold. Each test joins players and funds them with console ma give and ma
 * giveitem. It then runs /shop, /price, /sellhand, clicks and chat replies, reading results from
 * printed lines, the inventory shown by look, balances and item counts. Some tests edit config.yml
 * or shop.yml and run ma reload so the new settings apply, and one restarts the server to show
 * that changed prices persist.
 */
package com.fennevia;

import static org.bukkit.Material.COAL;
import static org.bukkit.Material.COBBLESTONE;
import static org.bukkit.Material.DIAMOND;
import static org.bukkit.Material.FEATHER;
import static org.bukkit.Material.IRON_INGOT;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ShopTest extends ServerTest {

    @Test
    void shopOpensCategoriesAndPagesThroughACategory() {
        // Alice gets $1000 so the balance button reads $1,000.00. /shop with no argument opens the
        // category menu, with categories in slots 19 and 21, search in 49 and the balance in 50.
        run("join Alice", "console ma give Alice 1000", "Alice /shop");
        String look = said("Alice look");
        assertContains(look, "19: 1x GRASS_BLOCK \"Blocks\" |  | Items: 30 |  | Click to browse");
        assertContains(look, "21: 1x DIAMOND \"Ores & Minerals\" |  | Items: 10");
        assertContains(look, "49: 1x COMPASS \"Search Items\"");
        assertContains(look, "50: 1x GOLD_INGOT \"Your Balance\" | $1,000.00");

        // Clicking the Blocks category opens its first page, and its 30 items run to a second
        // page, reached through the arrow in slot 53.
        run("Alice click 19");
        look = said("Alice look");
        assertContains(look, "10: 1x STONE \"Stone\" |  | Buy: $2.00 | Sell: $1.00 | Trend: ■ +0.0%");
        assertContains(look, "53: 1x ARROW \"Next Page\" | Page 2/2");
        run("Alice click 53");
        look = said("Alice look");
        assertContains(look, "10: 1x ICE", "45: 1x ARROW \"Previous Page\"");
        // Slot 47 on a category page returns to the category menu, which the Blocks count Items:
        // 30 identifies.
        run("Alice click 47");
        assertContains(said("Alice look"), "Items: 30");
        // Naming a category after /shop opens it directly without the menu.
        run("Alice /shop food");
        assertContains(said("Alice look"), "looks at \"Food\"");
    }

    @Test
    void buyChargesPriceAndBuyTaxButNotToExemptPlayers() {
        // With a 10% buy tax, 3 diamonds at $100 cost $300 plus $30 tax, leaving Alice $670. Op,
        // made operator, is exempt and pays only $300, leaving $700.
        run("join Alice", "join Op", "op Op", "console ma give Alice 1000", "console ma give Op 1000",
                "console ma buytax 0.1");
        assertContains(said("Alice /shop buy diamond 3"), "Bought 3x Diamond for $330.00 (tax: $30.00)");
        assertEquals(670, balance("Alice"), 1e-9);
        assertEquals(3, count("Alice", DIAMOND));
        run("Op /shop buy diamond 3");
        assertEquals(700, balance("Op"), 1e-9);
    }

    @Test
    void buyRefusesUnknownBlacklistedBadAmountsAndTooLittleMoney() {
        // $100 falls short of the $200 for 2 diamonds. An unknown name is echoed as typed, while
        // bedrock, a real but refused material, shows its display name. None of these attempts may
        // change money or items.
        run("join Alice", "console ma give Alice 100");
        assertContains(said("Alice /shop buy diamond 2"), "You need $200.00 but only have $100.00.");
        assertContains(said("Alice /shop buy foo"), "Unknown or unavailable item: foo");
        assertContains(said("Alice /shop buy diamond 0"), "Invalid amount: 0");
        assertContains(said("Alice /shop buy diamond abc"), "Invalid amount: abc");
        assertContains(said("Alice /shop buy bedrock"), "Unknown or unavailable item: Bedrock");
        assertEquals(100, balance("Alice"));
        assertEquals(0, count("Alice", DIAMOND));
    }

    @Test
    void buyIsCutToTheRoomLeftAndOnlyThatIsCharged() {
        // 2240 stone are 35 full stacks, so only 64 of the 100 cobblestone fit. Only those 64 are
        // charged at $1 each, taking $1000 to $936, and after that not even one more fits.
        run("join Alice", "console ma give Alice 1000", "console ma giveitem Alice stone 2240");
        run("Alice /shop buy cobblestone 100");
        assertEquals(64, count("Alice", COBBLESTONE));
        assertEquals(936, balance("Alice"), 1e-9);
        assertContains(said("Alice /shop buy cobblestone 1"), "Your inventory is full.");
    }

    @Test
    void sellPaysPriceLessSellTaxForAnAmountTheHandAndAll() {
        // Diamond sells for $60 less a 5% sell tax, so 2 give $120 - $6 = $114 and the 8 left in
        // hand give $480 - $24 = $456. Then 70 iron ingots, more than one 64 stack, sell with all
        // at $5 less tax: $350 - $17.50 = $332.50. The balance ends at 114 + 456 + 332.5 = 902.5.
        run("join Alice", "console ma giveitem Alice diamond 10");
        assertContains(said("Alice /shop sell diamond 2"), "Sold 2x Diamond for $114.00 (tax: $6.00)");
        assertEquals(8, count("Alice", DIAMOND));
        assertContains(said("Alice /shop sell hand"), "Sold 8x Diamond for $456.00");
        run("console ma giveitem Alice iron_ingot 70");
        assertContains(said("Alice /shop sell iron_ingot all"), "Sold 70x Iron Ingot for $332.50");
        assertEquals(0, count("Alice", IRON_INGOT));
        assertEquals(902.5, balance("Alice"), 1e-9);
        // Once every diamond is sold, a sell with no amount reports that none are held.
        assertContains(said("Alice /shop sell diamond"), "You don't have any Diamond.");
    }

    @Test
    void unlistedItemsSellAtTheUnlistedRatioOnlyWhileAllowed() throws Exception {
        // Feather is not listed, yet 10 sell for $1.25 before a $0.06 tax, giving $1.19, which is
        // $0.125 each at the unlisted ratio.
        run("join Alice", "console ma giveitem Alice feather 20");
        assertContains(said("Alice /shop sell feather 10"), "Sold 10x Feather for $1.19 (tax: $0.06)");
        // Turning allow-unlisted-sell off and reloading makes feather unknown, and the refused
        // sale leaves all 10 in the inventory.
        edit("config.yml", "allow-unlisted-sell: true", "allow-unlisted-sell: false");
        run("console ma reload");
        assertContains(said("Alice /shop sell feather 10"), "Unknown or unavailable item: Feather");
        assertEquals(10, count("Alice", FEATHER));
    }

    @Test
    void searchOpensPagedResultsAndPriceShowsTheTrend() {
        // The query a matches 34 items, more than one page holds. So the results GUI offers Next
        // Page, and the second page starts with golden apple.
        run("join Alice");
        assertContains(said("Alice /shop search a"), "Found 34 items. Opening GUI...");
        String look = said("Alice look");
        assertContains(look, "looks at \"Search: a (34 results)\"", "Next Page");
        run("Alice click 53");
        assertContains(said("Alice look"), "10: 1x GOLDEN_APPLE");
        assertContains(said("Alice /shop search zzz"), "No items found for: zzz");

        // /shop price answers in exactly three lines: the name with its trend, the buy price and
        // the sell price. An untouched price has no change, so the trend reads +0.0%.
        assertEquals(List.of("Alice: [FenneVia] Diamond ■ +0.0%", "Alice:   Buy: $100.00", "Alice:   Sell: $60.00"),
                run("Alice /shop price diamond"));
        // /shop worth with no item prices what Alice holds, here one emerald selling for $48.
        run("console ma giveitem Alice emerald 1");
        assertContains(said("Alice /shop worth"), "Alice:   Sell: $48.00");
    }

    @Test
    void categoryClicksBuySellAskForAnAmountSellAllAndSearch() {
        // In Ores & Minerals, slot 19 holds diamond, and a left click buys one. Shift-left asks
        // for an amount in chat: a number buys that many, text is refused and cancel returns to
        // the category. The 3 diamonds cost $300 in all, leaving $700.
        run("join Alice", "console ma give Alice 1000", "Alice /shop ores");
        run("Alice click 19");
        assertEquals(1, count("Alice", DIAMOND));
        assertContains(said("Alice click 19 shift-left"), "How many Diamond would you like to buy?");
        assertContains(said("Alice chat 2"), "Bought 2x Diamond for $200.00");
        assertContains(said("Alice click 19 shift-left", "Alice chat abc"), "Invalid number.");
        run("Alice click 19 shift-left", "Alice chat cancel");
        assertContains(said("Alice look"), "looks at \"Ores & Minerals\"");
        assertEquals(3, count("Alice", DIAMOND));
        assertEquals(700, balance("Alice"), 1e-9);

        // A right click sells one diamond, and shift-right sells every diamond held.
        run("Alice click 19 right");
        assertEquals(2, count("Alice", DIAMOND));
        run("Alice click 19 shift-right");
        assertEquals(0, count("Alice", DIAMOND));

        // Slot 48 sells everything sellable: 3 coal and 2 iron ingots make the 5 items sold, while
        // the 2 unlisted feathers stay behind.
        run("console ma giveitem Alice coal 3", "console ma giveitem Alice iron_ingot 2", "console ma giveitem Alice feather 2");
        String sold = said("Alice click 48");
        assertContains(sold, "Sold 5 items for $16.63.");
        assertEquals(0, count("Alice", COAL));
        assertEquals(2, count("Alice", FEATHER));

        // Slot 49 asks for a search in chat, and the reply opens the same results GUI as /shop
        // search.
        assertContains(said("Alice click 49"), "Type your search query in chat");
        run("Alice chat gold");
        assertContains(said("Alice look"), "looks at \"Search: gold (2 results)\"");
    }

    @Test
    void sellhandSellsTheHeldStackAnAmountOrAll() {
        // /sellhand with a number sells that many from the held stack, and with no argument it
        // sells the rest of the stack. all sells 70 iron ingots, beyond one 64 stack, and an empty
        // hand is refused.
        run("join Alice", "console ma giveitem Alice diamond 10");
        assertContains(said("Alice /sellhand 4"), "Sold 4x Diamond");
        assertContains(said("Alice /sellhand"), "Sold 6x Diamond");
        run("console ma giveitem Alice iron_ingot 70");
        assertContains(said("Alice /sellhand all"), "Sold 70x Iron Ingot");
        assertContains(said("Alice /sellhand"), "You're not holding anything.");
    }

    @Test
    void priceShowsTotalsWorthOfWhatYouHoldAndUnlistedEstimates() {
        // With an amount, /price shows totals: 10 diamonds buy for $1,000 and sell for $600, and
        // the 3 held are worth 3 × $60 = $180. With no item it prices the held diamond. Unlisted
        // feather gets an estimate of $0.125, shown as $0.13.
        run("join Alice", "console ma giveitem Alice diamond 3");
        String out = said("Alice /price diamond 10");
        assertContains(out, "Buy x10:  $1,000.00", "Sell x10: $600.00");
        assertContains(out, "You have: 3 (worth $180.00)");
        assertContains(said("Alice /price"), "Diamond ■ +0.0%");
        out = said("Alice /price feather");
        assertContains(out, "Feather is not in the shop.", "Unlisted sell: $0.13 each");
    }

    @Test
    void buysRaiseAndSellsLowerPricesAtTheUpdateAndTheyOutlastARestart() {
        // Buying 64 diamonds and selling 64 iron ingots, then waiting 301 seconds, lets a price
        // update run. It moves diamond up 0.7% to $100.71 and iron down 0.5% to $9.95, and both
        // prices must survive the restart.
        run("join Alice", "console ma give Alice 10000", "console ma giveitem Alice iron_ingot 64",
                "Alice /shop buy diamond 64", "Alice /shop sell iron_ingot all", "wait 301");
        assertContains(said("Alice /price diamond"), "Diamond ▲ +0.7%\nAlice:   Buy:  $100.71");
        assertContains(said("Alice /price iron_ingot"), "Iron Ingot ▼ -0.5%\nAlice:   Buy:  $9.95");
        restart();
        run("join Alice");
        assertContains(said("Alice /price diamond"), "Buy:  $100.71");
        assertContains(said("Alice /price iron_ingot"), "Buy:  $9.95");
        // Long after the activity, what was bought on balance stays dearer and what was sold cheaper.
        run("wait 30000");
        assertContains(said("Alice /price diamond"), "Buy:  $101.71");
        assertContains(said("Alice /price iron_ingot"), "Buy:  $9.83");
    }

    @Test
    void anItemsMinPriceAndMaxPriceBoundTheDynamicPrice() throws Exception {
        // Capping diamond at max-price 100.5 and flooring iron at min-price 9.99 makes the trades
        // that gave $100.71 and $9.95 stop at those bounds. A multiplier of 3 still cannot lift
        // diamond past its cap.
        edit("shop.yml", "DIAMOND: {base-price: 100.0,", "DIAMOND: {base-price: 100.0, max-price: 100.5,");
        edit("shop.yml", "IRON_INGOT: {base-price: 10.0}", "IRON_INGOT: {base-price: 10.0, min-price: 9.99}");
        run("console ma reload", "join Alice", "console ma give Alice 10000", "console ma giveitem Alice iron_ingot 64",
                "Alice /shop buy diamond 64", "Alice /shop sell iron_ingot all", "wait 301");
        assertContains(said("Alice /price diamond"), "Buy:  $100.50");
        assertContains(said("Alice /price iron_ingot"), "Buy:  $9.99");
        run("console ma multiplier diamond 3");
        assertContains(said("Alice /price diamond"), "Buy:  $100.50");
    }

    @Test
    void tabCompletesShopPriceAndSellhand() {
        run("join Alice");
        // Completion offers subcommands and category names matching the prefix, with subcommands
        // first. Item ids follow the shop's own order, not the alphabet, as the list for d shows.
        assertEquals(List.of("Alice tab: buy, blocks"), run("Alice tab /shop b"));
        assertEquals(List.of("Alice tab: diamond, diamond_sword, diamond_pickaxe, diamond_chestplate"),
                run("Alice tab /shop buy dia"));
        assertEquals(List.of("Alice tab: dirt, deepslate, diorite, diamond, diamond_sword, diamond_pickaxe, diamond_chestplate"),
                run("Alice tab /price d"));
        assertEquals(List.of("Alice tab: all"), run("Alice tab /sellhand a"));
    }
}
