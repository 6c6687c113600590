/*
 * Entry point of the plugin: on enable it hooks the Vault economy, builds the shared managers,
 * loads their data, wires commands and listeners, and starts three repeating tasks. On disable it
 * cancels those tasks, closes open trades and GUIs, and saves everything. Each manager receives
 * this plugin instance and reaches the others through the getters at the end, so all managers are
 * constructed before any data is loaded. If no economy is found, enabling stops early and no
 * manager is created.
 */
package com.fennevia;

import com.fennevia.auction.AuctionManager;
import com.fennevia.command.AuctionCommand;
import com.fennevia.command.MarketAdminCommand;
import com.fennevia.command.PriceCommand;
import com.fennevia.command.SellHandCommand;
import com.fennevia.command.ShopCommand;
import com.fennevia.command.TradeCommand;
import com.fennevia.data.DataManager;
import com.fennevia.economy.PriceEngine;
import com.fennevia.gui.GuiManager;
import com.fennevia.listener.GuiListener;
import com.fennevia.listener.PlayerListener;
import com.fennevia.shop.ShopManager;
import com.fennevia.trade.TradeManager;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class FenneVia extends JavaPlugin {

    /**
     * Set at the start of onEnable; getInstance returns null before that.
     */
    private static FenneVia instance;
    private Economy economy;
    private DataManager dataManager;
    private PriceEngine priceEngine;
    private ShopManager shopManager;
    private AuctionManager auctionManager;
    private TradeManager tradeManager;
    private GuiManager guiManager;

    // Scheduled tasks
    private BukkitTask autoSaveTask;
    private BukkitTask priceUpdateTask;
    private BukkitTask auctionExpiryTask;

    @Override
    public void onEnable() {
        // Assigned first so that anything constructed below can already reach the plugin through
        // getInstance.
        instance = this;

        // Save default configs
        saveDefaultConfig();
        // With replace set to false, an existing shop.yml on disk is left untouched; only a
        // missing one is written out.
        saveResource("shop.yml", false);

        // Setup Vault economy
        if (!setupEconomy()) {
            getLogger().severe("Vault economy not found! Make sure Vault and an economy plugin (like EssentialsX) are installed.");
            // Returning here leaves every manager and task field null, which is why onDisable
            // checks each one before using it.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        getLogger().info("Hooked into Vault economy: " + economy.getName());

        // Initialize managers
        dataManager = new DataManager(this);
        priceEngine = new PriceEngine(this);
        shopManager = new ShopManager(this);
        auctionManager = new AuctionManager(this);
        tradeManager = new TradeManager(this);
        guiManager = new GuiManager(this);

        // Load data
        dataManager.loadAll();
        priceEngine.loadPrices();
        auctionManager.loadAuctions();

        // Register commands
        registerCommands();

        // Register listeners
        getServer().getPluginManager().registerEvents(new GuiListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);

        // Start scheduled tasks
        startTasks();

        getLogger().info("FenneVia enabled! Shop, Auction House & Trading ready.");
    }

    @Override
    public void onDisable() {
        // Cancel tasks
        if (autoSaveTask != null) autoSaveTask.cancel();
        if (priceUpdateTask != null) priceUpdateTask.cancel();
        if (auctionExpiryTask != null) auctionExpiryTask.cancel();

        // Close all trades
        if (tradeManager != null) tradeManager.closeAllTrades();

        // Close all GUIs
        if (guiManager != null) guiManager.closeAll();

        // Save all data
        if (dataManager != null) dataManager.saveAll();
        if (priceEngine != null) priceEngine.savePrices();
        if (auctionManager != null) auctionManager.saveAuctions();

        getLogger().info("FenneVia disabled. All data saved.");
    }

    /**
     * Fails in three cases: the Vault plugin is absent, no Economy service is registered, or the
     * registration yields no provider.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) return false;
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) return false;
        economy = rsp.getProvider();
        return economy != null;
    }

    private void registerCommands() {
        ShopCommand shopCmd = new ShopCommand(this);
        AuctionCommand auctionCmd = new AuctionCommand(this);
        TradeCommand tradeCmd = new TradeCommand(this);
        MarketAdminCommand adminCmd = new MarketAdminCommand(this);
        SellHandCommand sellHandCmd = new SellHandCommand(this);
        PriceCommand priceCmd = new PriceCommand(this);

        setExecutor("shop", shopCmd, shopCmd);
        setExecutor("ah", auctionCmd, auctionCmd);
        setExecutor("trade", tradeCmd, tradeCmd);
        setExecutor("marketadmin", adminCmd, adminCmd);
        setExecutor("sellhand", sellHandCmd, sellHandCmd);
        setExecutor("price", priceCmd, priceCmd);
    }

    /**
     * getCommand returns null for a name not declared in plugin.yml; that command is then skipped
     * with a warning instead of aborting startup.
     */
    private void setExecutor(String name, CommandExecutor exec, TabCompleter tab) {
        PluginCommand cmd = getCommand(name);
        if (cmd != null) {
            cmd.setExecutor(exec);
            cmd.setTabCompleter(tab);
        } else {
            getLogger().warning("Command '" + name + "' not found in plugin.yml!");
        }
    }

    private void startTasks() {
        // Auto-save task
        long autoSaveTicks = getConfig().getLong("general.auto-save-interval", 10) * 60L * 20L;
        // Asynchronous, so these three saves run off the main server thread and can overlap with
        // gameplay changes to the same data.
        autoSaveTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            dataManager.saveAll();
            priceEngine.savePrices();
            auctionManager.saveAuctions();
        }, autoSaveTicks, autoSaveTicks);

        // Price auto-update task
        if (getConfig().getBoolean("pricing.enabled", true)) {
            // The default 5 minutes becomes 5 * 60 * 20 = 6000 ticks.
            long priceUpdateTicks = getConfig().getLong("pricing.update-interval", 5) * 60L * 20L;
            priceUpdateTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
                priceEngine.updatePrices();
            }, priceUpdateTicks, priceUpdateTicks);
        }

        // Auction expiry check task (every minute)
        auctionExpiryTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            auctionManager.checkExpiredAuctions();
        }, 1200L, 1200L);
    }

    /**
     * Task intervals are read only in startTasks, so changed intervals take effect only after a
     * restart; the data manager is not reloaded here. Prices and auctions are saved first, so
     * reloading them keeps every listing and price movement made since the last save.
     */
    public void reloadPlugin() {
        priceEngine.savePrices();
        auctionManager.saveAuctions();
        reloadConfig();
        shopManager.reload();
        priceEngine.loadPrices();
        auctionManager.loadAuctions();
    }

    /**
     * These return null before onEnable has run. Apart from getInstance, they also return null
     * when enabling stopped at the economy check.
     */
    public static FenneVia getInstance() { return instance; }
    public Economy getEconomy() { return economy; }
    public DataManager getDataManager() { return dataManager; }
    public PriceEngine getPriceEngine() { return priceEngine; }
    public ShopManager getShopManager() { return shopManager; }
    public AuctionManager getAuctionManager() { return auctionManager; }
    public TradeManager getTradeManager() { return tradeManager; }
    public GuiManager getGuiManager() { return guiManager; }
}
