package com.fennevia;

import static org.bukkit.Material.COAL;
import static org.bukkit.Material.COBBLESTONE;
import static org.bukkit.Material.DIAMOND;
import static org.bukkit.Material.FEATHER;
import static org.bukkit.Material.IRON_INGOT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ShopTest extends ServerTest {

    @Test
    void shopOpensCategoriesAndPagesThroughACategory() {
        run("join Alice", "console ma give Alice 1000", "Alice /shop");
        String look = said("Alice look");
        assertTrue(look.contains("19: 1x GRASS_BLOCK \"Blocks\" |  | Items: 30 |  | Click to browse"), look);
        assertTrue(look.contains("21: 1x DIAMOND \"Ores & Minerals\" |  | Items: 10"), look);
        assertTrue(look.contains("49: 1x COMPASS \"Search Items\""), look);
        assertTrue(look.contains("50: 1x GOLD_INGOT \"Your Balance\" | $1,000.00"), look);

        run("Alice click 19");
        look = said("Alice look");
        assertTrue(look.contains("10: 1x STONE \"Stone\" |  | Buy: $2.00 | Sell: $1.00 | Trend: ■ +0.0%"), look);
        assertTrue(look.contains("53: 1x ARROW \"Next Page\" | Page 2/2"), look);
        run("Alice click 53");
        look = said("Alice look");
        assertTrue(look.contains("10: 1x ICE") && look.contains("45: 1x ARROW \"Previous Page\""), look);
        run("Alice click 47");
        assertTrue(said("Alice look").contains("Items: 30"));
        run("Alice /shop food");
        assertTrue(said("Alice look").contains("looks at \"Food\""));
    }

    @Test
    void buyChargesPriceAndBuyTaxButNotToExemptPlayers() {
        run("join Alice", "join Op", "op Op", "console ma give Alice 1000", "console ma give Op 1000",
                "console ma buytax 0.1");
        assertTrue(said("Alice /shop buy diamond 3").contains("Bought 3x Diamond for $330.00 (tax: $30.00)"));
        assertEquals(670, balance("Alice"), 1e-9);
        assertEquals(3, count("Alice", DIAMOND));
        run("Op /shop buy diamond 3");
        assertEquals(700, balance("Op"), 1e-9);
    }

    @Test
    void buyRefusesUnknownBlacklistedBadAmountsAndTooLittleMoney() {
        run("join Alice", "console ma give Alice 100");
        assertTrue(said("Alice /shop buy diamond 2").contains("You need $200.00 but only have $100.00."));
        assertTrue(said("Alice /shop buy foo").contains("Unknown or unavailable item: foo"));
        assertTrue(said("Alice /shop buy diamond 0").contains("Invalid amount: 0"));
        assertTrue(said("Alice /shop buy diamond abc").contains("Invalid amount: abc"));
        assertTrue(said("Alice /shop buy bedrock").contains("Unknown or unavailable item: Bedrock"));
        assertEquals(100, balance("Alice"));
        assertEquals(0, count("Alice", DIAMOND));
    }

    @Test
    void buyIsCutToTheRoomLeftAndOnlyThatIsCharged() {
        run("join Alice", "console ma give Alice 1000", "console ma giveitem Alice stone 2240");
        run("Alice /shop buy cobblestone 100");
        assertEquals(64, count("Alice", COBBLESTONE));
        assertEquals(936, balance("Alice"), 1e-9);
        assertTrue(said("Alice /shop buy cobblestone 1").contains("Your inventory is full."));
    }

    @Test
    void sellPaysPriceLessSellTaxForAnAmountTheHandAndAll() {
        run("join Alice", "console ma giveitem Alice diamond 10");
        assertTrue(said("Alice /shop sell diamond 2").contains("Sold 2x Diamond for $114.00 (tax: $6.00)"));
        assertEquals(8, count("Alice", DIAMOND));
        assertTrue(said("Alice /shop sell hand").contains("Sold 8x Diamond for $456.00"));
        run("console ma giveitem Alice iron_ingot 70");
        assertTrue(said("Alice /shop sell iron_ingot all").contains("Sold 70x Iron Ingot for $332.50"));
        assertEquals(0, count("Alice", IRON_INGOT));
        assertEquals(902.5, balance("Alice"), 1e-9);
        assertTrue(said("Alice /shop sell diamond").contains("You don't have any Diamond."));
    }

    @Test
    void unlistedItemsSellAtTheUnlistedRatioOnlyWhileAllowed() throws Exception {
        run("join Alice", "console ma giveitem Alice feather 20");
        assertTrue(said("Alice /shop sell feather 10").contains("Sold 10x Feather for $1.19 (tax: $0.06)"));
        edit("config.yml", "allow-unlisted-sell: true", "allow-unlisted-sell: false");
        run("console ma reload");
        assertTrue(said("Alice /shop sell feather 10").contains("Unknown or unavailable item: Feather"));
        assertEquals(10, count("Alice", FEATHER));
    }

    @Test
    void searchOpensPagedResultsAndPriceShowsTheTrend() {
        run("join Alice");
        assertTrue(said("Alice /shop search a").contains("Found 34 items. Opening GUI..."));
        String look = said("Alice look");
        assertTrue(look.contains("looks at \"Search: a (34 results)\"") && look.contains("Next Page"), look);
        run("Alice click 53");
        assertTrue(said("Alice look").contains("10: 1x GOLDEN_APPLE"));
        assertTrue(said("Alice /shop search zzz").contains("No items found for: zzz"));

        assertEquals(List.of("Alice: [FenneVia] Diamond ■ +0.0%", "Alice:   Buy: $100.00", "Alice:   Sell: $60.00"),
                run("Alice /shop price diamond"));
        run("console ma giveitem Alice emerald 1");
        assertTrue(said("Alice /shop worth").contains("Alice:   Sell: $48.00"));
    }

    @Test
    void categoryClicksBuySellAskForAnAmountSellAllAndSearch() {
        run("join Alice", "console ma give Alice 1000", "Alice /shop ores");
        run("Alice click 19");
        assertEquals(1, count("Alice", DIAMOND));
        assertTrue(said("Alice click 19 shift-left").contains("How many Diamond would you like to buy?"));
        assertTrue(said("Alice chat 2").contains("Bought 2x Diamond for $200.00"));
        assertTrue(said("Alice click 19 shift-left", "Alice chat abc").contains("Invalid number."));
        run("Alice click 19 shift-left", "Alice chat cancel");
        assertTrue(said("Alice look").contains("looks at \"Ores & Minerals\""));
        assertEquals(3, count("Alice", DIAMOND));
        assertEquals(700, balance("Alice"), 1e-9);

        run("Alice click 19 right");
        assertEquals(2, count("Alice", DIAMOND));
        run("Alice click 19 shift-right");
        assertEquals(0, count("Alice", DIAMOND));

        run("console ma giveitem Alice coal 3", "console ma giveitem Alice iron_ingot 2", "console ma giveitem Alice feather 2");
        String sold = said("Alice click 48");
        assertTrue(sold.contains("Sold 5 items for $16.63."), sold);
        assertEquals(0, count("Alice", COAL));
        assertEquals(2, count("Alice", FEATHER));

        assertTrue(said("Alice click 49").contains("Type your search query in chat"));
        run("Alice chat gold");
        assertTrue(said("Alice look").contains("looks at \"Search: gold (2 results)\""));
    }

    @Test
    void sellhandSellsTheHeldStackAnAmountOrAll() {
        run("join Alice", "console ma giveitem Alice diamond 10");
        assertTrue(said("Alice /sellhand 4").contains("Sold 4x Diamond"));
        assertTrue(said("Alice /sellhand").contains("Sold 6x Diamond"));
        run("console ma giveitem Alice iron_ingot 70");
        assertTrue(said("Alice /sellhand all").contains("Sold 70x Iron Ingot"));
        assertTrue(said("Alice /sellhand").contains("You're not holding anything."));
    }

    @Test
    void priceShowsTotalsWorthOfWhatYouHoldAndUnlistedEstimates() {
        run("join Alice", "console ma giveitem Alice diamond 3");
        String out = said("Alice /price diamond 10");
        assertTrue(out.contains("Buy x10:  $1,000.00") && out.contains("Sell x10: $600.00"), out);
        assertTrue(out.contains("You have: 3 (worth $180.00)"), out);
        assertTrue(said("Alice /price").contains("Diamond ■ +0.0%"));
        out = said("Alice /price feather");
        assertTrue(out.contains("Feather is not in the shop.") && out.contains("Unlisted sell: $0.13 each"), out);
    }

    @Test
    void buysRaiseAndSellsLowerPricesAtTheUpdateAndTheyOutlastARestart() {
        run("join Alice", "console ma give Alice 10000", "console ma giveitem Alice iron_ingot 64",
                "Alice /shop buy diamond 64", "Alice /shop sell iron_ingot all", "wait 301");
        assertTrue(said("Alice /price diamond").contains("Diamond ▲ +0.5%\nAlice:   Buy:  $100.54"));
        assertTrue(said("Alice /price iron_ingot").contains("Iron Ingot ▼ -0.3%\nAlice:   Buy:  $9.97"));
        restart();
        run("join Alice");
        assertTrue(said("Alice /price diamond").contains("Buy:  $100.54"));
        assertTrue(said("Alice /price iron_ingot").contains("Buy:  $9.97"));
    }

    @Test
    void tabCompletesShopPriceAndSellhand() {
        run("join Alice");
        assertEquals(List.of("Alice tab: buy, blocks"), run("Alice tab /shop b"));
        assertEquals(List.of("Alice tab: diamond, diamond_sword, diamond_pickaxe, diamond_chestplate"),
                run("Alice tab /shop buy dia"));
        assertEquals(List.of("Alice tab: dirt, deepslate, diorite, diamond, diamond_sword, diamond_pickaxe, diamond_chestplate"),
                run("Alice tab /price d"));
        assertEquals(List.of("Alice tab: all"), run("Alice tab /sellhand a"));
    }
}
