package com.fennevia.economy;

import com.fennevia.FenneVia;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Dynamic pricing engine that adjusts prices based on supply and demand.
 * <p>
 * Prices change when players buy or sell items, so the shop economy
 * responds to player behavior.
 * <p>
 * The system uses:
 * - <b>Demand pressure</b>: Buying increases price, selling decreases it
 * - <b>Supply modelling</b>: Cumulative server sales and purchases push the
 *   price toward a player-driven supply/demand equilibrium
 * - <b>Smoothing</b>: The dynamic multiplier moves gradually toward its target
 */
public class PriceEngine {

    private final FenneVia plugin;

    /**
     * Store dynamic price data for every priced item, keyed by material name.
     */
    private final Map<String, PriceData> prices = new ConcurrentHashMap<>();

    /** Persistent storage for saved price state. */
    private final File priceFile;

    public PriceEngine(FenneVia plugin) {
        this.plugin = plugin;
        this.priceFile = new File(plugin.getDataFolder(), "data/prices.yml");
    }

    // ===== Public API =====

    /**
     * Gets the current buy price (what players pay to purchase from the shop).
     */
    public double getBuyPrice(Material material) {
        PriceData data = prices.get(material.name());
        if (data == null) return -1;
        // A return of -1 means the item is untracked. Any tracked price is floored at 0.01, even
        // when the base price is 0 or negative.
        return Math.max(0.01, data.currentBuyPrice);
    }

    /**
     * Gets the current sell price (what players receive when selling to the shop).
     * Sell price is the buy price multiplied by the sell-ratio.
     */
    public double getSellPrice(Material material) {
        PriceData data = prices.get(material.name());
        if (data == null) return -1;

        // Any ratio of 0 or below, including the -1 default, falls back to the global
        // shop.sell-ratio.
        double sellRatio = data.sellRatio > 0 ? data.sellRatio :
                plugin.getConfig().getDouble("shop.sell-ratio", 0.5);
        return Math.max(0.01, data.currentBuyPrice * sellRatio);
    }

    /**
     * Gets the base price without multipliers.
     */
    public double getBasePrice(Material material) {
        PriceData data = prices.get(material.name());
        return data != null ? data.basePrice : -1;
    }

    /**
     * Gets the price change percentage since the last update.
     * Positive = price is rising, Negative = price is falling.
     */
    public double getPriceChange(Material material) {
        PriceData data = prices.get(material.name());
        if (data == null || data.previousBuyPrice <= 0) return 0;
        // This is a fraction, not a percent. Going from 10 to 11 returns 0.1.
        return (data.currentBuyPrice - data.previousBuyPrice) / data.previousBuyPrice;
    }

    /**
     * Checks if a material has a tracked price.
     */
    public boolean hasPrice(Material material) {
        return prices.containsKey(material.name());
    }

    /**
     * Records a purchase event (player bought the item → demand increases).
     *
     * @param material the material purchased
     * @param amount   how many items were purchased
     */
    public void recordBuy(Material material, int amount) {
        // Materials without a PriceData entry are ignored, so their activity is never counted.
        PriceData data = prices.get(material.name());
        if (data != null) {
            data.recentBuys += amount;
            data.totalSoldByServer += amount;
        }
    }

    /**
     * Records a sale event (player sold the item → supply increases).
     *
     * @param material the material sold
     * @param amount   how many items were sold
     */
    public void recordSell(Material material, int amount) {
        PriceData data = prices.get(material.name());
        if (data != null) {
            data.recentSells += amount;
            data.totalBoughtByServer += amount;
        }
    }

    /**
     * Sets an admin-controlled price multiplier (applied on top of the dynamic multiplier).
     */
    public void setAdminMultiplier(Material material, double multiplier) {
        PriceData data = prices.get(material.name());
        if (data != null) {
            data.adminMultiplier = multiplier;
            // The price is recomputed at once with the current dynamic multiplier.
            // previousBuyPrice is left untouched, so getPriceChange compares against the last
            // update.
            recalculatePrice(data);
        }
    }

    /**
     * Sets a new base price for an item.
     */
    public void setBasePrice(Material material, double price) {
        PriceData data = prices.get(material.name());
        if (data != null) {
            data.basePrice = price;
            recalculatePrice(data);
        } else {
            // Add a new tracked item
            PriceData newData = new PriceData(material.name(), price);
            // A new entry starts at the base price with multipliers of 1.0. loadPrices rebuilds
            // the map from shop.yml only, so an item added here is dropped on the next load.
            prices.put(material.name(), newData);
        }
    }

