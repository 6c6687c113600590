package com.fennevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

class StartupTest extends ServerTest {

    @Test
    void enableWritesTheDefaultFilesHooksTheEconomyAndEveryCommandAnswers() {
        String log = String.join("\n", server.getOutput());
        assertTrue(log.contains("Hooked into Vault economy: MemoryEconomy"), log);
        assertTrue(log.contains("Loaded 4 shop categories with 60 items."), log);
        assertTrue(log.contains("Loaded 60 item prices."), log);
        assertTrue(log.contains("FenneVia enabled!"), log);
        assertTrue(pluginFile("config.yml").isFile() && pluginFile("shop.yml").isFile());

        run("join Alice");
        assertTrue(said("Alice /shop price diamond").contains("Alice:   Buy: $100.00"));
        assertTrue(said("Alice /price diamond").contains("Alice:   Sell: $60.00"));
        assertTrue(said("Alice /sellhand").contains("You're not holding anything."));
        assertTrue(said("Alice /trade").contains("Usage: /trade <player|accept|deny|toggle>"));
        assertTrue(said("Alice /ma").contains("You don't have permission to do that."));
        assertTrue(said("console ma stats").contains("console: Total Players: 0"));
        run("Alice /ah");
        assertTrue(said("Alice look").contains("looks at \"✦ Auction House ✦\""));
    }

    @Test
    void withoutAnEconomyItLogsTheVaultErrorAndDisablesItself() {
        server.stop();
        server = new StandInServer(dir.resolve("other").toFile(), false, null);
        server.start();

        String log = String.join("\n", server.getOutput());
        assertTrue(log.contains("[SEVERE] [FenneVia] Vault economy not found!"), log);
        assertTrue(log.contains("FenneVia disabled."), log);
        assertEquals(false, server.getPlugin().isEnabled());
        run("join Alice");
        assertEquals(List.of("Alice: Unknown command. Type \"/help\" for help."), run("Alice /shop"));
    }
}
