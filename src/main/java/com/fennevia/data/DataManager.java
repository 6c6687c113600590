/*
 * Stores player market profiles and a transaction log in memory and mirrors them to YAML under the
 * plugin's data/players and data/logs folders. The constructor creates those folders. loadAll
 * fills both stores from disk and saveAll writes them back whole, and each skips or logs broken
 * input and carries on. Profiles sit in a concurrent map keyed by UUID. The log is a synchronized
 * list that gains entries only at its end and is trimmed from its start, so the recent-activity
 * queries scan from the newest entry back and stop at the first one older than their cutoff.
 * getEconomyStats sums over the whole log.
 */
package com.fennevia.data;

import com.fennevia.FenneVia;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Handles persistent data storage for player profiles,
 * transaction logs, and market analytics.
 */
public class DataManager {

    private final FenneVia plugin;
    private final File dataFolder;
    private final File playersFolder;
    private final File logsFolder;

    // Cached player data
    private final Map<UUID, PlayerProfile> playerProfiles = new ConcurrentHashMap<>();

    // Transaction log
    private final List<TransactionEntry> transactionLog = Collections.synchronizedList(new ArrayList<>());

    public DataManager(FenneVia plugin) {
        this.plugin = plugin;
        this.dataFolder = new File(plugin.getDataFolder(), "data");
        this.playersFolder = new File(dataFolder, "players");
        this.logsFolder = new File(dataFolder, "logs");

        dataFolder.mkdirs();
        playersFolder.mkdirs();
        logsFolder.mkdirs();
    }

    /**
     * Load all data from disk.
     */
    public void loadAll() {
        loadPlayerProfiles();
        loadTransactionLog();
        plugin.getLogger().info("Loaded " + playerProfiles.size() + " player profiles.");
    }

    /**
     * Save all data to disk.
     */
    public void saveAll() {
        savePlayerProfiles();
        saveTransactionLog();
    }

    // ========== Player Profiles ==========

    public PlayerProfile getProfile(UUID uuid) {
        // computeIfAbsent means a profile is never null: an unknown UUID gets a default profile
        // with trading on and zero totals, which later saves write to disk; if loadAll runs
        // afterwards, a loaded file replaces it through put.
        return playerProfiles.computeIfAbsent(uuid, k -> new PlayerProfile(uuid));
    }

    private void loadPlayerProfiles() {
        // listFiles returns null when the folder can't be read, and the method then loads nothing.
        File[] files = playersFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) return;

