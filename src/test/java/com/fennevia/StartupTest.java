/*
 * Checks plug-in start-up. With an economy, enabling writes config.yml and shop.yml, logs the
 * loaded categories and prices, and every command answers. Without one, the plug-in logs the Vault
 * error, disables itself and leaves /shop unknown.
 */
package com.fennevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

class StartupTest extends ServerTest {

    @Test
    void enableWritesTheDefaultFilesHooksTheEconomyAndEveryCommandAnswers() {
        // getOutput keeps every line printed since start, so the enable log can be read without
        // running any command.
        String log = String.join("\n", server.getOutput());
        assertContains(log, "Hooked into Vault economy: MemoryEconomy");
        assertContains(log, "Loaded 4 shop categories with 60 items.");
        assertContains(log, "Loaded 60 item prices.");
        assertContains(log, "FenneVia enabled!");
        assertTrue(pluginFile("config.yml").isFile() && pluginFile("shop.yml").isFile());

        run("join Alice");
        assertContains(said("Alice /shop price diamond"), "Alice:   Buy: $100.00");
        assertContains(said("Alice /price diamond"), "Alice:   Sell: $60.00");
        assertContains(said("Alice /sellhand"), "You're not holding anything.");
        assertContains(said("Alice /trade"), "Usage: /trade <player|accept|deny|toggle>");
        assertContains(said("Alice /ma"), "You don't have permission to do that.");
        assertContains(said("console ma stats"), "console: Total Players: 0");
        run("Alice /ah");
        assertContains(said("Alice look"), "looks at \"✦ Auction House ✦\"");
    }

    @Test
    void withoutAnEconomyItLogsTheVaultErrorAndDisablesItself() {
        // The false argument starts a server with no economy, in its own folder so the first
        // server's written files do not carry over.
        server.stop();
        server = new StandInServer(dir.resolve("other").toFile(), false, null);
        server.start();

        String log = String.join("\n", server.getOutput());
        assertContains(log, "[SEVERE] [FenneVia] Vault economy not found!");
        assertContains(log, "FenneVia disabled.");
        assertEquals(false, server.getPlugin().isEnabled());
        run("join Alice");
        assertEquals(List.of("Alice: Unknown command. Type \"/help\" for help."), run("Alice /shop"));
    }
}