    /**
     * Gets the current admin multiplier for a material.
     */
    public double getAdminMultiplier(Material material) {
        PriceData data = prices.get(material.name());
        return data != null ? data.adminMultiplier : 1.0;
    }

    // ===== Price update tick =====

    /**
     * Runs the price correction algorithm.
     * This is where supply/demand equilibrium is maintained.
     */
    public void updatePrices() {
        boolean enabled = plugin.getConfig().getBoolean("pricing.enabled", true);
        // When pricing is disabled, prices stay frozen and the recent counters do not decay
        // either.
        if (!enabled) return;

        double demandSensitivity = plugin.getConfig().getDouble("pricing.demand-sensitivity", 0.3);
        double supplySensitivity = plugin.getConfig().getDouble("pricing.supply-sensitivity", 0.2);
        double minMult = plugin.getConfig().getDouble("pricing.min-multiplier", 0.25);
        double maxMult = plugin.getConfig().getDouble("pricing.max-multiplier", 4.0);
        double decayRate = plugin.getConfig().getDouble("pricing.decay-rate", 0.05);

        for (PriceData data : prices.values()) {
            // The price is captured before recalculating, so getPriceChange reports the change
            // made by this one update.
            data.previousBuyPrice = data.currentBuyPrice;
            recalculateDynamic(data, demandSensitivity, supplySensitivity, minMult, maxMult, decayRate);
        }
    }

    /**
     * Core price algorithm with supply/demand equilibrium logic.
     * <p>
     * Equilibrium principle:
     * When demand and supply pressures balance, the price moves back toward base price.
     * When buys outweigh sells, demand exceeds supply → price rises.
     * When sells outweigh buys, supply exceeds demand → price falls.
     * <p>
     * Rapid price changes are dampened by the decay rate — large spikes
     * gradually return to equilibrium over successive price updates.
     */
    private void recalculateDynamic(PriceData data, double demandSens, double supplySens,
                                     double minMult, double maxMult, double decayRate) {
        // Net demand pressure from recent player activity
        // More buys = higher prices, more sells = lower prices
        double demandPressure = 0;
        if (data.recentBuys > 0) {
            // Example: 10 recent buys at sensitivity 0.3 give ln(11) * 0.3 * 0.1 ≈ 0.072. log1p
            // makes each extra buy count for less, and it is 0 at zero activity.
            demandPressure = Math.log1p(data.recentBuys) * demandSens * 0.1;
        }

        double supplyPressure = 0;
        if (data.recentSells > 0) {
            supplyPressure = Math.log1p(data.recentSells) * supplySens * 0.1;
        }

        // Cumulative supply/demand from server history
        // If the server has bought more items from players than sold, supply is high → price low
        // If the server has sold more items to players than bought, demand is high → price high
        long netSupply = data.totalBoughtByServer - data.totalSoldByServer;
        // A player buy raises totalSoldByServer and a player sell raises totalBoughtByServer, so a
        // positive net means more items came into the shop than left it. Example: 100 net bought
        // at supply sensitivity 0.2 gives ln(101) * 0.2 * 0.02 ≈ 0.018 off the target.
        double netSupplyPressure = 0;
        // The sign is mirrored for negative net so the pressure stays symmetric, and the log is
        // only taken of a positive count.
        if (netSupply > 0) {
            // Server is buying more than selling → supply too high → price should go down
            netSupplyPressure = Math.log1p(netSupply) * supplySens * 0.02;
        } else if (netSupply < 0) {
            // Server is selling more than buying → demand too high → price should go up
            netSupplyPressure = -Math.log1p(-netSupply) * supplySens * 0.02;
        }

        // Combine pressures to get target dynamic multiplier
        double targetMult = 1.0 + demandPressure - supplyPressure - netSupplyPressure;

        // Smoothly transition toward the target multiplier (decay toward equilibrium)
        data.dynamicMultiplier += (targetMult - data.dynamicMultiplier) * decayRate;

        // Apply admin multiplier on top
        double totalMult = data.dynamicMultiplier * data.adminMultiplier;

        // Hard limits
        totalMult = Math.max(minMult, Math.min(maxMult, totalMult));

        // The clamp applies to the product of the dynamic and admin multipliers, so the admin
        // multiplier cannot push past the limits. Example: 1.2 * 5.0 = 6.0 is clamped to 4.0 with
        // the defaults.
        data.currentBuyPrice = data.basePrice * totalMult;
        applyPriceBounds(data);

        // Decay recent activity counters (they fade over time)
        data.recentBuys = (int) (data.recentBuys * 0.8);
        // Multiplying by 0.8 and casting truncates toward zero: 4 becomes 3, and 1 becomes 0. Old
        // activity therefore dies out completely instead of lingering as fractions.
        data.recentSells = (int) (data.recentSells * 0.8);
    }

