/*
 * Runs an in-memory auction house: active listings keyed by listing id, plus per-player collection
 * boxes of items waiting to be handed out. Creating a listing charges a fee and takes the item out
 * of the seller's inventory. Each bid withdraws the bidder's money at once and refunds the
 * previous leader, so the current bid is held until settlement. Buy-now and settlement at expiry
 * pay the seller the price minus sales tax, and checkExpiredAuctions must be called for ended
 * listings to be settled or moved to a collection box. Both maps are written to and read back from
 * a YAML file, with readers for an older map-list layout, and money moves through the Vault
 * Economy the plugin provides.
 */
package com.fennevia.auction;

import com.fennevia.FenneVia;
import com.fennevia.data.DataManager;
import com.fennevia.util.ItemUtil;
import com.fennevia.util.MsgUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Manages auction listings with bidding, buy-now, and expiration.
 *
 * Items are stored by capturing the itemstack from the player's inventory
 * when listed and storing it directly in the AuctionListing object.
 */
public class AuctionManager {

    private final FenneVia plugin;
    /**
     * Listings still open for bids or buy-now. A listing leaves this map when it is bought,
     * cancelled, settled, expired or cleared. A ConcurrentHashMap lets checkExpiredAuctions remove
     * entries through its iterator while the query streams read the same map.
     */
    private final Map<UUID, AuctionListing> listings = new ConcurrentHashMap<>();
    /**
     * Collection box per player UUID. It holds unsold or cancelled items under the seller, and won
     * items under a winner who was offline at settlement. Entries leave through collectExpired, or
     * through the age pruning in checkExpiredAuctions.
     */
    private final Map<UUID, List<AuctionListing>> expiredListings = new ConcurrentHashMap<>();
    private final File auctionFile;

    public AuctionManager(FenneVia plugin) {
        this.plugin = plugin;
        // Only records where data lives; nothing is read until loadAuctions is called.
        this.auctionFile = new File(plugin.getDataFolder(), "data/auctions.yml");
    }

    // ── Listing ──────────────────────────────────────────────────

    public ListResult createListingMinutes(Player seller, ItemStack item, double startingPrice,
                                            double buyNowPrice, int durationMinutes) {
        // The minutes are passed on unchanged and clamped later to the range of 30 to 7200.
        return createListingInternal(seller, item, startingPrice, buyNowPrice, durationMinutes);
    }

    public ListResult createListing(Player seller, ItemStack item, double startingPrice,
                                     double buyNowPrice, int durationHours) {
        // Hours are converted to minutes, e.g. 24 becomes 1440; anything over 120 hours ends up
        // clamped to 7200 minutes.
        return createListingInternal(seller, item, startingPrice, buyNowPrice, durationHours * 60);
    }

