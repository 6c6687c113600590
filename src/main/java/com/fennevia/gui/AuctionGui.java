/*
 * Builds and drives a six-row chest inventory for browsing, bidding on, buying, cancelling and
 * listing auction items, plus a view for collecting expired items. Each private open method
 * registers this object with the GUI manager, fills displayedListings for its view, draws the
 * border, item slots and bottom controls, then opens the inventory; refreshView reopens whichever
 * view currentView names at currentPage. Clicks arrive through handleClick, which maps a slot
 * number to a filter change, paging, a view switch or the listing drawn in that slot. Actions that
 * need typed values close the inventory, chain awaitChatInput callbacks, and then reopen a view
 * through the server scheduler. Category filter and sort order are applied only when the main view
 * loads its listings.
 */
package com.fennevia.gui;

import com.fennevia.FenneVia;
import com.fennevia.auction.AuctionListing;
import com.fennevia.util.ItemUtil;
import com.fennevia.util.MsgUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI for the Auction House system.
 */
public class AuctionGui implements GuiManager.GuiHolder {

    private final FenneVia plugin;
    private final Player player;
    /**
     * Replaced with a freshly created inventory on every open or refresh, so nothing from a
     * previous page or view carries over into it.
     */
    private Inventory inventory;
    /**
     * refreshView dispatches on this value, and handleClick checks it to route the expired view's
     * bottom-row and item-slot clicks differently.
     */
    private String currentView; // "main", "my-listings", "search", "expired"
    /**
     * Zero-based page index; page n covers displayedListings indices n*28 through n*28+27.
     */
    private int currentPage;
    /**
     * Backs the item slots of the current view; click handling indexes into it with the same page
     * arithmetic used to draw it, so a click maps to the listing that was shown in that slot.
     */
    private List<AuctionListing> displayedListings;
    /**
     * Kept so that refreshView can rerun the same search through openSearch; it stays set after
     * leaving the search view.
     */
    private String searchQuery;
    /**
     * Applied only in loadAndFilterListings, which runs for the main view; the other views show
     * their lists in the order AuctionManager returns them.
     */
    private SortMode sortMode;

    /**
     * Sort orders for the main view, each with a color-coded label and the icon shown on the sort
     * button. Declaration order is the cycle order used by next().
     */
    enum SortMode {
        NEWEST("&e&lNewest First", Material.CLOCK),
        PRICE_LOW("&a&lPrice: Low to High", Material.GOLD_NUGGET),
        PRICE_HIGH("&6&lPrice: High to Low", Material.GOLD_BLOCK),
        ENDING_SOON("&c&lEnding Soon", Material.REDSTONE);

        final String display;
        final Material icon;

        SortMode(String display, Material icon) {
            this.display = display;
            this.icon = icon;
        }

        /**
         * Steps to the next constant and wraps around: ENDING_SOON has ordinal 3, so (3 + 1) % 4 =
         * 0 gives NEWEST.
         */
        SortMode next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /**
     * Starts on the main view at page zero, newest first and with no search; nothing is shown
     * until one of the open methods runs.
     */
    public AuctionGui(FenneVia plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
        this.currentView = "main";
        this.currentPage = 0;
        this.displayedListings = new ArrayList<>();
        this.searchQuery = null;
        this.sortMode = SortMode.NEWEST;
    }

    /**
     * Six rows of nine slots. ITEMS_PER_PAGE matches the 28 entries of ITEM_SLOTS, the interior 7
     * by 4 block that fillBorder leaves free; the paging math and the slot loops assume the two
     * stay equal.
     */
    private static final int SIZE = 54;
    private static final int ITEMS_PER_PAGE = 28;
    private static final int[] ITEM_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    /**
     * Control buttons sit in the bottom row, slots 45 to 53, which fillBorder first covers with
     * panes; any control a view doesn't place stays a pane.
     */
    private static final int SLOT_PREV = 45;
    private static final int SLOT_MY_LISTINGS = 46;
    private static final int SLOT_BACK = 47;
    private static final int SLOT_SELL = 48;
    private static final int SLOT_SEARCH = 49;
    private static final int SLOT_EXPIRED = 50;
    private static final int SLOT_SORT = 51;
    private static final int SLOT_BALANCE = 52;
    private static final int SLOT_NEXT = 53;

    // Filter slots
    private static final int SLOT_FILTER_ALL = 1;
    /**
     * Top-row slots 1 to 7 lie between the corner panes; only the main view draws filter buttons
     * over them.
     */
    private static final int SLOT_FILTER_WEAPONS = 2;
    private static final int SLOT_FILTER_ARMOR = 3;
    private static final int SLOT_FILTER_TOOLS = 4;
    private static final int SLOT_FILTER_BLOCKS = 5;
    private static final int SLOT_FILTER_FOOD = 6;
    private static final int SLOT_FILTER_MISC = 7;

    // Active filter
    private String activeFilter = "all";

    // ═══════════════ Open Methods ═══════════════

    public void openMainPage(int page) {
        // Registering before opening ties this holder to the player's UUID in the GUI manager.
        // Listings are loaded first because populateListings and addNavigation read
        // displayedListings, and fillBorder runs before the other draws so buttons overwrite panes
        // rather than the reverse.
        plugin.getGuiManager().registerGui(player.getUniqueId(), this);
        currentView = "main";
        currentPage = page;
        loadAndFilterListings(plugin.getAuctionManager().getActiveListings());

        // The title comes from the auction.gui-title config value, falling back to the built-in
        // one, and its & color codes are translated by MsgUtil.color.
        String title = plugin.getConfig().getString("auction.gui-title", "&8&l✦ &e&lAuction House &8&l✦");
        inventory = Bukkit.createInventory(null, SIZE, MsgUtil.color(title));

        fillBorder();
        addFilterButtons();
        populateListings();
        addNavigation();

        player.openInventory(inventory);
    }