        for (File file : files) {
            try {
                FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
                // The file name must be a UUID plus ".yml"; any other name throws, and the catch
                // below logs it and goes on to the next file.
                UUID uuid = UUID.fromString(file.getName().replace(".yml", ""));
                PlayerProfile profile = new PlayerProfile(uuid);
                // Missing keys fall back to the same defaults as the PlayerProfile fields, so a
                // partial file loads like a new profile with the present values filled in.
                profile.setTradeEnabled(cfg.getBoolean("trade-enabled", true));
                profile.setTotalBought(cfg.getDouble("total-bought", 0));
                profile.setTotalSold(cfg.getDouble("total-sold", 0));
                profile.setTotalAuctionEarnings(cfg.getDouble("total-auction-earnings", 0));
                profile.setTotalTradeVolume(cfg.getDouble("total-trade-volume", 0));
                profile.setTransactionCount(cfg.getInt("transaction-count", 0));
                playerProfiles.put(uuid, profile);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to load player profile: " + file.getName(), e);
            }
        }
    }

    private void savePlayerProfiles() {
        // Each cached profile is written to its own file from a fresh YamlConfiguration, so keys
        // not set here are dropped from the file; a failed write is logged and the loop moves on
        // to the next profile.
        for (Map.Entry<UUID, PlayerProfile> entry : playerProfiles.entrySet()) {
            File file = new File(playersFolder, entry.getKey().toString() + ".yml");
            FileConfiguration cfg = new YamlConfiguration();
            PlayerProfile profile = entry.getValue();
            cfg.set("trade-enabled", profile.isTradeEnabled());
            cfg.set("total-bought", profile.getTotalBought());
            cfg.set("total-sold", profile.getTotalSold());
            cfg.set("total-auction-earnings", profile.getTotalAuctionEarnings());
            cfg.set("total-trade-volume", profile.getTotalTradeVolume());
            cfg.set("transaction-count", profile.getTransactionCount());
            try {
                cfg.save(file);
            } catch (IOException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to save player profile: " + file.getName(), e);
            }
        }
    }

    // ========== Transaction Logs ==========

    public void logTransaction(TransactionEntry entry) {
        // With logging turned off the entry is dropped, so the recent-buy and recent-sell counts
        // and the stats below see nothing new.
        if (!plugin.getConfig().getBoolean("general.log-transactions", true)) return;
        transactionLog.add(entry);

        // Trim back to max entries once the log exceeds twice that size
        int max = plugin.getConfig().getInt("general.max-log-entries", 500);
        // Trimming waits until the size passes twice the maximum and then cuts back to the
        // maximum; with max 500, the 1001st entry triggers removal of the 501 oldest, leaving 500.
        // A max of zero or less turns trimming off. The lock makes the size check and removals one
        // step against the other synchronized scans.
        if (max > 0 && transactionLog.size() > max * 2) {
            synchronized (transactionLog) {
                while (transactionLog.size() > max) {
                    transactionLog.remove(0);
                }
            }
        }
    }

    public List<TransactionEntry> getTransactionLog() {
        // This is a read-only live view, not a copy, so it reflects later adds and trims.
        return Collections.unmodifiableList(transactionLog);
    }

    public List<TransactionEntry> getRecentTransactions(String itemId, long sinceTimestamp) {
        List<TransactionEntry> result = new ArrayList<>();
        synchronized (transactionLog) {
            // Results come out newest first, because the loop runs from the end of the list.
            for (int i = transactionLog.size() - 1; i >= 0; i--) {
                TransactionEntry entry = transactionLog.get(i);
                if (entry.getTimestamp() < sinceTimestamp) break; // Sorted chronologically
                if (entry.getItemId().equals(itemId)) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    public int countRecentBuys(String itemId, long sinceTimestamp) {
        int count = 0;
        synchronized (transactionLog) {
            for (int i = transactionLog.size() - 1; i >= 0; i--) {
                TransactionEntry entry = transactionLog.get(i);
                if (entry.getTimestamp() < sinceTimestamp) break;
                if (entry.getItemId().equals(itemId) &&
                    entry.getType() == TransactionEntry.Type.SHOP_BUY) {
                    // Item amounts are summed rather than entries counted; buys of 16 and 32 after
                    // the cutoff give 48.
                    count += entry.getAmount();
                }
            }
        }
        return count;
    }

    public int countRecentSells(String itemId, long sinceTimestamp) {
        int count = 0;
        synchronized (transactionLog) {
            for (int i = transactionLog.size() - 1; i >= 0; i--) {
                TransactionEntry entry = transactionLog.get(i);
                if (entry.getTimestamp() < sinceTimestamp) break;
                if (entry.getItemId().equals(itemId) &&
                    entry.getType() == TransactionEntry.Type.SHOP_SELL) {
                    // Works the same way as countRecentBuys but sums SHOP_SELL amounts.
                    count += entry.getAmount();
                }
            }
        }
        return count;
    }

    private void loadTransactionLog() {
        File file = new File(logsFolder, "transactions.yml");
        // With no file the log starts empty; nothing is created until the next save.
        if (!file.exists()) return;

        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        List<Map<?, ?>> entries = cfg.getMapList("transactions");
        for (Map<?, ?> map : entries) {
            // A missing key, a wrong value type or an unknown type name throws here, and that one
            // entry is skipped without a log line. Amount, price and timestamp go through Number
            // because YAML may give back Integer, Long or Double.
            try {
                TransactionEntry entry = new TransactionEntry(
                        UUID.fromString((String) map.get("player")),
                        (String) map.get("item"),
                        ((Number) map.get("amount")).intValue(),
                        ((Number) map.get("price")).doubleValue(),
                        TransactionEntry.Type.valueOf((String) map.get("type")),
                        ((Number) map.get("timestamp")).longValue()
                );
                // Entries are added in file order, which is the order saveTransactionLog wrote
                // them, so the log stays oldest first; the trim limit isn't applied while loading.
                transactionLog.add(entry);
            } catch (Exception ignored) {}
        }
    }

    private void saveTransactionLog() {
        File file = new File(logsFolder, "transactions.yml");
        FileConfiguration cfg = new YamlConfiguration();
        List<Map<String, Object>> entries = new ArrayList<>();

        // The lock covers only copying the entries into plain maps, so the file write below
        // happens without holding it.
        synchronized (transactionLog) {
            for (TransactionEntry entry : transactionLog) {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("player", entry.getPlayerUuid().toString());
                map.put("item", entry.getItemId());
                map.put("amount", entry.getAmount());
                map.put("price", entry.getPrice());
                map.put("type", entry.getType().name());
                map.put("timestamp", entry.getTimestamp());
                entries.add(map);
            }
        }

        // The whole file is rewritten with the current log, so entries trimmed in memory are
        // dropped from disk too.
        cfg.set("transactions", entries);
        try {
            cfg.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to save transaction log", e);
        }
    }

    // ========== Analytics ==========

    public Map<String, Object> getEconomyStats() {
        // LinkedHashMap keeps the keys in the order they are added here.
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("total-players", playerProfiles.size());
        stats.put("total-transactions", transactionLog.size());

        double totalVolume = 0;
        int shopBuys = 0, shopSells = 0, auctionSales = 0;
        synchronized (transactionLog) {
            for (TransactionEntry entry : transactionLog) {
                // The volume adds the price of every entry, AUCTION_BID and TRADE included, while
                // the switch counts only the three named types.
                totalVolume += entry.getPrice();
                switch (entry.getType()) {
                    case SHOP_BUY -> shopBuys++;
                    case SHOP_SELL -> shopSells++;
                    case AUCTION_SALE -> auctionSales++;
                }
            }
        }
        stats.put("total-volume", totalVolume);
        stats.put("shop-buys", shopBuys);
        stats.put("shop-sells", shopSells);
        stats.put("auction-sales", auctionSales);

        return stats;
    }

    // ========== Inner Classes ==========

    /**
     * Stores per-player market data.
     */
    public static class PlayerProfile {
        /**
         * The fields have no locking of their own; add* and incrementTransactions are plain
         * read-then-write updates.
         */
        private final UUID uuid;
        private boolean tradeEnabled = true;
        private double totalBought = 0;
        private double totalSold = 0;
        private double totalAuctionEarnings = 0;
        private double totalTradeVolume = 0;
        private int transactionCount = 0;

        public PlayerProfile(UUID uuid) {
            this.uuid = uuid;
        }

        public UUID getUuid() { return uuid; }
        public boolean isTradeEnabled() { return tradeEnabled; }
        public void setTradeEnabled(boolean enabled) { this.tradeEnabled = enabled; }
        public double getTotalBought() { return totalBought; }
        public void setTotalBought(double totalBought) { this.totalBought = totalBought; }
        public void addTotalBought(double amount) { this.totalBought += amount; }
        public double getTotalSold() { return totalSold; }
        public void setTotalSold(double totalSold) { this.totalSold = totalSold; }
        public void addTotalSold(double amount) { this.totalSold += amount; }
        public double getTotalAuctionEarnings() { return totalAuctionEarnings; }
        public void setTotalAuctionEarnings(double earnings) { this.totalAuctionEarnings = earnings; }
        public void addAuctionEarnings(double amount) { this.totalAuctionEarnings += amount; }
        public double getTotalTradeVolume() { return totalTradeVolume; }
        public void setTotalTradeVolume(double volume) { this.totalTradeVolume = volume; }
        public void addTradeVolume(double amount) { this.totalTradeVolume += amount; }
        public int getTransactionCount() { return transactionCount; }
        public void setTransactionCount(int count) { this.transactionCount = count; }
        public void incrementTransactions() { this.transactionCount++; }
    }

    /**
     * Represents a single transaction log entry.
     */
    public static class TransactionEntry {
        /**
         * Type names are stored with name() and read back with valueOf, so renaming a constant
         * makes saved entries of that type fail to load, and they are skipped.
         */
        public enum Type {
            SHOP_BUY, SHOP_SELL, AUCTION_SALE, AUCTION_BID, TRADE
        }

        private final UUID playerUuid;
        private final String itemId;
        private final int amount;
        private final double price;
        private final Type type;
        private final long timestamp;

        public TransactionEntry(UUID playerUuid, String itemId, int amount,
                                double price, Type type, long timestamp) {
            this.playerUuid = playerUuid;
            this.itemId = itemId;
            this.amount = amount;
            this.price = price;
            this.type = type;
            this.timestamp = timestamp;
        }

        public TransactionEntry(UUID playerUuid, String itemId, int amount,
                                double price, Type type) {
            // The timestamp is the current wall-clock time in milliseconds, matching the cutoffs
            // that the recent-transaction queries compare against.
            this(playerUuid, itemId, amount, price, type, System.currentTimeMillis());
        }

        public UUID getPlayerUuid() { return playerUuid; }
        public String getItemId() { return itemId; }
        public int getAmount() { return amount; }
        public double getPrice() { return price; }
        public Type getType() { return type; }
        public long getTimestamp() { return timestamp; }
    }
}