    /**
     * The checks run in this order: enabled flag, per-seller cap, price range, fee charge, item
     * removal. Only the last step can fail after money has moved, so that branch refunds the fee
     * and returns any items already taken. On failure the result carries a config message key; on
     * success it carries the computed fee, which is also reported for bypass holders who were not
     * charged.
     */
    private ListResult createListingInternal(Player seller, ItemStack item, double startingPrice,
                                              double buyNowPrice, int durationMinutes) {
        // A missing key counts as enabled, so auctions run unless turned off explicitly.
        if (!plugin.getConfig().getBoolean("auction.enabled", true)) {
            return new ListResult(false, "auction-disabled", 0);
        }

        int maxListings = plugin.getConfig().getInt("auction.max-listings-per-player", 10);
        if (!seller.hasPermission("fennevia.auction.bypass")) {
            // Only this seller's listings that are still active count. With the default cap of 10,
            // an eleventh listing is refused, while bypass holders skip the count.
            long activeCount = listings.values().stream()
                    .filter(l -> l.getSellerUuid().equals(seller.getUniqueId()) && l.isActive())
                    .count();
            if (activeCount >= maxListings) return new ListResult(false, "auction-max-listings", 0);
        }

        double minPrice = plugin.getConfig().getDouble("auction.min-price", 1.0);
        double maxPrice = plugin.getConfig().getDouble("auction.max-price", 1000000.0);
        // Only the starting price is range-checked; the buy-now price is taken as given.
        if (startingPrice < minPrice || startingPrice > maxPrice) {
            return new ListResult(false, "invalid-amount", 0);
        }

        // Durations are clamped to between 30 minutes and five days, e.g. 10 becomes 30 and 10000
        // becomes 7200.
        durationMinutes = Math.max(30, Math.min(7200, durationMinutes));

        double flatFee = plugin.getConfig().getDouble("auction.listing-fee", 10.0);
        double percentFee = startingPrice * plugin.getConfig().getDouble("auction.listing-fee-percent", 0.02);
        // With the defaults, a starting price of 500 costs 10 flat plus 2% of 500 (10), for a fee
        // of 20.
        double totalFee = flatFee + percentFee;

        if (!seller.hasPermission("fennevia.auction.bypass")) {
            Economy econ = plugin.getEconomy();
            if (econ.getBalance(seller) < totalFee) {
                return new ListResult(false, "not-enough-money", totalFee);
            }
            econ.withdrawPlayer(seller, totalFee);
        }

        // Remove items from seller's inventory
        int itemAmount = item.getAmount();
        // The amount and the clone are captured before the inventory changes, because the passed
        // stack may be the same object that the removal below empties.
        ItemStack listingItem = item.clone();

        // Try to remove the specific item from main hand first
        ItemStack mainHand = seller.getInventory().getItemInMainHand();
        // The fast path needs an exact amount match; a larger held stack goes to the fallback,
        // which takes only itemAmount from it.
        if (mainHand.isSimilar(item) && mainHand.getAmount() == itemAmount) {
            seller.getInventory().setItemInMainHand(null);
        } else {
            // Fallback: search inventory for matching item
            int removed = removeSimilar(seller.getInventory(), item, itemAmount);
            // A short count means the seller did not hold enough matching items, so the listing is
            // abandoned.
            if (removed < itemAmount) {
                // Refund the fee only if it was actually charged
                if (!seller.hasPermission("fennevia.auction.bypass")) {
                    plugin.getEconomy().depositPlayer(seller, totalFee);
                }
                // Re-add what we removed
                if (removed > 0) {
                    // Only the amount actually taken is given back, e.g. a request for 64 that
                    // found 40 restores 40.
                    ItemStack restored = item.clone();
                    restored.setAmount(removed);
                    seller.getInventory().addItem(restored);
                }
                return new ListResult(false, "not-enough-items", 0);
            }
        }

        long now = System.currentTimeMillis();
        // Minutes become milliseconds in long arithmetic, e.g. 60 minutes adds 3,600,000 ms to the
        // current time.
        long expiresAt = now + (long) durationMinutes * 60000L;

        UUID listingId = UUID.randomUUID();
        AuctionListing listing = new AuctionListing(
                listingId, seller.getUniqueId(), seller.getName(),
                listingItem, startingPrice, buyNowPrice, now, expiresAt);

        listings.put(listingId, listing);

        // The entry is logged at listing time with the starting price and the listed amount, under
        // the AUCTION_SALE type.
        plugin.getDataManager().logTransaction(new DataManager.TransactionEntry(
                seller.getUniqueId(), item.getType().name(), itemAmount, startingPrice,
                DataManager.TransactionEntry.Type.AUCTION_SALE));

        return new ListResult(true, null, totalFee);
    }