    public void openMyListings() {
        openMyListings(0);
    }

    private void openMyListings(int page) {
        plugin.getGuiManager().registerGui(player.getUniqueId(), this);
        currentView = "my-listings";
        currentPage = page;
        // Unlike the main view, this list is neither category-filtered nor sorted here.
        displayedListings = plugin.getAuctionManager().getPlayerListings(player.getUniqueId());

        inventory = Bukkit.createInventory(null, SIZE, MsgUtil.color("&8&l✦ &6&lYour Listings &8&l✦"));
        fillBorder();
        populateListings();
        addNavigation();

        player.openInventory(inventory);
    }

    public void openExpired() {
        openExpired(0);
    }

    private void openExpired(int page) {
        plugin.getGuiManager().registerGui(player.getUniqueId(), this);
        currentView = "expired";
        currentPage = page;
        // Only this player's expired entries, drawn by populateExpiredItems so they carry collect
        // lore instead of price and bid lines.
        displayedListings = plugin.getAuctionManager().getExpiredListings(player.getUniqueId());

        inventory = Bukkit.createInventory(null, SIZE, MsgUtil.color("&8&l✦ &c&lExpired Items &8&l✦"));
        fillBorder();
        populateExpiredItems();
        // addNavigation skips the sell, search, sort and back buttons for this view, leaving those
        // slots as panes; the Collect All chest then takes SLOT_BACK.
        addNavigation();

        // Collect all button
        inventory.setItem(SLOT_BACK, ItemUtil.createGuiItem(Material.CHEST,
                "&a&lCollect All", "&7Click to collect all expired items"));

        player.openInventory(inventory);
    }

    public void openSearch(String query) {
        openSearch(query, 0);
    }

    private void openSearch(String query, int page) {
        plugin.getGuiManager().registerGui(player.getUniqueId(), this);
        currentView = "search";
        this.searchQuery = query;
        currentPage = page;
        // Results come straight from searchListings, with no category filter or sort.
        displayedListings = plugin.getAuctionManager().searchListings(query);

        // The title appends the result count, so the query "sword" with 3 hits reads "Search:
        // sword (3)".
        inventory = Bukkit.createInventory(null, SIZE, MsgUtil.color("&8Search: &f" + query + " &8(" + displayedListings.size() + ")"));
        fillBorder();
        populateListings();
        addNavigation();

        player.openInventory(inventory);
    }

    private void loadAndFilterListings(List<AuctionListing> source) {
        // Apply category filter
        if (activeFilter.equals("all")) {
            // Copies the source so that the in-place sort below works on this GUI's own list
            // rather than on the list getActiveListings returned.
            displayedListings = new ArrayList<>(source);
        } else {
            // Keeps only listings whose item material passes matchesFilter for the active
            // category.
            displayedListings = source.stream()
                    .filter(l -> matchesFilter(l.getItem().getType(), activeFilter))
                    .collect(Collectors.toList());
        }

        // Apply sort
        switch (sortMode) {
            // Newest first means descending listedAt.
            case NEWEST -> displayedListings.sort(Comparator.comparingLong(AuctionListing::getListedAt).reversed());
            // Price sorts use the buy-now price when a listing has one and otherwise its current
            // bid, so a listing with buy-now 500 and current bid 50 sorts as 500.
            case PRICE_LOW -> displayedListings.sort(Comparator.comparingDouble(l ->
                    l.hasBuyNow() ? l.getBuyNowPrice() : l.getCurrentBid()));
            // The explicit parameter type lets reversed() be chained, since Java can't infer the
            // lambda's type through that call.
            case PRICE_HIGH -> displayedListings.sort(Comparator.comparingDouble((AuctionListing l) ->
                    l.hasBuyNow() ? l.getBuyNowPrice() : l.getCurrentBid()).reversed());
            // Ascending remaining time, so the listing closest to ending comes first.
            case ENDING_SOON -> displayedListings.sort(Comparator.comparingLong(AuctionListing::getTimeRemaining));
        }
    }

    /**
     * Categorizes by substring checks on the enum constant name plus Bukkit's isBlock and isEdible
     * flags. Any filter id without a case, including "all", matches every material.
     */
    private boolean matchesFilter(Material mat, String filter) {
        String name = mat.name();
        return switch (filter) {
            case "weapons" -> name.contains("SWORD") || name.contains("BOW") || name.contains("CROSSBOW")
                    || name.contains("TRIDENT") || name.contains("ARROW") || name.contains("MACE")
                    || mat == Material.FEATHER;
            case "armor" -> name.contains("HELMET") || name.contains("CHESTPLATE")
                    || name.contains("LEGGINGS") || name.contains("BOOTS")
                    || name.contains("SHIELD") || name.contains("ELYTRA");
            // endsWith("_AXE") picks up axes such as IRON_AXE; pickaxe names are caught by the
            // PICKAXE check instead.
            case "tools" -> name.contains("PICKAXE") || name.endsWith("_AXE")
                    || name.contains("SHOVEL") || name.contains("HOE")
                    || name.contains("SHEARS") || name.contains("FISHING_ROD")
                    || name.contains("FLINT_AND_STEEL") || name.contains("COMPASS") || name.contains("MAP");
            case "blocks" -> mat.isBlock();
            case "food" -> mat.isEdible();
            // Misc is the leftover category: a material counts only when it matches none of
            // weapons, armor, tools, blocks or food, with the first three found by recursive
            // calls.
            case "misc" -> !matchesFilter(mat, "weapons") && !matchesFilter(mat, "armor") &&
                    !matchesFilter(mat, "tools") && !mat.isBlock() && !mat.isEdible();
            default -> true;
        };
    }

