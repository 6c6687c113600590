package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Minecraft server with Vault and an economy plug-in. It loads the plug-in named by
 * plugin.yml from the class path, enables it with its folder under the server directory, and runs
 * lines typed by a person or a test (see README.md): players joining, typing commands, chatting
 * and clicking, and time passing. One tick runs after each line, and more while tasks are queued
 * for the next tick, so a chat answer's follow-up work is done before the next line. The server's
 * clock moves 50 ms a tick. A command or chat line first closes the open inventory and lets a tick
 * pass, as the client does. Known players, ops, inventories, balances and the clock are kept in
 * standin.yml.
 */
public class StandInServer extends Server {
    private static StandInServer current;

    private final File dir;
    private final MemoryEconomy economy;
    private final File stateFile;
    private final YamlConfiguration state;
    private final long clockStart;
    private final List<Throwable> errors = new ArrayList<>();
    private JavaPlugin plugin;
    private boolean running;

    /** Without an economy, Vault is there but serves none. */
    public StandInServer(File dir, boolean withEconomy, PrintStream echo) {
        super(echo);
        current = this;
        this.dir = dir;
        this.economy = withEconomy ? new MemoryEconomy() : null;
        getPluginManager().addPlugin(() -> "Vault");
        if (economy != null) getServicesManager().register(Economy.class, economy);
        stateFile = new File(dir, "standin.yml");
        state = YamlConfiguration.loadConfiguration(stateFile);
        clockStart = Math.max(System.currentTimeMillis(), state.getLong("clock", 0));
        ConfigurationSection known = state.getConfigurationSection("players");
        if (known != null) {
            for (String name : known.getKeys(false)) {
                Player player = new Player(this, name, offlineUuid(name));
                player.setOp(known.getBoolean(name + ".op", false));
                for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
                    player.getInventory().setItem(slot, known.getItemStack(name + ".inventory." + slot));
                }
                players.put(player.getUniqueId(), player);
            }
        }
        ConfigurationSection balances = state.getConfigurationSection("balances");
        if (balances != null && economy != null) {
            balances.getKeys(false).forEach(id -> economy.getBalances().put(UUID.fromString(id), balances.getDouble(id)));
        }
    }

    /** The server clock the plug-in's System.currentTimeMillis() calls are pointed at. */
    public static long currentTimeMillis() {
        return current.clockStart + current.getScheduler().getCurrentTick() * 50;
    }

    public MemoryEconomy getEconomy() { return economy; }
    public JavaPlugin getPlugin() { return plugin; }
    /** Exceptions thrown while running lines. */
    public List<Throwable> getErrors() { return errors; }

    /** Loads the main class of plugin.yml, registers its commands and permissions, enables it. */
    @SuppressWarnings("unchecked")
    public void start() {
        guard("start", () -> {
            Map<String, Object> description;
            // Unlike Bukkit, which reads plugin.yml from each jar in the plugins folder, only the
            // one plugin.yml on the class path is read, and the main class is loaded from there
            // too.
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
                description = new Yaml().load(in);
            }
            String name = (String) description.get("name");
            String main = (String) description.get("main");
            plugin = (JavaPlugin) new PluginClassLoader(getClass().getClassLoader(), main)
                    .loadClass(main).getDeclaredConstructor().newInstance();
            plugin.init(this, name, new File(dir, "plugins/" + name));
            getPluginManager().addPlugin(plugin);
            ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((command, props) -> {
                Object aliases = props == null ? null : props.get("aliases");
                List<String> names = aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                        : aliases != null ? List.of(aliases.toString()) : List.of();
                PluginCommand registered = new PluginCommand(command, props == null ? null : (String) props.get("usage"), plugin);
                commands.put(command.toLowerCase(), registered);
                names.forEach(alias -> commands.put(alias.toLowerCase(), registered));
            });
            ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((node, props) ->
                    permissionDefaults.put(node, String.valueOf(props == null ? "op" : props.getOrDefault("default", "op"))));
            running = true;
            plugin.setEnabled(true);
        });
    }

    /** Disables the plug-in and keeps the server state in standin.yml. */
    public void stop() {
        guard("stop", () -> {
            running = false;
            if (plugin != null) getPluginManager().disablePlugin(plugin);
            state.set("clock", currentTimeMillis());
            for (Player player : players.values()) {
                String path = "players." + player.getName();
                state.set(path + ".op", player.isOp());
                state.set(path + ".inventory", null);
                ItemStack[] items = player.getInventory().getStorageContents();
                for (int slot = 0; slot < items.length; slot++) {
                    if (items[slot] != null) state.set(path + ".inventory." + slot, items[slot]);
                }
            }
            if (economy != null) economy.getBalances().forEach((id, balance) -> state.set("balances." + id, balance));
            state.save(stateFile);
        });
    }

    public Player join(String name) {
        Player player = (Player) getOfflinePlayer(name);
        players.put(player.getUniqueId(), player);
        player.setOnline(true);
        print(player.getName() + " joined the game");
        return player;
    }

    public void quit(Player player) {
        getPluginManager().callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        player.setOnline(false);
        print(player.getName() + " left the game");
    }

    /** Runs a line and returns what it printed. */
    public List<String> run(String line) {
        int before = getOutput().size();
        guard(line, () -> {
            execute(line);
            getScheduler().tick();
            // A real server ticks on its own twenty times a second; here ticks run only after a
            // line, with at most 20 extra ticks while some task is due on the next tick.
            for (int i = 0; i < 20 && getScheduler().hasTaskDueBy(getScheduler().getCurrentTick() + 1); i++) {
                getScheduler().tick();
            }
        });
        return new ArrayList<>(getOutput().subList(before, getOutput().size()));
    }

    private interface Step {
        void run() throws Exception;
    }

    private void guard(String what, Step step) {
        try {
            step.run();
        } catch (Exception | Error e) {
            errors.add(e);
            log(Level.SEVERE, "Error while running '" + what + "'", e);
        }
    }

    private void execute(String line) {
        String[] words = line.trim().split(" +", 3);
        if (words[0].isEmpty() || words[0].startsWith("#")) return;
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "quit" -> quit(online(words[1]));
            case "op" -> {
                OfflinePlayer player = getOfflinePlayer(words[1]);
                // Bukkit can op a name that has never joined; here such a line throws instead.
                if (!player.hasPlayedBefore()) throw new IllegalArgumentException(words[1] + " has never joined");
                ((Player) player).setOp(true);
            }
            case "console" -> dispatch(getConsoleSender(), line.trim().substring(8).trim().replaceFirst("^/", ""));
            case "wait" -> {
                // Unlike a real server, which waits in real time, the ticks for the given seconds
                // all run at once, and only the server clock moves forward, 50 ms per tick.
                for (long i = 0; i < Math.round(Double.parseDouble(words[1]) * 20); i++) getScheduler().tick();
            }
            case "stop" -> stop();
            default -> playerLine(online(words[0]), words[1], line.replaceFirst("^\\s*\\S+\\s+\\S+\\s?", ""));
        }
    }

    private Player online(String name) {
        Player player = getPlayer(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return player;
    }

    private void playerLine(Player player, String verb, String rest) {
        String[] args = rest.trim().split(" +");
        if ((verb.startsWith("/") || verb.equals("chat")) && player.getOpenInventory().getType() != InventoryType.CRAFTING) {
            player.closeInventory(); // the client closes what is open before the player can type
            getScheduler().tick();
        }
        if (verb.startsWith("/")) {
            dispatch(player, (verb.substring(1) + " " + rest).trim());
            return;
        }
        switch (verb) {
            case "chat" -> {
                // Bukkit usually fires AsyncPlayerChatEvent off the main thread; here it runs on
                // the thread that handles the line.
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, rest.trim());
                getPluginManager().callEvent(event);
                // A real server sends the event's format and possibly changed message to the
                // event's recipients; here the original text goes to every online player in a
                // fixed form.
                if (!event.isCancelled()) getOnlinePlayers().forEach(p -> p.sendMessage("<" + player.getName() + "> " + rest.trim()));
            }
            case "click" -> click(player, Integer.parseInt(args[0]), args.length > 1 ? args[1] : "left");
            case "hold" -> player.getInventory().setHeldItemSlot(Integer.parseInt(args[0]));
            case "tp" -> player.teleport(new Location(getWorld(), Double.parseDouble(args[0]),
                    Double.parseDouble(args[1]), Double.parseDouble(args[2])));
            case "look" -> look(player);
            case "inv" -> inv(player);
            case "tab" -> {
                String[] parts = rest.replaceFirst("^\\s*/", "").split(" ", -1);
                PluginCommand command = commands.get(parts[0].toLowerCase());
                List<String> options = command == null || parts.length < 2 ? List.of()
                        : command.tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                print(player.getName() + " tab: " + String.join(", ", options));
            }
            default -> throw new IllegalArgumentException("Unknown line verb: " + verb);
        }
    }

    /** Runs a command typed without its slash. */
    public void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        // On Bukkit, a known command whose executor returns false shows its usage rather than the
        // unknown-command text; here any false result from execute also prints the unknown-command
        // text.
        if (command == null || !command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length))) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    /** Left, right, shift-left or shift-right on a raw slot of the open view. */
    public void click(Player player, int rawSlot, String type) {
        InventoryView view = player.getOpenInventory();
        int size = view.getTopInventory().getSize() + view.getBottomInventory().getSize();
        if (rawSlot < 0 || rawSlot >= size) throw new IllegalArgumentException("Raw slot must be 0 to " + (size - 1));
        // Only the event is fired; unlike a real server, nothing moves items afterwards when the
        // event is left uncancelled.
        getPluginManager().callEvent(new InventoryClickEvent(player, view, rawSlot, type.endsWith("right"), type.startsWith("shift")));
    }

    private void look(Player player) {
        InventoryView view = player.getOpenInventory();
        if (view.getType() == InventoryType.CRAFTING) {
            print(player.getName() + " has no inventory open");
            return;
        }
        print(player.getName() + " looks at \"" + stripColor(view.getTopInventory().getTitle()) + "\":");
        describe(view.getTopInventory());
    }

    private void inv(Player player) {
        int top = player.getOpenInventory().getTopInventory().getSize();
        String balance = economy == null ? "none" : String.format("%.2f", economy.getBalance(player));
        print(player.getName() + "'s inventory (raw slot = " + top + " + slot), holding slot "
                + player.getInventory().getHeldItemSlot() + ", balance " + balance + ":");
        describe(player.getInventory());
    }

    /** Non-empty slots with name and lore; panes with a blank name are left out. */
    private void describe(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            if (meta.getDisplayName() != null && stripColor(meta.getDisplayName()).isBlank()) continue;
            StringBuilder text = new StringBuilder("  " + slot + ": " + item.getAmount() + "x " + item.getType());
            if (meta.hasDisplayName()) text.append(" \"").append(stripColor(meta.getDisplayName())).append('"');
            if (meta.hasLore()) meta.getLore().forEach(l -> text.append(" | ").append(stripColor(l)));
            print(text.toString());
        }
    }

    /** Options: --no-economy, --dir DIRECTORY (default: server). */
    public static void main(String[] args) throws IOException {
        boolean withEconomy = true;
        File dir = new File("server");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--no-economy")) withEconomy = false;
            else if (args[i].equals("--dir")) dir = new File(args[++i]);
        }
        StandInServer server = new StandInServer(dir, withEconomy, System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            if (System.console() == null) System.out.println("> " + line);
            server.run(line);
        }
        if (server.running) server.stop();
    }
}
