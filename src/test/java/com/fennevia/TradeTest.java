/*
 * Drives player-to-player trading end to end: requests with their checks and 60-second expiry, the
 * shared trade GUI, item and money offers, and the lock and confirm steps with a five-second
 * countdown. It also covers cancellation by button, command or quit. Players act through command,
 * click, chat and quit lines, and wait advances server time so expiries, cooldowns and countdowns
 * run.
 */
package com.fennevia;

import static org.bukkit.Material.DIAMOND;
import static org.bukkit.Material.IRON_INGOT;
import static org.bukkit.Material.STONE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class TradeTest extends ServerTest {

    @Test
    void requestsAreSentAndRefusedAndRunOut() throws Exception {
        // Dave joins and then quits, so he is known but offline, and a request to him fails like
        // one to an unknown name.
        run("join Alice", "join Bob", "join Carol", "join Dave", "quit Dave");
        assertContains(said("Alice /trade Alice"), "You can't trade with yourself.");
        assertContains(said("Alice /trade Zed"), "Player not found: Zed");
        assertContains(said("Alice /trade Dave"), "Player not found: Dave");
        // Each toggle flips whether Bob takes requests. After 61 seconds the 60-second request has
        // expired, so accept finds nothing.
        run("Bob /trade toggle");
        assertContains(said("Alice /trade Bob"), "Alice: [FenneVia] Trade requests are off.");
        run("Bob /trade toggle");
        assertContains(said("Alice /trade Bob"), "Alice: [FenneVia] Trade request sent to Bob. It expires in 60 seconds.",
                "Bob: [FenneVia] Alice wants to trade. Type /trade accept or /trade deny.");
        assertContains(said("wait 61"), "Alice: [FenneVia] Your trade request to Bob expired.");
        assertContains(said("Bob /trade accept"), "You have no pending trade requests.");

        run("Alice /trade Bob", "Bob /trade accept");
        assertContains(said("Carol /trade Alice"), "Alice is already trading.");
        // Each side clicks slot 31 twice, once to lock and once to confirm, and the 6-second wait
        // outlasts the countdown. Alice then hits a cooldown on her next request.
        run("Alice click 31", "Bob click 31", "Alice click 31", "Bob click 31", "wait 6");
        assertContains(said("Alice /trade Carol"), "Please wait before sending another trade request.");

        // Raising max-distance to 10 and moving Carol to 100 64 0 puts her out of range, so Dave's
        // first request is refused.
        edit("config.yml", "max-distance: 0", "max-distance: 10");
        run("console ma reload", "join Dave", "Carol tp 100 64 0");
        assertContains(said("Dave /trade Carol"), "You are too far from Carol.");
    }

    @Test
    void acceptOpensTheTradeGuiForBothAndDenyTellsBoth() {
        run("join Alice", "join Bob");
        // Deny tells both players and opens no GUI. Accept opens the trade GUI for both, each
        // showing the other's head in slot 44.
        assertContains(said("Bob /trade accept"), "You have no pending trade requests.");
        run("Alice /trade Bob");
        assertContains(said("Bob /trade deny"), "Alice: [FenneVia] The trade request was denied.",
                "Bob: [FenneVia] The trade request was denied.");
        assertContains(said("Bob look"), "Bob has no inventory open");
        run("Alice /trade Bob");
        assertContains(said("Bob /trade accept"), "Bob: [FenneVia] Trading with Alice.", "Alice: [FenneVia] Trading with Bob.");
        assertContains(said("Alice look"), "looks at \"✦ Player Trade ✦\"", "44: 1x PLAYER_HEAD \"Bob's Items\"");
        assertContains(said("Bob look"), "44: 1x PLAYER_HEAD \"Alice's Items\"");
    }

    @Test
    void offersLocksConfirmAndCountdownMoveItemsAndTaxedMoney() throws Exception {
        // max-items 1 lets a player offer a single stack, and trade-tax 0.1 takes 10% of money
        // that changes hands.
        edit("config.yml", "max-items: 12", "max-items: 1");
        edit("config.yml", "trade-tax: 0.0", "trade-tax: 0.1");
        run("console ma reload", "join Alice", "join Bob", "console ma give Alice 1000", "console ma give Bob 1000",
                "console ma giveitem Alice diamond 5", "console ma giveitem Alice stone 64",
                "console ma giveitem Bob iron_ingot 20", "Alice /trade Bob", "Bob /trade accept");

        // Slots from 54 up are the player's own inventory below the trade window. Clicking 54
        // offers the 5 diamonds, which Bob sees in slot 5, and the stone at 55 is refused by the
        // one-stack limit. Clicking offered slot 0 takes the diamonds back.
        run("Alice click 54");
        assertContains(said("Bob look"), "5: 5x DIAMOND");
        run("Alice click 55");
        assertEquals(64, count("Alice", STONE));
        run("Alice click 0");
        assertEquals(5, count("Alice", DIAMOND));
        run("Alice click 54", "Bob click 54");
        assertEquals(0, count("Alice", DIAMOND));

        // Slot 28 asks for a money offer in chat, and more than Bob's $1000 is refused. Alice
        // locks, but Bob's new $200 offer drops her back to Adding Items, so changed terms need a
        // fresh lock.
        run("Bob click 28");
        assertContains(said("Bob chat 5000"), "You don't have that much money.");
        run("Alice click 31");
        assertContains(said("Alice look"), "29: 1x ORANGE_DYE \"Your Status\" | Status: Locked");
        run("Bob click 28");
        assertContains(said("Bob chat 200"), "Set money offer to $200.00");
        assertContains(said("Alice look"), "29: 1x RED_DYE \"Your Status\" | Status: Adding Items",
                "34: 1x GOLD_NUGGET \"Their Money Offer\" | Amount: $200.00");

        // Once both lock and confirm, the countdown starts at 5 seconds and then the items swap.
        // The $200 arrives less 10% tax, so Alice gains $180 to reach $1180 and Bob pays $200 to
        // reach $800.
        run("Alice click 31", "Bob click 31", "Alice click 31", "Bob click 31");
        assertContains(said("Alice look"), "31: 1x CLOCK \"Trading in 5s...\"");
        assertContains(said("wait 6"), "Alice: [FenneVia] Trade with Bob completed!", "Bob: [FenneVia] Trade with Alice completed!");
        assertEquals(20, count("Alice", IRON_INGOT));
        assertEquals(5, count("Bob", DIAMOND));
        assertEquals(0, count("Bob", IRON_INGOT));
        assertEquals(1180, balance("Alice"), 1e-9);
        assertEquals(800, balance("Bob"), 1e-9);
    }

    @Test
    void cancelTheButtonAndQuittingReturnTheOfferedItems() {
        // Offered diamonds return to Alice each way a trade ends: /trade cancel, Bob's button in
        // slot 40, and Alice quitting. Quitting also closes Bob's GUI and ends his trade.
        run("join Alice", "join Bob", "console ma giveitem Alice diamond 5", "Alice /trade Bob", "Bob /trade accept",
                "Alice click 54");
        assertContains(said("Alice /trade cancel"), "Alice: [FenneVia] The trade was cancelled.", "Bob: [FenneVia] The trade was cancelled.");
        assertEquals(5, count("Alice", DIAMOND));

        run("Alice /trade Bob", "Bob /trade accept", "Alice click 54");
        assertContains(said("Bob click 40"), "Alice: [FenneVia] The trade was cancelled.");
        assertEquals(5, count("Alice", DIAMOND));

        run("Alice /trade Bob", "Bob /trade accept", "Alice click 54");
        assertContains(said("quit Alice"), "Bob: [FenneVia] The trade was cancelled.");
        assertEquals(5, count("Alice", DIAMOND));
        assertContains(said("Bob look"), "Bob has no inventory open");
        assertContains(said("Bob /trade cancel"), "You are not in a trade.");
    }

    @Test
    void tabCompletesSubcommandsAndOtherPlayers() {
        run("join Alice", "join Bob");
        // An empty argument lists the four subcommands, then the other online players, leaving out
        // the sender.
        assertEquals(List.of("Alice tab: accept, deny, toggle, cancel, Bob"), run("Alice tab /trade "));
    }
}
