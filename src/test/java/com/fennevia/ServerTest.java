package com.fennevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the plug-in in the stand-in server for each test and drives it with the server's lines.
 */
abstract class ServerTest {
    @TempDir
    Path dir;
    StandInServer server;

    @BeforeEach
    void startServer() {
        server = new StandInServer(dir.toFile(), true, null);
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop();
        assertEquals(List.of(), server.getErrors());
    }

    /** Runs the lines and returns everything they printed, one line per entry. */
    List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        Arrays.stream(lines).forEach(line -> out.addAll(server.run(line)));
        return out;
    }

    /** Runs the lines and returns what they printed as one text. */
    String said(String... lines) {
        return String.join("\n", run(lines));
    }

    static void assertContains(String text, String... parts) {
        for (String part : parts) assertTrue(text.contains(part), () -> "missing \"" + part + "\" in:\n" + text);
    }

    void restart() {
        server.stop();
        server = new StandInServer(dir.toFile(), true, null);
        server.start();
    }

    Player player(String name) {
        return (Player) server.getOfflinePlayer(name);
    }

    double balance(String name) {
        return server.getEconomy().getBalance(player(name));
    }

    int count(String name, Material material) {
        return Arrays.stream(player(name).getInventory().getStorageContents())
                .filter(i -> i != null && i.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }

    File pluginFile(String path) {
        return new File(dir.toFile(), "plugins/FenneVia/" + path);
    }

    /** Replaces text in a file of the plug-in folder (config.yml, shop.yml). */
    void edit(String path, String from, String to) throws IOException {
        Path file = pluginFile(path).toPath();
        String text = Files.readString(file);
        assertEquals(true, text.contains(from), from + " in " + path);
        Files.writeString(file, text.replace(from, to));
    }
}
