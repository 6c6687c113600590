package org.bukkit;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Minecraft server: its players (online and known), one world, plug-ins and
 * their commands, permission defaults, services, the tick scheduler, and the output where every
 * message and log line is printed. standin.StandInServer drives it.
 */
public class Server {
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World(this, "world");
    /** Everyone who has joined, online or not, by UUID. */
    protected final Map<UUID, Player> players = new LinkedHashMap<>();
    /** Plug-in commands by lower-case name and alias. */
    protected final Map<String, PluginCommand> commands = new HashMap<>();
    /** Permission node to its plugin.yml default: true, false, op or not op. */
    protected final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<String> output = new ArrayList<>();
    private final PrintStream echo;
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print("console: " + stripColor(message)); }
        @Override public boolean hasPermission(String node) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    protected Server(PrintStream echo) {
        this.echo = echo;
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public World getWorld() { return world; }
    public CommandSender getConsoleSender() { return console; }

    public Player getPlayer(UUID uuid) {
        Player player = players.get(uuid);
        return player != null && player.isOnline() ? player : null;
    }

    /** The online player with this name, ignoring case. */
    public Player getPlayer(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public List<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    /** Whether the player has joined before (the known players stay after a quit). */
    public boolean isKnown(UUID uuid) {
        return players.containsKey(uuid);
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player known = players.get(uuid);
        return known != null ? known : new Player(this, null, uuid);
    }

    /** A known player, or one who has never played, with the offline-mode UUID of the name. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player known = players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        return known != null ? known : new Player(this, name, offlineUuid(name));
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(size, title, InventoryType.CHEST);
    }

    public PluginCommand getPluginCommand(Plugin plugin, String name) {
        PluginCommand command = commands.get(name.toLowerCase());
        return command != null && command.getPlugin() == plugin ? command : null;
    }

    /** Defaults from plugin.yml; an undeclared node is held by ops only. */
    public boolean hasPermission(Player player, String node) {
        return switch (permissionDefaults.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !player.isOp();
            default -> player.isOp();
        };
    }

    /** Stand-in: prints a line of output and keeps it. */
    public void print(String line) {
        output.add(line);
        if (echo != null) echo.println(line);
    }

    /** Stand-in: every line printed so far. */
    public List<String> getOutput() { return output; }

    public void log(Level level, String message, Throwable thrown) {
        print("[" + level.getName() + "] " + message + (thrown != null ? ": " + thrown : ""));
        if (thrown != null && echo != null) thrown.printStackTrace(echo);
    }

    public static String stripColor(String text) {
        return text.replaceAll("§[0-9a-fk-orA-FK-OR]", "");
    }
}