    /**
     * Recalculates the price when the admin multiplier or base price changes.
     */
    private void recalculatePrice(PriceData data) {
        // The limits are re-read from config on every call, so limit changes apply on the next
        // recalculation.
        double minMult = plugin.getConfig().getDouble("pricing.min-multiplier", 0.25);
        double maxMult = plugin.getConfig().getDouble("pricing.max-multiplier", 4.0);

        double totalMult = data.dynamicMultiplier * data.adminMultiplier;
        totalMult = Math.max(minMult, Math.min(maxMult, totalMult));

        data.currentBuyPrice = data.basePrice * totalMult;
        applyPriceBounds(data);
    }

    /**
     * Holds the buy price within the item's own min-price and max-price from shop.yml, where set.
     */
    private void applyPriceBounds(PriceData data) {
        if (data.minPrice >= 0) data.currentBuyPrice = Math.max(data.minPrice, data.currentBuyPrice);
        if (data.maxPrice >= 0) data.currentBuyPrice = Math.min(data.maxPrice, data.currentBuyPrice);
    }

    // ===== Persistence =====

    /**
     * Loads saved price data and merges with config shop definitions.
     * - shop.yml defines WHICH items are purchasable and their BASE prices
     * - prices.yml stores DYNAMIC state (multipliers, recent activity)
     */
    public void loadPrices() {
        // If shop.yml is missing or has no categories, the map stays empty and every price lookup
        // returns -1.
        prices.clear();

        // First, load from shop.yml — this defines which items exist and their base prices
        File shopFile = new File(plugin.getDataFolder(), "shop.yml");
        if (!shopFile.exists()) {
            plugin.getLogger().warning("shop.yml not found!");
            return;
        }

        FileConfiguration shopCfg = YamlConfiguration.loadConfiguration(shopFile);
        ConfigurationSection categories = shopCfg.getConfigurationSection("categories");
        if (categories == null) return;

        for (String catKey : categories.getKeys(false)) {
            ConfigurationSection items = categories.getConfigurationSection(catKey + ".items");
            if (items == null) continue;

            for (String itemKey : items.getKeys(false)) {
                Material mat = Material.matchMaterial(itemKey);
                if (mat == null) {
                    plugin.getLogger().warning("Unknown material in shop.yml: " + itemKey);
                    continue;
                }

                double basePrice = items.getDouble(itemKey + ".base-price", 1.0);
                PriceData data = new PriceData(mat.name(), basePrice);
                data.sellRatio = items.getDouble(itemKey + ".sell-ratio", -1);
                data.adminMultiplier = items.getDouble(itemKey + ".admin-multiplier", 1.0);
                data.minPrice = items.getDouble(itemKey + ".min-price", -1);
                data.maxPrice = items.getDouble(itemKey + ".max-price", -1);
                // The starting price is not clamped to the min/max multiplier until the first
                // update or recalculation.
                data.currentBuyPrice = basePrice * data.adminMultiplier;
                data.previousBuyPrice = data.currentBuyPrice;

                prices.put(mat.name(), data);
            }
        }

        // Now load dynamic state from prices.yml and merge
        // This preserves supply/demand data across restarts
        if (priceFile.exists()) {
            FileConfiguration cfg = YamlConfiguration.loadConfiguration(priceFile);
            ConfigurationSection saved = cfg.getConfigurationSection("prices");
            if (saved != null) {
                for (String key : saved.getKeys(false)) {
                    PriceData data = prices.get(key);
                    // Saved state is merged only into items that shop.yml just defined, so
                    // shop.yml controls which items exist.
                    if (data == null) continue;  // Item no longer in shop.yml — skip

                    data.dynamicMultiplier = saved.getDouble(key + ".dynamic-multiplier", 1.0);
                    // A saved admin multiplier overrides the value from shop.yml.
                    data.adminMultiplier = saved.getDouble(key + ".admin-multiplier", data.adminMultiplier);
                    data.recentBuys = saved.getInt(key + ".recent-buys", 0);
                    data.recentSells = saved.getInt(key + ".recent-sells", 0);
                    data.totalSoldByServer = saved.getLong(key + ".total-sold", 0);
                    data.totalBoughtByServer = saved.getLong(key + ".total-bought", 0);
                    // The saved price is used as-is and is not rederived from a possibly changed
                    // base price until the next update.
                    data.currentBuyPrice = saved.getDouble(key + ".current-price", data.currentBuyPrice);
                    data.previousBuyPrice = saved.getDouble(key + ".previous-price", data.previousBuyPrice);
                }
            }
        }

        plugin.getLogger().info("Loaded " + prices.size() + " item prices.");
    }

