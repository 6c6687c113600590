package com.fennevia.auction;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * One auction house listing: the item held for sale, its prices, the highest bid and its state.
 * The current bid starts at the starting price; a listing is active until it is sold, marked
 * expired, or its time runs out.
 */
public class AuctionListing {
    private final UUID listingId;
    private final UUID sellerUuid;
    private final String sellerName;
    private final ItemStack item;
    private final double startingPrice;
    private final double buyNowPrice;
    private final long listedAt;
    private final long expiresAt;

    private double currentBid;
    private UUID highestBidder;
    private String highestBidderName;
    private boolean expired;
    private boolean sold;
    private boolean collected;

    public AuctionListing(UUID listingId, UUID sellerUuid, String sellerName, ItemStack item,
                          double startingPrice, double buyNowPrice, long listedAt, long expiresAt) {
        this.listingId = listingId;
        this.sellerUuid = sellerUuid;
        this.sellerName = sellerName;
        this.item = item;
        this.startingPrice = startingPrice;
        this.buyNowPrice = buyNowPrice;
        this.listedAt = listedAt;
        this.expiresAt = expiresAt;
        this.currentBid = startingPrice;
    }

    public UUID getListingId() { return listingId; }
    public UUID getSellerUuid() { return sellerUuid; }
    public String getSellerName() { return sellerName; }
    public ItemStack getItem() { return item; }
    public double getStartingPrice() { return startingPrice; }
    public double getBuyNowPrice() { return buyNowPrice; }
    public long getListedAt() { return listedAt; }
    public long getExpiresAt() { return expiresAt; }

    public double getCurrentBid() { return currentBid; }
    public void setCurrentBid(double currentBid) { this.currentBid = currentBid; }
    public UUID getHighestBidder() { return highestBidder; }
    public void setHighestBidder(UUID highestBidder) { this.highestBidder = highestBidder; }
    public String getHighestBidderName() { return highestBidderName; }
    public void setHighestBidderName(String highestBidderName) { this.highestBidderName = highestBidderName; }

    public void setExpired(boolean expired) { this.expired = expired; }
    public void setSold(boolean sold) { this.sold = sold; }
    public void setCollected(boolean collected) { this.collected = collected; }

    public boolean hasBids() { return highestBidder != null; }

    /**
     * A buyout price of 0 or below (-1 when none was given) means auction only.
     */
    public boolean hasBuyNow() { return buyNowPrice > 0; }

    public boolean hasExpired() { return System.currentTimeMillis() >= expiresAt; }

    public boolean isActive() { return !sold && !expired && !hasExpired(); }

    /**
     * Milliseconds left, never below 0.
     */
    public long getTimeRemaining() { return Math.max(0, expiresAt - System.currentTimeMillis()); }
}
