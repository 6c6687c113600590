/*
 * Loads shop categories and a material blacklist from shop.yml in the plugin data folder, then
 * runs buy and sell deals against the Vault economy and the player's inventory. Unit prices come
 * from PriceEngine. Each completed deal reports its amount back to the engine, logs a transaction
 * and updates the player's profile through DataManager. Buying checks the balance and trims the
 * amount to free inventory space before withdrawing money. Selling removes items first and
 * restores a snapshot if the deposit is refused. Outcomes come back as records, with a message key
 * on failure.
 */
package com.fennevia.shop;

import com.fennevia.FenneVia;
import com.fennevia.data.DataManager;
import com.fennevia.economy.PriceEngine;
import com.fennevia.util.ItemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ShopManager {
    private final FenneVia plugin;
    private final List<ShopCategory> categories = new ArrayList<>();
    /**
     * Filters category items at load time and blocks buy and sell. Runtime changes affect buy,
     * sell and isBlacklisted, but not categories that are already loaded.
     */
    private final Set<Material> blacklistedItems = new HashSet<>();

    public ShopManager(FenneVia plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Both collections are cleared before reading, so anything removed from the file disappears,
     * and blacklist entries added at runtime are lost. If shop.yml is missing, the shop ends up
     * with no categories and no blacklist.
     */
    public void reload() {
        categories.clear();
        blacklistedItems.clear();
        loadShopConfig();
    }

    private void loadShopConfig() {
        File shopFile = new File(plugin.getDataFolder(), "shop.yml");
        if (!shopFile.exists()) return;

        FileConfiguration cfg = YamlConfiguration.loadConfiguration(shopFile);

        // Load blacklist
        List<String> blacklist = cfg.getStringList("blacklisted-items");
        // The blacklist is read before the categories because category items are filtered against
        // it. Names that matchMaterial cannot resolve are skipped silently.
        for (String name : blacklist) {
            Material mat = Material.matchMaterial(name);
            if (mat != null) blacklistedItems.add(mat);
        }

        // Load categories
        ConfigurationSection catSection = cfg.getConfigurationSection("categories");
        if (catSection == null) return;

        for (String catKey : catSection.getKeys(false)) {
            ConfigurationSection cat = catSection.getConfigurationSection(catKey);
            if (cat == null) continue;

            String displayName = cat.getString("display-name", catKey);
            // An unknown icon name falls back to CHEST, and a missing slot falls back to 0.
            Material icon = Material.matchMaterial(cat.getString("icon", "CHEST"));
            if (icon == null) icon = Material.CHEST;
            int slot = cat.getInt("slot", 0);

            List<Material> items = new ArrayList<>();
            ConfigurationSection itemsSection = cat.getConfigurationSection("items");
            if (itemsSection != null) {
                // Only the keys of the items section are used here. A material listed in two
                // categories appears in both, so searchItems and getAllShopMaterialNames return it
                // twice.
                for (String itemKey : itemsSection.getKeys(false)) {
                    Material mat = Material.matchMaterial(itemKey);
                    if (mat != null && !blacklistedItems.contains(mat)) {
                        items.add(mat);
                    }
                }
            }

            categories.add(new ShopCategory(catKey, displayName, icon, slot, items));
        }

        plugin.getLogger().info("Loaded " + categories.size() + " shop categories with " +
                categories.stream().mapToInt(c -> c.getItems().size()).sum() + " items.");
    }

    // ============== BUY ==============

    public BuyResult buyItem(Player player, Material material, int amount) {
        // Order of checks: shop enabled, item allowed, price known, amount capped, money, then
        // inventory space. Money is withdrawn only after all of these pass.
        if (!plugin.getConfig().getBoolean("shop.enabled", true)) {
            return new BuyResult(false, "shop-disabled", 0, 0);
        }
        if (blacklistedItems.contains(material)) {
            return new BuyResult(false, "invalid-item", 0, 0);
        }

        PriceEngine priceEngine = plugin.getPriceEngine();
        double pricePerItem = priceEngine.getBuyPrice(material);
        // A negative buy price from PriceEngine marks an item that is not for sale.
        if (pricePerItem < 0) {
            return new BuyResult(false, "invalid-item", 0, 0);
        }

        int maxBuy = plugin.getConfig().getInt("shop.max-buy-amount", 2304);
        amount = Math.min(amount, maxBuy);

        // Example: a price of 2.0 for 64 items with a buy-tax of 0.1 gives subtotal 128, tax 12.8
        // and total 140.8. Players with fennevia.tax.exempt pay no tax.
        double subtotal = pricePerItem * amount;
        double taxRate = player.hasPermission("fennevia.tax.exempt") ? 0.0
                : plugin.getConfig().getDouble("shop.buy-tax", 0.0);
        double tax = subtotal * taxRate;
        double total = subtotal + tax;

        // Check player money
        Economy econ = plugin.getEconomy();
        double balance = econ.getBalance(player);
        if (balance < total) {
            // On this failure, the fourth value carries the player's balance, not a tax amount.
            return new BuyResult(false, "not-enough-money", total, balance);
        }

        // Check player inventory space
        int freeSpace = 0;
        // Only storage slots count. An empty slot counts as a full stack, and a partial stack of
        // the same material counts its remainder. For example, with a stack size of 64, one empty
        // slot plus a stack of 40 gives 64 + 24 = 88.
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item == null || item.getType().isAir()) {
                freeSpace += material.getMaxStackSize();
            } else if (item.getType() == material && item.getAmount() < material.getMaxStackSize()) {
                freeSpace += material.getMaxStackSize() - item.getAmount();
            }
        }
        // A purchase that does not fit is trimmed to the free space and priced again. The smaller
        // total is always covered by the balance already checked. With no space at all, the result
        // reports the untrimmed total.
        if (freeSpace < amount) {
            if (freeSpace <= 0) {
                return new BuyResult(false, "inventory-full", total, 0);
            }
            amount = freeSpace;
            subtotal = pricePerItem * amount;
            tax = subtotal * taxRate;
            total = subtotal + tax;
        }

        // Execute purchase
        EconomyResponse resp = econ.withdrawPlayer(player, total);
        if (!resp.transactionSuccess()) {
            return new BuyResult(false, "not-enough-money", total, balance);
        }

        // Give items
        ItemStack toGive = new ItemStack(material, amount);
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(toGive);
        // Drop overflow on ground (safety)
        int actualGiven = amount;
        // addItem returns stacks it could not place. These are dropped at the player's feet, and
        // actualGiven subtracts them, so the price record and the log use the inserted count while
        // total still covers the full amount.
        for (ItemStack leftover : overflow.values()) {
            actualGiven -= leftover.getAmount();
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }

        // Record dynamic price change
        priceEngine.recordBuy(material, actualGiven);

        // Log transaction
        DataManager dm = plugin.getDataManager();
        dm.logTransaction(new DataManager.TransactionEntry(
                player.getUniqueId(), material.name(), actualGiven, total,
                DataManager.TransactionEntry.Type.SHOP_BUY));
        dm.getProfile(player.getUniqueId()).addTotalBought(total);
        dm.getProfile(player.getUniqueId()).incrementTransactions();

        return new BuyResult(true, null, total, tax);
    }

    // ============== SELL ==============

    public SellResult sellItem(Player player, Material material, int amount) {
        // Sell flow: price, or a fallback for unlisted items, then the amount is capped by what
        // the player holds and by max-sell-amount. Items are removed before the deposit, and the
        // inventory is restored if the deposit fails.
        if (!plugin.getConfig().getBoolean("shop.enabled", true)) {
            return new SellResult(false, "shop-disabled", 0, 0, 0);
        }
        if (blacklistedItems.contains(material)) {
            return new SellResult(false, "invalid-item", 0, 0, 0);
        }

        PriceEngine priceEngine = plugin.getPriceEngine();
        double sellPrice = priceEngine.getSellPrice(material);

        if (sellPrice < 0) {
            // Item not in shop — allow limited sell if configured
            if (!plugin.getConfig().getBoolean("shop.allow-unlisted-sell", true)) {
                return new SellResult(false, "invalid-item", 0, 0, 0);
            }
            double unlistedRatio = plugin.getConfig().getDouble("shop.unlisted-sell-ratio", 0.25);
            // Use a base estimate when not in shop
            sellPrice = 0.5 * unlistedRatio;
        }

        // Check player has enough items
        int has = ItemUtil.countInInventory(player.getInventory(), material);
        if (has <= 0) {
            return new SellResult(false, "not-enough-items", 0, 0, 0);
        }
        amount = Math.min(amount, has);

        int maxSell = plugin.getConfig().getInt("shop.max-sell-amount", 2304);
        amount = Math.min(amount, maxSell);

        // Tax is taken out of the payout. For example, 100 items at 1.0 with the default sell-tax
        // of 0.05 gives subtotal 100, tax 5 and 95 paid.
        double subtotal = sellPrice * amount;
        double taxRate = player.hasPermission("fennevia.tax.exempt") ? 0.0
                : plugin.getConfig().getDouble("shop.sell-tax", 0.05);
        double tax = subtotal * taxRate;
        double total = subtotal - tax;

        // Remove items, keeping a copy of the storage slots to put back if the payment is refused
        ItemStack[] before = Arrays.stream(player.getInventory().getStorageContents())
                .map(stack -> stack == null ? null : stack.clone()).toArray(ItemStack[]::new);
        // The return value is the number actually removed, which can be less than requested, and
        // the shortfall is handled below.
        int removed = ItemUtil.removeFromInventory(
                player.getInventory(), material, amount);
        if (removed <= 0) {
            return new SellResult(false, "not-enough-items", 0, 0, 0);
        }

        // Adjust total if fewer removed
        if (removed < amount) {
            // Example: 64 requested but 60 removed at 1.0 with 0.05 tax gives 60 − 3 = 57.
            subtotal = sellPrice * removed;
            tax = subtotal * taxRate;
            total = subtotal - tax;
        }

        // Give money; if the economy refuses it, the items go back and nothing is recorded
        if (!plugin.getEconomy().depositPlayer(player, total).transactionSuccess()) {
            // Writes every cloned storage slot back, not just the slots of this material.
            player.getInventory().setStorageContents(before);
            return new SellResult(false, "transaction-failed", 0, 0, 0);
        }

        // Record dynamic price change
        priceEngine.recordSell(material, removed);

        // Log transaction
        DataManager dm = plugin.getDataManager();
        dm.logTransaction(new DataManager.TransactionEntry(
                player.getUniqueId(), material.name(), removed, total,
                DataManager.TransactionEntry.Type.SHOP_SELL));
        dm.getProfile(player.getUniqueId()).addTotalSold(total);
        dm.getProfile(player.getUniqueId()).incrementTransactions();

        return new SellResult(true, null, total, tax, removed);
    }

    /**
     * Asks to sell everything held, but sellItem still caps the amount at max-sell-amount.
     */
    public SellResult sellAll(Player player, Material material) {
        int has = ItemUtil.countInInventory(player.getInventory(), material);
        if (has <= 0) {
            return new SellResult(false, "not-enough-items", 0, 0, 0);
        }
        return sellItem(player, material, has);
    }

    // ============== SEARCH ==============

    public List<Material> searchItems(String query) {
        // Case-insensitive substring match on either the enum name or the formatted name, so "oak"
        // matches OAK_LOG. An empty query matches every listed item.
        query = query.toLowerCase();
        List<Material> results = new ArrayList<>();
        for (ShopCategory category : categories) {
            for (Material mat : category.getItems()) {
                if (mat.name().toLowerCase().contains(query)
                        || ItemUtil.formatMaterialName(mat).toLowerCase().contains(query)) {
                    results.add(mat);
                }
            }
        }
        return results;
    }

    // ============== BLACKLIST ==============

    public boolean isBlacklisted(Material material) {
        return blacklistedItems.contains(material);
    }

    /**
     * Does not remove the material from categories already loaded, and reload discards the change.
     */
    public void addBlacklist(Material material) {
        blacklistedItems.add(material);
    }

    public void removeBlacklist(Material material) {
        blacklistedItems.remove(material);
    }

    // ============== GETTERS ==============

    public List<ShopCategory> getCategories() {
        // The list itself is read-only, but each category's getItems returns its own mutable list.
        return Collections.unmodifiableList(categories);
    }

    public List<String> getAllShopMaterialNames() {
        // Lower-cased enum names in category order, with duplicates kept.
        return categories.stream()
                .flatMap(c -> c.getItems().stream())
                .map(m -> m.name().toLowerCase())
                .collect(Collectors.toList());
    }

    // ============== INNER CLASSES ==============

    public static class ShopCategory {
        private final String id;
        private final String displayName;
        private final Material icon;
        private final int slot;
        private final List<Material> items;

        /**
         * Keeps the given item list as its own, without copying it.
         */
        public ShopCategory(String id, String displayName, Material icon, int slot, List<Material> items) {
            this.id = id;
            this.displayName = displayName;
            this.icon = icon;
            this.slot = slot;
            this.items = items;
        }

        public String getId() { return id; }
        public String getDisplayName() { return displayName; }
        public Material getIcon() { return icon; }
        public int getSlot() { return slot; }
        public List<Material> getItems() { return items; }
    }

    /**
     * errorKey is null on success, and on failure it holds a message key such as
     * "not-enough-money".
     */
    public record BuyResult(boolean success, String errorKey, double total, double tax) {}
    public record SellResult(boolean success, String errorKey, double total, double tax, int amountSold) {}
}