    /**
     * Saves current price state to disk.
     */
    public void savePrices() {
        // The file is rebuilt from scratch, so entries no longer tracked disappear from it. Base
        // price and sell ratio are not written because they come from shop.yml.
        FileConfiguration cfg = new YamlConfiguration();
        for (var entry : prices.entrySet()) {
            PriceData data = entry.getValue();
            String path = "prices." + entry.getKey();
            cfg.set(path + ".dynamic-multiplier", data.dynamicMultiplier);
            cfg.set(path + ".admin-multiplier", data.adminMultiplier);
            cfg.set(path + ".recent-buys", data.recentBuys);
            cfg.set(path + ".recent-sells", data.recentSells);
            cfg.set(path + ".total-sold", data.totalSoldByServer);
            cfg.set(path + ".total-bought", data.totalBoughtByServer);
            cfg.set(path + ".current-price", data.currentBuyPrice);
            cfg.set(path + ".previous-price", data.previousBuyPrice);
        }

        try {
            cfg.save(priceFile);
        } catch (IOException e) {
            // A failed save is only logged, and the in-memory state is kept.
            plugin.getLogger().log(Level.WARNING, "Failed to save price data", e);
        }
    }

    /**
     * Resets all prices to their base values.
     */
    public void resetAllPrices() {
        for (PriceData data : prices.values()) {
            data.dynamicMultiplier = 1.0;
            // The admin multiplier resets to 1.0, not to the admin-multiplier value from shop.yml.
            data.adminMultiplier = 1.0;
            data.recentBuys = 0;
            data.recentSells = 0;
            data.totalSoldByServer = 0;
            data.totalBoughtByServer = 0;
            data.currentBuyPrice = data.basePrice;
            data.previousBuyPrice = data.basePrice;
        }
    }

    /**
     * Gets an unmodifiable view of all priced material names.
     */
    public Set<String> getPricedMaterials() {
        // This is a live read-only view, and it reflects later additions and reloads.
        return Collections.unmodifiableSet(prices.keySet());
    }

    /**
     * Gets a summary of price data for display purposes.
     */
    public Map<String, double[]> getPriceSnapshot() {
        // Iteration order follows the backing ConcurrentHashMap and is not sorted.
        Map<String, double[]> snapshot = new LinkedHashMap<>();
        for (var entry : prices.entrySet()) {
            PriceData d = entry.getValue();
            // Array order is base, buy, sell, dynamic multiplier, admin multiplier. Unlike
            // getSellPrice, the sell value here has no 0.01 floor.
            snapshot.put(entry.getKey(), new double[]{
                d.basePrice,
                d.currentBuyPrice,
                d.currentBuyPrice * (d.sellRatio > 0 ? d.sellRatio :
                    plugin.getConfig().getDouble("shop.sell-ratio", 0.5)),
                d.dynamicMultiplier,
                d.adminMultiplier
            });
        }
        return snapshot;
    }

    // ===== Inner data class =====

    /**
     * Tracks all pricing state for a single item.
     */
    private static class PriceData {

        /**
         * The fields are mutated from several methods without synchronization, and the map only
         * guards insertion and lookup.
         */
        String materialName;
        double basePrice;
        double currentBuyPrice;
        double previousBuyPrice;

        // Price multipliers
        double dynamicMultiplier = 1.0;   // Auto-adjusted by supply/demand
        double adminMultiplier = 1.0;     // Admin override

        // Sell ratio override (-1 = use global default)
        double sellRatio = -1;

        // Min/max price overrides (-1 = unset)
        double minPrice = -1;
        double maxPrice = -1;

        // Recent activity tracking (decays over time)
        int recentBuys = 0;
        int recentSells = 0;

        // Cumulative totals (for long-term supply/demand modeling)
        long totalSoldByServer = 0;
        long totalBoughtByServer = 0;

        PriceData(String materialName, double basePrice) {
            this.materialName = materialName;
            this.basePrice = basePrice;
            this.currentBuyPrice = basePrice;
            this.previousBuyPrice = basePrice;
        }
    }
}