    /**
     * Walks the storage slots in order and takes from each stack similar to the template until the
     * amount is met; emptied slots become null. For example, asking for 20 from two stacks of 16
     * takes 16, then 4, leaves 12 in the second stack and returns 20.
     */
    private int removeSimilar(Inventory inventory, ItemStack template, int amount) {
        int remaining = amount;
        ItemStack[] contents = inventory.getStorageContents();
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack stack = contents[i];
            if (stack == null || !stack.isSimilar(template)) continue;
            int take = Math.min(remaining, stack.getAmount());
            stack.setAmount(stack.getAmount() - take);
            contents[i] = stack.getAmount() > 0 ? stack : null;
            remaining -= take;
        }
        // Writing the whole array back is what applies the changed amounts to the inventory.
        inventory.setStorageContents(contents);
        return amount - remaining;
    }

    // ── Bidding ──────────────────────────────────────────────────

    public BidResult placeBid(Player bidder, UUID listingId, double bidAmount) {
        AuctionListing listing = listings.get(listingId);
        // Sold, cancelled, expired or cleared listings are no longer in the map, so they fail here
        // as well.
        if (listing == null || !listing.isActive()) {
            return new BidResult(false, "Listing not found or expired.");
        }
        if (listing.getSellerUuid().equals(bidder.getUniqueId())) {
            return new BidResult(false, "You can't bid on your own listing.");
        }

        // The minimum next bid is the current bid raised by the increment fraction. For example,
        // 100 * (1 + 0.05) = 105. The first bid may equal the starting price.
        double minIncrement = listing.getCurrentBid() *
                (1 + plugin.getConfig().getDouble("auction.min-bid-increment", 0.05));
        // The first bid only has to reach the starting price, e.g. a 100 start accepts exactly
        // 100; the next bid then needs 105 with the default 5%.
        if (!listing.hasBids()) minIncrement = listing.getStartingPrice();
        if (bidAmount < minIncrement) {
            return new BidResult(false, "Minimum bid is " + MsgUtil.formatMoney(minIncrement));
        }

        Economy econ = plugin.getEconomy();
        if (econ.getBalance(bidder) < bidAmount) {
            return new BidResult(false, "Not enough money.");
        }

        // Refund previous bidder
        if (listing.getHighestBidder() != null) {
            // The refund is the current bid, the amount withdrawn from that player when they took
            // the lead. The outbid message shows the new bid amount.
            OfflinePlayer prevBidder = Bukkit.getOfflinePlayer(listing.getHighestBidder());
            econ.depositPlayer(prevBidder, listing.getCurrentBid());

            Player prevOnline = prevBidder.getPlayer();
            if (prevOnline != null && prevOnline.isOnline()) {
                MsgUtil.sendMessage(prevOnline, "auction-outbid", Map.of(
                        "item", ItemUtil.getItemName(listing.getItem()),
                        "price", MsgUtil.formatMoney(bidAmount)
                ));
            }
        }

        // The listing fields change only after this withdrawal succeeds.
        EconomyResponse resp = econ.withdrawPlayer(bidder, bidAmount);
        if (!resp.transactionSuccess()) {
            return new BidResult(false, "Transaction failed.");
        }

        listing.setCurrentBid(bidAmount);
        // This bidder's money now stays held until settlement, or until a refund on being outbid,
        // a buy-now, a cancel or a clear.
        listing.setHighestBidder(bidder.getUniqueId());
        listing.setHighestBidderName(bidder.getName());

        return new BidResult(true, null);
    }

    // ── Buy Now ──────────────────────────────────────────────────

    public BuyNowResult buyNow(Player buyer, UUID listingId) {
        AuctionListing listing = listings.get(listingId);
        if (listing == null || !listing.isActive()) {
            return new BuyNowResult(false, "Listing not found or expired.");
        }
        if (!listing.hasBuyNow()) {
            return new BuyNowResult(false, "This listing doesn't have a buy-now price.");
        }
        if (listing.getSellerUuid().equals(buyer.getUniqueId())) {
            return new BuyNowResult(false, "You can't buy your own listing.");
        }

        double price = listing.getBuyNowPrice();
        // With the default 5%, a buy-now price of 1000 gives 50 tax, so the seller receives 950.
        // The tax is not deposited to any account here.
        double tax = price * plugin.getConfig().getDouble("auction.sales-tax", 0.05);
        Economy econ = plugin.getEconomy();

        if (econ.getBalance(buyer) < price) {
            return new BuyNowResult(false, "Not enough money.");
        }

        EconomyResponse resp = econ.withdrawPlayer(buyer, price);
        if (!resp.transactionSuccess()) {
            return new BuyNowResult(false, "Transaction failed.");
        }

        // Refund any existing bidder
        if (listing.getHighestBidder() != null) {
            OfflinePlayer prevBidder = Bukkit.getOfflinePlayer(listing.getHighestBidder());
            econ.depositPlayer(prevBidder, listing.getCurrentBid());
        }

        // Pay seller
        OfflinePlayer seller = Bukkit.getOfflinePlayer(listing.getSellerUuid());
        econ.depositPlayer(seller, price - tax);

        // Give item to buyer
        Map<Integer, ItemStack> overflow = buyer.getInventory().addItem(listing.getItem());
        for (ItemStack leftover : overflow.values()) {
            buyer.getWorld().dropItemNaturally(buyer.getLocation(), leftover);
        }

        // The listing is marked sold and removed, so expiry never settles it again and it is not
        // saved.
        listing.setSold(true);
        listings.remove(listingId);

        DataManager dm = plugin.getDataManager();
        // Seller earnings are recorded net of tax, matching the amount deposited.
        dm.getProfile(listing.getSellerUuid()).addAuctionEarnings(price - tax);
        dm.logTransaction(new DataManager.TransactionEntry(
                buyer.getUniqueId(), listing.getItem().getType().name(),
                listing.getItem().getAmount(), price,
                DataManager.TransactionEntry.Type.AUCTION_SALE));

        // getPlayer gives null for an offline seller, and then no message is sent.
        Player sellerOnline = seller.getPlayer();
        if (sellerOnline != null && sellerOnline.isOnline()) {
            MsgUtil.sendMessage(sellerOnline, "auction-sold", Map.of(
                    "buyer", buyer.getName(),
                    "amount", String.valueOf(listing.getItem().getAmount()),
                    "item", ItemUtil.getItemName(listing.getItem()),
                    "price", MsgUtil.formatMoney(price)
            ));
        }

        return new BuyNowResult(true, null);
    }

    // ── Cancel / Remove ──────────────────────────────────────────

    public boolean cancelListing(Player player, UUID listingId) {
        AuctionListing listing = listings.get(listingId);
        if (listing == null) return false;
        if (!listing.getSellerUuid().equals(player.getUniqueId()) &&
                !player.hasPermission("fennevia.admin")) {
            return false;
        }
        if (listing.hasBids() && !player.hasPermission("fennevia.admin")) {
            return false;
        }

        // Refund highest bidder
        if (listing.getHighestBidder() != null) {
            OfflinePlayer bidder = Bukkit.getOfflinePlayer(listing.getHighestBidder());
            // The held bid goes back to its owner before the item is routed anywhere.
            plugin.getEconomy().depositPlayer(bidder, listing.getCurrentBid());
        }

        // An admin cancelling another's listing sends the item to the seller's collection box
        if (!listing.getSellerUuid().equals(player.getUniqueId())) {
            // When the canceller is not the seller, the seller may be offline, so the item is
            // queued in the seller's box instead of being handed over.
            listing.setExpired(true);
            expiredListings.computeIfAbsent(listing.getSellerUuid(), k -> new ArrayList<>()).add(listing);
            listings.remove(listingId);
            return true;
        }

        // Return item to player
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(listing.getItem());
        for (ItemStack leftover : overflow.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }

        listings.remove(listingId);
        return true;
    }

    // ── Expiration ───────────────────────────────────────────────

    public void checkExpiredAuctions() {
        Iterator<Map.Entry<UUID, AuctionListing>> it = listings.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, AuctionListing> entry = it.next();
            AuctionListing listing = entry.getValue();

            if (!listing.hasExpired()) continue;

            listing.setExpired(true);

            if (listing.hasBids()) {
                completeSale(listing);
            } else {
                expiredListings.computeIfAbsent(listing.getSellerUuid(), k -> new ArrayList<>())
                        .add(listing);

                Player seller = Bukkit.getPlayer(listing.getSellerUuid());
                if (seller != null && seller.isOnline()) {
                    MsgUtil.sendMessage(seller, "auction-expired", Map.of(
                            "amount", String.valueOf(listing.getItem().getAmount()),
                            "item", ItemUtil.getItemName(listing.getItem())
                    ));
                }
            }

            // Removal happens through the iterator, so the loop keeps walking the map safely.
            it.remove();
        }

        // Clean old expired wrappers
        long maxExpiredAge = plugin.getConfig().getLong("auction.expired-collection-hours", 168) * 3600000L;
        for (List<AuctionListing> list : expiredListings.values()) {
            // Age is measured from the auction end time, not from when the entry entered the box.
            // Emptied lists stay in the map.
            list.removeIf(l -> System.currentTimeMillis() - l.getExpiresAt() > maxExpiredAge);
        }
    }

    /**
     * The winner paid when bidding, so nothing is withdrawn here; the seller receives the bid
     * minus tax. An online winner gets the item at once, while an offline winner finds it in their
     * own box, keyed by their UUID rather than the seller's.
     */
    private void completeSale(AuctionListing listing) {
        Economy econ = plugin.getEconomy();
        double price = listing.getCurrentBid();
        double tax = price * plugin.getConfig().getDouble("auction.sales-tax", 0.05);

        // Pay seller
        OfflinePlayer seller = Bukkit.getOfflinePlayer(listing.getSellerUuid());
        econ.depositPlayer(seller, price - tax);

        // Give item to winner
        Player buyer = Bukkit.getPlayer(listing.getHighestBidder());
        if (buyer != null && buyer.isOnline()) {
            Map<Integer, ItemStack> overflow = buyer.getInventory().addItem(listing.getItem());
            for (ItemStack leftover : overflow.values()) {
                buyer.getWorld().dropItemNaturally(buyer.getLocation(), leftover);
            }
            MsgUtil.sendMessage(buyer, "auction-bought", Map.of(
                    "amount", String.valueOf(listing.getItem().getAmount()),
                    "item", ItemUtil.getItemName(listing.getItem()),
                    "price", MsgUtil.formatMoney(price)
            ));
        } else {
            // Winner offline — store for collection
            // The item is already in the listing, just move to expired for winner to collect
            listing.setCollected(false);
            // The box is keyed by the winner, so this entry's sellerUuid differs from its box
            // owner.
            expiredListings.computeIfAbsent(listing.getHighestBidder(), k -> new ArrayList<>())
                    .add(listing);
        }

        // getPlayer gives null for an offline seller, so only an online seller gets the sold
        // message.
        Player sellerOnline = seller.getPlayer();
        if (sellerOnline != null && sellerOnline.isOnline()) {
            MsgUtil.sendMessage(sellerOnline, "auction-sold", Map.of(
                    "buyer", listing.getHighestBidderName(),
                    "amount", String.valueOf(listing.getItem().getAmount()),
                    "item", ItemUtil.getItemName(listing.getItem()),
                    "price", MsgUtil.formatMoney(price)
            ));
        }

        plugin.getDataManager().getProfile(listing.getSellerUuid())
                .addAuctionEarnings(price - tax);
    }

    // ── Collection ───────────────────────────────────────────────

    public int collectExpired(Player player) {
        List<AuctionListing> expired = expiredListings.get(player.getUniqueId());
        if (expired == null || expired.isEmpty()) return 0;

        int collected = 0;
        Iterator<AuctionListing> it = expired.iterator();
        while (it.hasNext()) {
            AuctionListing listing = it.next();
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(listing.getItem());
            if (overflow.isEmpty()) {
                it.remove();
                collected++;
            } else {
                for (ItemStack leftover : overflow.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                }
                it.remove();
                collected++;
            }
        }
        return collected;
    }

    // ── Queries ──────────────────────────────────────────────────

    public List<AuctionListing> getActiveListings() {
        // Newest listings come first, ordered by listedAt descending.
        return listings.values().stream()
                .filter(AuctionListing::isActive)
                .sorted(Comparator.comparingLong(AuctionListing::getListedAt).reversed())
                .collect(Collectors.toList());
    }

    public List<AuctionListing> getPlayerListings(UUID playerUuid) {
        return listings.values().stream()
                .filter(l -> l.getSellerUuid().equals(playerUuid) && l.isActive())
                .sorted(Comparator.comparingLong(AuctionListing::getListedAt).reversed())
                .collect(Collectors.toList());
    }

    public List<AuctionListing> getExpiredListings(UUID playerUuid) {
        // The stored list itself is returned when present, so a caller's changes reach the box;
        // otherwise an immutable empty list comes back.
        return expiredListings.getOrDefault(playerUuid, Collections.emptyList());
    }

    public List<AuctionListing> searchListings(String query) {
        // The match is a case-insensitive substring test against the material enum name or
        // ItemUtil's formatted name, e.g. "sword" matches DIAMOND_SWORD. Custom display names are
        // not searched.
        String lower = query.toLowerCase();
        return listings.values().stream()
                .filter(AuctionListing::isActive)
                .filter(l -> l.getItem().getType().name().toLowerCase().contains(lower) ||
                        ItemUtil.formatMaterialName(l.getItem().getType()).toLowerCase().contains(lower))
                .sorted(Comparator.comparingLong(AuctionListing::getListedAt).reversed())
                .collect(Collectors.toList());
    }

    public AuctionListing getListing(UUID listingId) {
        // Returns the listing even if it is inactive, as long as it is still in the map.
        return listings.get(listingId);
    }

    // ── Admin ────────────────────────────────────────────────────

    public int clearAllListings() {
        int count = 0;
        Economy econ = plugin.getEconomy();

        for (AuctionListing listing : new ArrayList<>(listings.values())) {
            if (listing.getHighestBidder() != null) {
                OfflinePlayer bidder = Bukkit.getOfflinePlayer(listing.getHighestBidder());
                econ.depositPlayer(bidder, listing.getCurrentBid());
            }
            listing.setExpired(true);
            expiredListings.computeIfAbsent(listing.getSellerUuid(), k -> new ArrayList<>())
                    .add(listing);
            count++;
        }

        listings.clear();
        return count;
    }

    // ── Persistence ──────────────────────────────────────────────

    public void saveAuctions() {
        // A fresh configuration replaces the whole file on each save, so entries removed since the
        // last save disappear from disk.
        FileConfiguration cfg = new YamlConfiguration();

        int idx = 0;
        for (AuctionListing listing : listings.values()) {
            // Indexed keys plus the count written below let loadAuctions read entries back by
            // number, from 0 to count minus 1.
            String path = "listings." + idx;
            cfg.set(path + ".id", listing.getListingId().toString());
            cfg.set(path + ".seller", listing.getSellerUuid().toString());
            cfg.set(path + ".seller-name", listing.getSellerName());
            // The ItemStack is stored through Bukkit's configuration serialization, so its
            // metadata is kept, not just its type and amount.
            cfg.set(path + ".item", listing.getItem());
            cfg.set(path + ".starting-price", listing.getStartingPrice());
            cfg.set(path + ".buy-now-price", listing.getBuyNowPrice());
            cfg.set(path + ".current-bid", listing.getCurrentBid());
            // A listing without a bidder gets an empty value, which loadAuctions reads back as no
            // bidder.
            cfg.set(path + ".highest-bidder", listing.getHighestBidder() != null ?
                    listing.getHighestBidder().toString() : "");
            cfg.set(path + ".highest-bidder-name", listing.getHighestBidderName() != null ?
                    listing.getHighestBidderName() : "");
            cfg.set(path + ".listed-at", listing.getListedAt());
            cfg.set(path + ".expires-at", listing.getExpiresAt());
            idx++;
        }
        cfg.set("listings-count", idx);

        int eidx = 0;
        for (Map.Entry<UUID, List<AuctionListing>> entry : expiredListings.entrySet()) {
            for (AuctionListing listing : entry.getValue()) {
                String path = "expired." + eidx;
                // Box entries keep only the owner, item and end time; the owner is the box key,
                // either the seller or an offline winner.
                cfg.set(path + ".owner", entry.getKey().toString());
                cfg.set(path + ".item", listing.getItem());
                cfg.set(path + ".expires-at", listing.getExpiresAt());
                eidx++;
            }
        }
        cfg.set("expired-count", eidx);

        try {
            // A failed write is logged as a warning instead of being thrown to the caller.
            cfg.save(auctionFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to save auction data", e);
        }
    }

    public void loadAuctions() {
        // Both maps are cleared first, so a load replaces the current state; without a file, the
        // manager is left empty.
        listings.clear();
        expiredListings.clear();
        if (!auctionFile.exists()) return;

        FileConfiguration cfg = YamlConfiguration.loadConfiguration(auctionFile);

        int count = cfg.getInt("listings-count", 0);
        for (int i = 0; i < count; i++) {
            String path = "listings." + i;
            // Each entry is parsed in its own try block, so one bad entry is logged and skipped
            // while the rest still load.
            try {
                UUID id = UUID.fromString(cfg.getString(path + ".id"));
                UUID seller = UUID.fromString(cfg.getString(path + ".seller"));
                String sellerName = cfg.getString(path + ".seller-name", "Unknown");
                ItemStack item = cfg.getItemStack(path + ".item");
                if (item == null) {
                    // Without a serialized item, the item-type and item-amount keys are used,
                    // falling back to one STONE when those are also absent.
                    Material type = Material.valueOf(cfg.getString(path + ".item-type", "STONE"));
                    int amount = cfg.getInt(path + ".item-amount", 1);
                    item = new ItemStack(type, amount);
                }
                double startPrice = cfg.getDouble(path + ".starting-price");
                // A missing buy-now price loads as -1.
                double buyNow = cfg.getDouble(path + ".buy-now-price", -1);
                long listedAt = cfg.getLong(path + ".listed-at");
                long expiresAt = cfg.getLong(path + ".expires-at");

                AuctionListing listing = new AuctionListing(id, seller, sellerName, item,
                        startPrice, buyNow, listedAt, expiresAt);

                // A missing current bid falls back to the starting price.
                double currentBid = cfg.getDouble(path + ".current-bid", startPrice);
                listing.setCurrentBid(currentBid);

                String bidderStr = cfg.getString(path + ".highest-bidder", "");
                if (!bidderStr.isEmpty()) {
                    listing.setHighestBidder(UUID.fromString(bidderStr));
                    listing.setHighestBidderName(cfg.getString(path + ".highest-bidder-name", "Unknown"));
                }

                listings.put(id, listing);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load auction listing " + i + ": " + e.getMessage());
            }
        }

        // Backward compatibility: load old-format listings if new format is empty
        if (count == 0) {
            // The older layout is read only when no indexed listings were counted. A missing key
            // in a map raises an exception, which skips that entry.
            List<Map<?, ?>> listingData = cfg.getMapList("listings");
            for (Map<?, ?> map : listingData) {
                try {
                    UUID id = UUID.fromString((String) map.get("id"));
                    UUID seller = UUID.fromString((String) map.get("seller"));
                    String sellerName = (String) map.get("seller-name");
                    Material type = Material.valueOf((String) map.get("item-type"));
                    int amount = ((Number) map.get("item-amount")).intValue();
                    double startPrice = ((Number) map.get("starting-price")).doubleValue();
                    double buyNow = ((Number) map.get("buy-now-price")).doubleValue();
                    long listedAt = ((Number) map.get("listed-at")).longValue();
                    long expiresAt = ((Number) map.get("expires-at")).longValue();

                    ItemStack item = new ItemStack(type, amount);
                    AuctionListing listing = new AuctionListing(id, seller, sellerName, item,
                            startPrice, buyNow, listedAt, expiresAt);

                    double currentBid = ((Number) map.get("current-bid")).doubleValue();
                    listing.setCurrentBid(currentBid);

                    String bidderStr = (String) map.get("highest-bidder");
                    if (bidderStr != null && !bidderStr.isEmpty()) {
                        listing.setHighestBidder(UUID.fromString(bidderStr));
                        listing.setHighestBidderName((String) map.get("highest-bidder-name"));
                    }

                    listings.put(id, listing);
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to load legacy auction listing: " + e.getMessage());
                }
            }
        }

        int expCount = cfg.getInt("expired-count", 0);
        for (int i = 0; i < expCount; i++) {
            String path = "expired." + i;
            try {
                UUID owner = UUID.fromString(cfg.getString(path + ".owner"));
                ItemStack item = cfg.getItemStack(path + ".item");
                if (item == null) {
                    Material type = Material.valueOf(cfg.getString(path + ".item-type", "STONE"));
                    int amount = cfg.getInt(path + ".item-amount", 1);
                    item = new ItemStack(type, amount);
                }
                long expiresAt = cfg.getLong(path + ".expires-at");

                // Box entries are rebuilt as placeholder listings with a new random id, an empty
                // seller name, zero prices, a buy-now of -1 and listedAt 0. The owner fills the
                // seller slot, so the entry files under the right box.
                AuctionListing listing = new AuctionListing(UUID.randomUUID(), owner, "",
                        item, 0, -1, 0, expiresAt);
                listing.setExpired(true);

                expiredListings.computeIfAbsent(owner, k -> new ArrayList<>()).add(listing);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load expired listing " + i + ": " + e.getMessage());
            }
        }

        // Backward compatibility for expired listings
        if (expCount == 0) {
            // The older expired layout is read only when no indexed box entries were counted.
            List<Map<?, ?>> expiredData = cfg.getMapList("expired");
            for (Map<?, ?> map : expiredData) {
                try {
                    UUID owner = UUID.fromString((String) map.get("owner"));
                    Material type = Material.valueOf((String) map.get("item-type"));
                    int amount = ((Number) map.get("item-amount")).intValue();
                    long expiresAt = ((Number) map.get("expires-at")).longValue();

                    ItemStack item = new ItemStack(type, amount);
                    AuctionListing listing = new AuctionListing(UUID.randomUUID(), owner, "",
                            item, 0, -1, 0, expiresAt);
                    listing.setExpired(true);

                    expiredListings.computeIfAbsent(owner, k -> new ArrayList<>()).add(listing);
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to load legacy expired listing: " + e.getMessage());
                }
            }
        }

        // The reported expired figure is the total number of entries across all boxes.
        plugin.getLogger().info("Loaded " + listings.size() + " auction listings, " +
                expiredListings.values().stream().mapToInt(List::size).sum() + " expired.");
    }

    // ── Response records ─────────────────────────────────────────

    public record ListResult(boolean success, String errorKey, double fee) {}
    /**
     * Unlike ListResult, the error here is a ready message for the player, not a message key.
     */
    public record BidResult(boolean success, String error) {}
    /**
     * As with BidResult, the error is a ready message for the player.
     */
    public record BuyNowResult(boolean success, String error) {}
}