    private void addFilterButtons() {
        // Each button is built by createFilterItem, which marks the one matching activeFilter as
        // selected.
        inventory.setItem(SLOT_FILTER_ALL, createFilterItem(Material.NETHER_STAR, "&f&lAll Items", "all"));
        inventory.setItem(SLOT_FILTER_WEAPONS, createFilterItem(Material.DIAMOND_SWORD, "&c&lWeapons", "weapons"));
        inventory.setItem(SLOT_FILTER_ARMOR, createFilterItem(Material.DIAMOND_CHESTPLATE, "&b&lArmor", "armor"));
        inventory.setItem(SLOT_FILTER_TOOLS, createFilterItem(Material.DIAMOND_PICKAXE, "&e&lTools", "tools"));
        inventory.setItem(SLOT_FILTER_BLOCKS, createFilterItem(Material.GRASS_BLOCK, "&a&lBlocks", "blocks"));
        inventory.setItem(SLOT_FILTER_FOOD, createFilterItem(Material.COOKED_BEEF, "&6&lFood", "food"));
        inventory.setItem(SLOT_FILTER_MISC, createFilterItem(Material.ENDER_PEARL, "&d&lMisc", "misc"));
    }

    private ItemStack createFilterItem(Material mat, String name, String filterId) {
        // The active button gets a check mark after its name and a "Selected" line; every other
        // button gets the plain name and a click hint.
        boolean active = activeFilter.equals(filterId);
        String status = active ? "&a● Selected" : "&7Click to filter";
        if (active && mat != Material.LIME_STAINED_GLASS_PANE) {
            return ItemUtil.createGuiItem(mat, name + " &a✔", status);
        }
        return ItemUtil.createGuiItem(mat, name, status);
    }

    // ═══════════════ Populate ═══════════════

    private void populateListings() {
        // Page window: on page 1 with 40 listings, start = 28 and end = min(56, 40) = 40, so
        // ITEM_SLOTS entries 0 to 11 show listings 28 to 39 and the rest are cleared.
        int start = currentPage * ITEMS_PER_PAGE;
        int end = Math.min(start + ITEMS_PER_PAGE, displayedListings.size());

        for (int i = 0; i < ITEM_SLOTS.length; i++) {
            int idx = start + i;
            if (idx >= end) {
                inventory.setItem(ITEM_SLOTS[i], null);
                continue;
            }

            AuctionListing listing = displayedListings.get(idx);
            // Works on a clone so that the display name and lore added below never touch the
            // listing's stored item.
            ItemStack display = listing.getItem().clone();
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                // Only items without a custom name get one, built from the material name; a
                // renamed item keeps its own name.
                if (!meta.hasDisplayName()) {
                    meta.setDisplayName(MsgUtil.color("&f" + ItemUtil.formatMaterialName(listing.getItem().getType())));
                }

                // The item's existing lore is replaced by the auction details, not extended.
                List<String> lore = new ArrayList<>();
                lore.add("");
                lore.add(MsgUtil.color("&7Seller: &f" + listing.getSellerName()));
                lore.add(MsgUtil.color("&7Amount: &f" + listing.getItem().getAmount()));

                // With bids, the lore shows the current bid and bidder; without bids, it shows the
                // starting price.
                if (listing.hasBids()) {
                    lore.add(MsgUtil.color("&7Current Bid: &a" + MsgUtil.formatMoney(listing.getCurrentBid())));
                    lore.add(MsgUtil.color("&7Bidder: &f" + listing.getHighestBidderName()));
                } else {
                    lore.add(MsgUtil.color("&7Starting Price: &a" + MsgUtil.formatMoney(listing.getStartingPrice())));
                }

                if (listing.hasBuyNow()) {
                    lore.add(MsgUtil.color("&7Buyout: &e" + MsgUtil.formatMoney(listing.getBuyNowPrice())));
                }

                long remaining = listing.getTimeRemaining();
                // getTimeRemaining is divided by 1000 before formatTime, so 90000 becomes 90.
                lore.add(MsgUtil.color("&7Time Left: &f" + MsgUtil.formatTime(remaining / 1000)));
                lore.add("");

                // Owners see only the cancel hint. Other players see the buy-now hint when a
                // buyout exists, plus the bid hint, matching the click rules in
                // handleListingClick.
                boolean isMine = listing.getSellerUuid().equals(player.getUniqueId());
                if (isMine) {
                    lore.add(MsgUtil.color("&cRight-click to cancel"));
                } else {
                    if (listing.hasBuyNow()) {
                        lore.add(MsgUtil.color("&aLeft-click to buy now"));
                    }
                    lore.add(MsgUtil.color("&eRight-click to bid"));
                }

                meta.setLore(lore);
                display.setItemMeta(meta);
            }
            inventory.setItem(ITEM_SLOTS[i], display);
        }
    }

    /**
     * Uses the same paging window as populateListings, but each entry gets only an expired tag,
     * its amount and a collect hint; display names are left as they are.
     */
    private void populateExpiredItems() {
        int start = currentPage * ITEMS_PER_PAGE;
        int end = Math.min(start + ITEMS_PER_PAGE, displayedListings.size());

        for (int i = 0; i < ITEM_SLOTS.length; i++) {
            int idx = start + i;
            if (idx >= end) {
                inventory.setItem(ITEM_SLOTS[i], null);
                continue;
            }

            AuctionListing listing = displayedListings.get(idx);
            ItemStack display = listing.getItem().clone();
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                List<String> lore = new ArrayList<>();
                lore.add("");
                lore.add(MsgUtil.color("&cExpired"));
                lore.add(MsgUtil.color("&7Amount: &f" + listing.getItem().getAmount()));
                lore.add("");
                lore.add(MsgUtil.color("&eClick to collect"));
                meta.setLore(lore);
                display.setItemMeta(meta);
            }
            inventory.setItem(ITEM_SLOTS[i], display);
        }
    }

    private void addNavigation() {
        // Index of the last page: 29 listings give (29 - 1) / 28 = 1, so pages 0 and 1. An empty
        // list still counts as one page, page 0.
        int maxPage = displayedListings.isEmpty() ? 0 : (displayedListings.size() - 1) / ITEMS_PER_PAGE;

        // Pagination
        if (currentPage > 0) {
            // Labels are one-based. On page index 2 of 3, Previous reads "Page 2/3", the page it
            // leads to; on index 0, Next reads "Page 2/3".
            inventory.setItem(SLOT_PREV, ItemUtil.createGuiItem(Material.ARROW, "&ePrevious Page",
                    "&7Page " + currentPage + "/" + (maxPage + 1)));
        }
        if (currentPage < maxPage) {
            inventory.setItem(SLOT_NEXT, ItemUtil.createGuiItem(Material.ARROW, "&eNext Page",
                    "&7Page " + (currentPage + 2) + "/" + (maxPage + 1)));
        }

        // The expired view gets only paging and the balance from here; its Collect All button is
        // placed by openExpired.
        if (!currentView.equals("expired")) {
            // Sell button
            inventory.setItem(SLOT_SELL, ItemUtil.createGuiItem(Material.EMERALD, "&a&lSell Item",
                    "&7Hold an item and click here", "&7to list it on the auction house!"));

            // My Listings
            inventory.setItem(SLOT_MY_LISTINGS, ItemUtil.createGuiItem(Material.BOOK, "&6&lYour Listings",
                    "&7View your active listings"));

            // Expired
            inventory.setItem(SLOT_EXPIRED, ItemUtil.createGuiItem(Material.CHEST, "&c&lExpired Items",
                    "&7Collect expired/won items"));

            // Search
            inventory.setItem(SLOT_SEARCH, ItemUtil.createGuiItem(Material.COMPASS, "&e&lSearch",
                    "&7Search auctions by name"));

            // Sort
            SortMode nextSort = sortMode.next();
            // The button shows the current mode's icon and label, with the mode a click switches
            // to listed underneath.
            inventory.setItem(SLOT_SORT, ItemUtil.createGuiItem(sortMode.icon, "&b&lSort: " + MsgUtil.color(sortMode.display),
                    "&7Click to change to:", MsgUtil.color(nextSort.display)));

            // Back
            if (!currentView.equals("main")) {
                // Back appears only in the my-listings and search views.
                inventory.setItem(SLOT_BACK, ItemUtil.createGuiItem(Material.BARRIER, "&c&lBack to All"));
            }
        }

        // Balance
        double balance = plugin.getEconomy().getBalance(player);
        // The balance is read from the economy on each draw, so every refresh shows the current
        // amount.
        inventory.setItem(SLOT_BALANCE, ItemUtil.createGuiItem(Material.GOLD_INGOT, "&6Balance",
                "&7" + MsgUtil.formatMoney(balance)));
    }

    /**
     * Covers the top row (0 to 8), the bottom row (45 to 53) and, for rows 1 to 4, the first and
     * last columns: slots 9, 18, 27, 36 and 17, 26, 35, 44. What remains is exactly the 28
     * ITEM_SLOTS.
     */
    private void fillBorder() {
        var filler = ItemUtil.createFiller(Material.GRAY_STAINED_GLASS_PANE);
        for (int i = 0; i < 9; i++) inventory.setItem(i, filler);
        for (int i = 45; i < SIZE; i++) inventory.setItem(i, filler);
        for (int row = 1; row < 5; row++) {
            inventory.setItem(row * 9, filler);
            inventory.setItem(row * 9 + 8, filler);
        }
    }

    // ═══════════════ GuiHolder ═══════════════

    @Override
    public String getGuiType() {
        // Type key this holder reports through GuiManager.GuiHolder.
        return "auction";
    }

    /**
     * Dispatches a raw slot in order: filter slots first, then bottom-row controls, then item
     * slots. Every branch that matches returns, so a slot is handled at most once, and slots that
     * match nothing, such as border panes, do nothing.
     */
    @Override
    public void handleClick(int slot, boolean isLeftClick, boolean isShiftClick, boolean isRightClick) {
        // Filter buttons
        switch (slot) {
            // Changing the filter resets to page 0, because the filtered list may have fewer pages
            // than the current index.
            case SLOT_FILTER_ALL -> { activeFilter = "all"; currentPage = 0; refreshView(); return; }
            case SLOT_FILTER_WEAPONS -> { activeFilter = "weapons"; currentPage = 0; refreshView(); return; }
            case SLOT_FILTER_ARMOR -> { activeFilter = "armor"; currentPage = 0; refreshView(); return; }
            case SLOT_FILTER_TOOLS -> { activeFilter = "tools"; currentPage = 0; refreshView(); return; }
            case SLOT_FILTER_BLOCKS -> { activeFilter = "blocks"; currentPage = 0; refreshView(); return; }
            case SLOT_FILTER_FOOD -> { activeFilter = "food"; currentPage = 0; refreshView(); return; }
            case SLOT_FILTER_MISC -> { activeFilter = "misc"; currentPage = 0; refreshView(); return; }
        }

        // Navigation; the expired view leaves these buttons out, so there they are border panes
        if (currentView.equals("expired") && (slot == SLOT_MY_LISTINGS || slot == SLOT_SELL
                || slot == SLOT_SEARCH || slot == SLOT_EXPIRED || slot == SLOT_SORT)) return;
        switch (slot) {
            case SLOT_PREV -> {
                // The page check repeats the button's own condition, because at page 0 this slot
                // holds a border pane that can still be clicked.
                if (currentPage > 0) {
                    currentPage--;
                    refreshView();
                }
                return;
            }
            case SLOT_NEXT -> {
                // Uses the same last-page formula as addNavigation, so clicking the pane shown on
                // the last page does nothing.
                int maxPage = displayedListings.isEmpty() ? 0 : (displayedListings.size() - 1) / ITEMS_PER_PAGE;
                if (currentPage < maxPage) {
                    currentPage++;
                    refreshView();
                }
                return;
            }
            case SLOT_MY_LISTINGS -> { openMyListings(); return; }
            case SLOT_EXPIRED -> { openExpired(); return; }
            case SLOT_SEARCH -> {
                // The inventory is closed so the player can type. The callback reopens a view
                // through runTask, which runs it on the server's main thread on a later tick.
                player.closeInventory();
                MsgUtil.sendPrefixed(player, "&eType your search query (or 'cancel'):");
                plugin.getGuiManager().awaitChatInput(player.getUniqueId(), (p, input) -> {
                    if (input.equalsIgnoreCase("cancel")) {
                        Bukkit.getScheduler().runTask(plugin, () -> openMainPage(0));
                    } else {
                        Bukkit.getScheduler().runTask(plugin, () -> openSearch(input));
                    }
                });
                return;
            }
            case SLOT_SORT -> {
                // Cycles to the next sort mode and returns to page 0; refreshView re-sorts only in
                // the main view.
                sortMode = sortMode.next();
                currentPage = 0;
                refreshView();
                return;
            }
            case SLOT_SELL -> {
                handleSellButton();
                return;
            }
            case SLOT_BACK -> {
                // In the expired view this slot is Collect All; elsewhere it is Back, which also
                // clears the category filter.
                if (currentView.equals("expired")) {
                    // Collect all
                    int collected = plugin.getAuctionManager().collectExpired(player);
                    if (collected > 0) {
                        // The message is skipped when nothing was collected, but the view is
                        // reopened either way to show what remains.
                        MsgUtil.sendMessage(player, "auction-collected", Map.of("amount", String.valueOf(collected)));
                    }
                    openExpired();
                } else {
                    activeFilter = "all";
                    openMainPage(0);
                }
                return;
            }
        }

        // Item slots
        if (currentView.equals("expired")) {
            // Expired-view clicks go to handleExpiredClick, which does its own slot mapping and
            // never reaches the listing handlers.
            handleExpiredClick(slot);
            return;
        }

        for (int i = 0; i < ITEM_SLOTS.length; i++) {
            if (ITEM_SLOTS[i] == slot) {
                // Maps slot position to list index: slot 20 is ITEM_SLOTS[8], so on page 1 it
                // selects listing 28 + 8 = 36. Slots past the end of a short last page are
                // ignored.
                int idx = currentPage * ITEMS_PER_PAGE + i;
                if (idx < displayedListings.size()) {
                    handleListingClick(displayedListings.get(idx), isLeftClick, isRightClick);
                }
                return;
            }
        }
    }

    private void handleListingClick(AuctionListing listing, boolean isLeftClick, boolean isRightClick) {
        // The listing object dates from when the page was drawn, so isActive is checked first; an
        // inactive listing triggers a message and a refresh.
        if (!listing.isActive()) {
            MsgUtil.sendPrefixed(player, "&cThis listing is no longer available.");
            refreshView();
            return;
        }

        boolean isMine = listing.getSellerUuid().equals(player.getUniqueId());

        // An owner's left click falls through every branch and does nothing; only a right click
        // cancels.
        if (isMine && isRightClick) {
            // Cancel listing
            if (plugin.getAuctionManager().cancelListing(player, listing.getListingId())) {
                MsgUtil.sendMessage(player, "auction-cancelled");
            }
            refreshView();
            return;
        }

        if (!isMine) {
            if (isLeftClick && listing.hasBuyNow()) {
                // Buy Now
                var result = plugin.getAuctionManager().buyNow(player, listing.getListingId());
                // The success message uses the amount and buy-now price read from this listing
                // object, not values returned by buyNow.
                if (result.success()) {
                    String itemName = ItemUtil.getItemName(listing.getItem());
                    MsgUtil.sendMessage(player, "auction-bought",
                            Map.of("amount", String.valueOf(listing.getItem().getAmount()),
                                    "item", itemName,
                                    "price", MsgUtil.formatMoney(listing.getBuyNowPrice())));
                } else {
                    MsgUtil.sendPrefixed(player, "&c" + result.error());
                }
                // Refreshed after both success and failure so the page shows the listing's new
                // state.
                refreshView();
            } else if (isRightClick || (isLeftClick && !listing.hasBuyNow())) {
                // Place bid via chat
                promptBid(listing);
            }
        }
    }

    private void promptBid(AuctionListing listing) {
        player.closeInventory();
        // The minimum shown to the player is the starting price when there are no bids; otherwise
        // it is the current bid raised by the auction.min-bid-increment fraction, so a current bid
        // of 100 with the default 0.05 gives 105. placeBid's result decides whether a bid is
        // accepted.
        double minBid = listing.hasBids()
                ? listing.getCurrentBid() * (1 + plugin.getConfig().getDouble("auction.min-bid-increment", 0.05))
                : listing.getStartingPrice();

        String itemName = ItemUtil.getItemName(listing.getItem());
        MsgUtil.sendPrefixed(player, "&6Bidding on: &e" + listing.getItem().getAmount() + "x " + itemName);
        MsgUtil.sendPrefixed(player, "&eEnter your bid (minimum: &6" + MsgUtil.formatMoney(minBid) + "&e) or 'cancel':");

        plugin.getGuiManager().awaitChatInput(player.getUniqueId(), (p, input) -> {
            if (input.equalsIgnoreCase("cancel")) {
                Bukkit.getScheduler().runTask(plugin, () -> refreshView());
                return;
            }
            try {
                // Text that isn't a number, such as "100 coins", lands in the catch and gets a
                // message; the view is refreshed afterwards in every case except cancel.
                double bid = Double.parseDouble(input);
                var result = plugin.getAuctionManager().placeBid(player, listing.getListingId(), bid);
                if (result.success()) {
                    MsgUtil.sendMessage(player, "auction-bid",
                            Map.of("amount", String.valueOf(listing.getItem().getAmount()),
                                    "item", itemName,
                                    "price", MsgUtil.formatMoney(bid)));
                } else {
                    MsgUtil.sendPrefixed(player, "&c" + result.error());
                }
            } catch (NumberFormatException e) {
                MsgUtil.sendPrefixed(player, "&cInvalid amount.");
            }
            Bukkit.getScheduler().runTask(plugin, () -> refreshView());
        });
    }

    /**
     * Uses the same slot-to-index mapping as handleClick. Any filled slot calls collectExpired for
     * the player, the same call the Collect All button makes, and empty slots are ignored.
     */
    private void handleExpiredClick(int slot) {
        for (int i = 0; i < ITEM_SLOTS.length; i++) {
            if (ITEM_SLOTS[i] == slot) {
                int idx = currentPage * ITEMS_PER_PAGE + i;
                if (idx < displayedListings.size()) {
                    int collected = plugin.getAuctionManager().collectExpired(player);
                    if (collected > 0) {
                        MsgUtil.sendMessage(player, "auction-collected", Map.of("amount", String.valueOf(collected)));
                    }
                    openExpired();
                }
                return;
            }
        }
    }

    /**
     * Runs a four-step chat dialog for starting price, buyout, duration and confirmation, with
     * each step registered through awaitChatInput from inside the previous step's callback.
     * handItem and amount are captured now and checked again before the listing is created.
     */
    private void handleSellButton() {
        // Check permission
        if (!player.hasPermission("fennevia.auction.sell")) {
            MsgUtil.sendMessage(player, "no-permission");
            return;
        }

        // Check if player is holding an item
        ItemStack handItem = player.getInventory().getItemInMainHand();
        // An empty hand ends here without closing the inventory, so the player stays in the GUI.
        if (handItem.getType().isAir()) {
            MsgUtil.sendPrefixed(player, "&cHold the item you want to sell first, then click Sell!");
            return;
        }

        // Get item info
        player.closeInventory();
        String itemName = ItemUtil.getItemName(handItem);
        int amount = handItem.getAmount();

        MsgUtil.send(player, "");
        MsgUtil.sendPrefixed(player, "&6&l--- Listing Item ---");
        MsgUtil.sendPrefixed(player, "&7Item: &e" + amount + "x " + itemName);
        MsgUtil.send(player, "");
        MsgUtil.sendPrefixed(player, "&eType the &6starting auction price &e(or 'cancel'):");

        plugin.getGuiManager().awaitChatInput(player.getUniqueId(), (p, priceInput) -> {
            if (priceInput.equalsIgnoreCase("cancel")) {
                MsgUtil.sendPrefixed(p, "&cListing cancelled.");
                Bukkit.getScheduler().runTask(plugin, () -> openMainPage(0));
                return;
            }

            double startingPrice;
            try {
                startingPrice = Double.parseDouble(priceInput);
                // Zero or negative prices are sent to the same catch as unparseable text, which
                // cancels the listing.
                if (startingPrice <= 0) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                MsgUtil.sendPrefixed(p, "&cInvalid price. Listing cancelled.");
                Bukkit.getScheduler().runTask(plugin, () -> openMainPage(0));
                return;
            }

            MsgUtil.sendPrefixed(p, "&eType the &6buyout price &e(or 'none' for auction only):");
            plugin.getGuiManager().awaitChatInput(p.getUniqueId(), (p2, buyoutInput) -> {
                // -1 stands for no buyout; later checks use stepBuyout > 0 to tell the two cases
                // apart.
                double buyoutPrice = -1;
                // These four words skip parsing. Zero or negative numbers silently mean no buyout,
                // and a buyout at or below the starting price is dropped with a message, so start
                // 100 with buyout 100 gives none.
                if (!buyoutInput.equalsIgnoreCase("none") && !buyoutInput.equalsIgnoreCase("no")
                        && !buyoutInput.equalsIgnoreCase("skip") && !buyoutInput.equalsIgnoreCase("cancel")) {
                    try {
                        buyoutPrice = Double.parseDouble(buyoutInput);
                        if (buyoutPrice <= 0) {
                            buyoutPrice = -1;
                        } else if (buyoutPrice <= startingPrice) {
                            MsgUtil.sendPrefixed(p2, "&cBuyout must be higher than starting price. Setting to none.");
                            buyoutPrice = -1;
                        }
                    } catch (NumberFormatException e) {
                        MsgUtil.sendPrefixed(p2, "&cInvalid number. Listing without buyout.");
                        buyoutPrice = -1;
                    }
                }

                // Checked after the parse block, which leaves "cancel" at -1, so cancel aborts the
                // whole listing rather than only skipping the buyout.
                if (buyoutInput.equalsIgnoreCase("cancel")) {
                    MsgUtil.sendPrefixed(p2, "&cListing cancelled.");
                    Bukkit.getScheduler().runTask(plugin, () -> openMainPage(0));
                    return;
                }

                // Copied into a final local because buyoutPrice is reassigned and the nested
                // lambdas can capture only effectively final variables.
                final double stepBuyout = buyoutPrice;

                // Step 3: Duration selection
                MsgUtil.sendPrefixed(p2, "&eHow long should the auction last? &6(30m, 1h, 6h, 12h, 24h, 3d, 5d)");
                MsgUtil.sendPrefixed(p2, "&7Type a duration or 'cancel'. Examples: &f30m&7, &f2h&7, &f1d");

                plugin.getGuiManager().awaitChatInput(p2.getUniqueId(), (p3, durationInput) -> {
                    if (durationInput.equalsIgnoreCase("cancel")) {
                        MsgUtil.sendPrefixed(p3, "&cListing cancelled.");
                        Bukkit.getScheduler().runTask(plugin, () -> openMainPage(0));
                        return;
                    }

                    // parseDuration returns -1 for text it can't read; negative inputs such as
                    // "-2h" give -120 and are also rejected here.
                    int durationMinutes = parseDuration(durationInput);
                    if (durationMinutes < 0) {
                        MsgUtil.sendPrefixed(p3, "&cInvalid duration. Use e.g. 30m, 2h, 1d. Listing cancelled.");
                        Bukkit.getScheduler().runTask(plugin, () -> openMainPage(0));
                        return;
                    }

                    // Clamp to reasonable range (30 min to 5 days)
                    durationMinutes = Math.max(30, Math.min(7200, durationMinutes));

                    // Calculate fee
                    double fee = plugin.getConfig().getDouble("auction.listing-fee", 10.0)
                            + startingPrice * plugin.getConfig().getDouble("auction.listing-fee-percent", 0.02);

                    // Formatted after clamping, so the confirmation shows the duration actually
                    // used: 7d gives 10080 minutes, which is clamped to 7200 and shown as "5
                    // days".
                    String durationStr = formatDuration(durationMinutes);

                    // Step 4: Confirmation
                    MsgUtil.send(p3, "");
                    MsgUtil.sendPrefixed(p3, "&6&l--- Confirm Listing ---");
                    MsgUtil.sendPrefixed(p3, "&7Item: &e" + amount + "x " + itemName);
                    MsgUtil.sendPrefixed(p3, "&7Starting Price: &a" + MsgUtil.formatMoney(startingPrice));
                    if (stepBuyout > 0) {
                        MsgUtil.sendPrefixed(p3, "&7Buyout Price: &e" + MsgUtil.formatMoney(stepBuyout));
                    } else {
                        MsgUtil.sendPrefixed(p3, "&7Buyout Price: &8None (auction only)");
                    }
                    MsgUtil.sendPrefixed(p3, "&7Duration: &f" + durationStr);
                    // The fee shown here is computed from config; with the defaults, a starting
                    // price of 1000 gives 10 + 1000 * 0.02 = 30. The success message later reports
                    // result.fee() instead.
                    MsgUtil.sendPrefixed(p3, "&7Listing Fee: &c" + MsgUtil.formatMoney(fee));
                    MsgUtil.send(p3, "");
                    MsgUtil.sendPrefixed(p3, "&aType 'yes' to confirm &7or &ctype 'no' to cancel:");

                    final int finalDuration = durationMinutes;
                    plugin.getGuiManager().awaitChatInput(p3.getUniqueId(), (p4, confirm) -> {
                        // Only yes, y or confirm, in any letter case, go ahead; any other reply
                        // cancels.
                        if (!confirm.equalsIgnoreCase("yes") && !confirm.equalsIgnoreCase("y")
                                && !confirm.equalsIgnoreCase("confirm")) {
                            MsgUtil.sendPrefixed(p4, "&cListing cancelled.");
                            Bukkit.getScheduler().runTask(plugin, () -> openMainPage(0));
                            return;
                        }

                        // Verify item is still in hand
                        ItemStack currentHand = p4.getInventory().getItemInMainHand();
                        // The stack in hand now must be the one captured when Sell was clicked:
                        // the same item and amount, as the messages show.
                        if (currentHand.getType().isAir() || !currentHand.isSimilar(handItem)
                                || currentHand.getAmount() != amount) {
                            MsgUtil.sendPrefixed(p4, "&cYou're no longer holding the item. Listing cancelled.");
                            Bukkit.getScheduler().runTask(plugin, () -> openMainPage(0));
                            return;
                        }

                        // createListingMinutes receives the stack now in hand and runs through
                        // runTask on the main thread, together with the reopening of the main
                        // page.
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            var result = plugin.getAuctionManager().createListingMinutes(p4,
                                    currentHand, startingPrice, stepBuyout, finalDuration);
                            if (result.success()) {
                                String durationDisplay = formatDuration(finalDuration);
                                MsgUtil.send(p4, "");
                                MsgUtil.sendPrefixed(p4, "&a&lItem listed successfully!");
                                MsgUtil.sendPrefixed(p4, "&7" + amount + "x " + itemName + " &7for &a"
                                        + MsgUtil.formatMoney(startingPrice) +
                                        (stepBuyout > 0 ? " &7(Buyout: &e" + MsgUtil.formatMoney(stepBuyout) + "&7)" : "")
                                        + " &7for &f" + durationDisplay);
                                MsgUtil.sendPrefixed(p4, "&7Fee charged: &c" + MsgUtil.formatMoney(result.fee()));
                            } else if (result.errorKey() != null) {
                                // Some error keys get custom text: the fee shortfall quotes
                                // result.fee(), and the listing cap reads
                                // auction.max-listings-per-player with default 10. Other keys are
                                // sent unchanged as message keys.
                                switch (result.errorKey()) {
                                    case "not-enough-money" -> MsgUtil.sendPrefixed(p4,
                                            "&cYou need " + MsgUtil.formatMoney(result.fee()) + " for the listing fee.");
                                    case "auction-max-listings" -> {
                                        int max = plugin.getConfig().getInt("auction.max-listings-per-player", 10);
                                        MsgUtil.sendMessage(p4, "auction-max-listings", Map.of("max", String.valueOf(max)));
                                    }
                                    case "not-enough-items" -> MsgUtil.sendPrefixed(p4, "&cYou don't have enough items.");
                                    default -> MsgUtil.sendMessage(p4, result.errorKey());
                                }
                            }
                            // The main page reopens whether the listing succeeded or failed,
                            // including a failure with a null errorKey.
                            openMainPage(0);
                        });
                    });
                });
            });
        });
    }

    /**
     * Parse a duration string like "30m", "2h", "1d" into minutes.
     * Also accepts plain numbers (treated as hours).
     */
    private int parseDuration(String input) {
        // Plain integers count as hours: "2" gives 120 minutes and "45" gives 2700.
        input = input.trim().toLowerCase();
        try {
            int plain = Integer.parseInt(input);
            return plain * 60; // treat plain numbers as hours
        } catch (NumberFormatException ignored) {}

        try {
            // The suffix picks the unit, and the unit is then stripped before parsing.
            // "30min" gives 30, "2hrs" gives 120 and "1d" gives 1440; "1.5h" can't be read.
            if (input.endsWith("m") || input.endsWith("min")) {
                // The regex strips the trailing run of letters and spaces, so "5 m" becomes "5".
                return Integer.parseInt(input.replaceAll("[a-z\\s]+$", ""));
            } else if (input.endsWith("h") || input.endsWith("hr") || input.endsWith("hrs")) {
                return Integer.parseInt(input.replaceAll("[a-z\\s]+$", "")) * 60;
            } else if (input.endsWith("d") || input.endsWith("day") || input.endsWith("days")) {
                return Integer.parseInt(input.replaceAll("[a-z\\s]+$", "")) * 60 * 24;
            }
        } catch (NumberFormatException ignored) {}

        // Zero is a valid return, for example from "0m", and the caller clamps it up to 30.
        return -1; // invalid
    }

    /**
     * Picks units by size: 45 gives "45 minutes", 90 gives "1h 30m", 120 gives "2 hours", 1500
     * gives "1d 1h" and 7200 gives "5 days". Leftover minutes are dropped once days are shown.
     */
    private String formatDuration(int minutes) {
        if (minutes < 60) {
            return minutes + " minutes";
        } else if (minutes < 1440) {
            int h = minutes / 60;
            int m = minutes % 60;
            return m > 0 ? h + "h " + m + "m" : h + " hours";
        } else {
            int d = minutes / 1440;
            int h = (minutes % 1440) / 60;
            return h > 0 ? d + "d " + h + "h" : d + " days";
        }
    }

    /**
     * Reopens the current view at the current page and reloads its listings; the main view also
     * reapplies filter and sort. A page index beyond the reloaded list just shows empty item
     * slots.
     */
    private void refreshView() {
        switch (currentView) {
            case "main" -> openMainPage(currentPage);
            case "my-listings" -> openMyListings(currentPage);
            case "expired" -> openExpired(currentPage);
            case "search" -> openSearch(searchQuery, currentPage);
        }
    }
}
