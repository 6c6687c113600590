/*
 * Drives a per-player 54-slot chest shop with three views: a category grid, paged item lists for
 * one category, and paged search results. Every open method registers the instance with the GUI
 * manager, builds a fresh inventory, draws the glass border and content, and opens it, so the
 * fields below always describe whichever view was drawn last. Clicks come back through
 * handleClick, which picks a handler by currentView and slot. Buying and selling go through the
 * shop manager, and a scheduled task redraws the category page so prices and balance are
 * refreshed.
 */
package com.fennevia.gui;

import com.fennevia.FenneVia;
import com.fennevia.economy.PriceEngine;
import com.fennevia.shop.ShopManager;
import com.fennevia.util.ItemUtil;
import com.fennevia.util.MsgUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ShopGui implements GuiManager.GuiHolder {

    private final FenneVia plugin;
    private final Player player;
    /**
     * Replaced by a new inventory on every open call; the click handlers only read slot numbers
     * and never read this object.
     */
    private Inventory inventory;
    /**
     * Holds "categories", a category id, or "search"; handleClick only tests for "categories", so
     * the other values all lead to the paged-item handling.
     */
    private String currentView = "categories";
    private String currentCategory = null;
    /**
     * Zero-based page index shared by drawing and click mapping; it must match the drawn page, or
     * clicks resolve to the wrong material.
     */
    private int currentPage = 0;
    /**
     * The materials behind the current item view, indexed as page * ITEMS_PER_PAGE + position in
     * ITEM_SLOTS.
     */
    private List<Material> currentItems = new ArrayList<>();
    /**
     * While non-null, openCategory shows search results instead of the category's own items; only
     * openCategories and the Back button clear it.
     */
    private String searchQuery = null;

    // Layout constants
    private static final int ROWS = 6;
    private static final int SIZE = 54;
    /**
     * Must equal ITEM_SLOTS.length: populateItems loops over the slot array while paging uses this
     * constant.
     */
    private static final int ITEMS_PER_PAGE = 28; // centre slots

    // Slots
    private static final int[] ITEM_SLOTS = {
            10,11,12,13,14,15,16,
            19,20,21,22,23,24,25,
            28,29,30,31,32,33,34,
            37,38,39,40,41,42,43};
    /**
     * Navigation buttons sit on the bottom border row (45-53), so any button left out keeps the
     * glass filler.
     */
    private static final int SLOT_PREV = 45;
    private static final int SLOT_BACK = 47;
    private static final int SLOT_SEARCH = 49;
    private static final int SLOT_SELL_ALL = 48;
    private static final int SLOT_INFO = 50;
    private static final int SLOT_NEXT = 53;

    /**
     * Opens nothing; a caller must use one of the open methods before clicks have meaning.
     */
    public ShopGui(FenneVia plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
    }

    /**
     * Resets the category and search state so later clicks go to handleCategoryClick and later
     * category opens show the category's own items.
     */
    public void openCategories() {
        currentView = "categories";
        currentCategory = null;
        searchQuery = null;
        plugin.getGuiManager().registerGui(player.getUniqueId(), this);

        String title = plugin.getConfig().getString("shop.gui-title", "&8&l✦ &6&lFenneVia Shop &8&l✦");
        inventory = Bukkit.createInventory(null, SIZE, MsgUtil.color(title));
        fillBorder();

        // Category icons
        for (ShopManager.ShopCategory cat : plugin.getShopManager().getCategories()) {
            int slot = cat.getSlot();
            // Config slots 0-8 map to inventory slots 19-27, e.g. slot 0 goes to 19 and slot 4 to
            // 23; other values are not drawn.
            if (slot >= 0 && slot <= 8) {
                int guiSlot = 19 + slot; // Row 3
                ItemStack icon = ItemUtil.createGuiItem(cat.getIcon(),
                        cat.getDisplayName(), "", "&7Items: &f" + cat.getItems().size(),
                        "", "&eClick to browse");
                // Drawn after fillBorder, so an icon replaces the filler in border slots 26 and
                // 27.
                inventory.setItem(guiSlot, icon);
            }
        }

        // Balance display
        double balance = plugin.getEconomy().getBalance(player);
        inventory.setItem(SLOT_INFO, ItemUtil.createGuiItem(Material.GOLD_INGOT,
                "&6Your Balance", "&7" + MsgUtil.formatMoney(balance)));

        // Search button
        inventory.setItem(SLOT_SEARCH, ItemUtil.createGuiItem(Material.COMPASS,
                "&e&lSearch Items", "&7Click to search for items", "&7Type in chat after clicking"));

        player.openInventory(inventory);
    }

    /**
     * An unknown id falls back to the category grid. Uses a linear scan of the categories because
     * they are looked up by id here.
     */
    public void openCategory(String categoryId, int page) {
        ShopManager.ShopCategory category = null;
        for (ShopManager.ShopCategory cat : plugin.getShopManager().getCategories()) {
            if (cat.getId().equals(categoryId)) { category = cat; break; }
        }
        if (category == null) { openCategories(); return; }

        plugin.getGuiManager().registerGui(player.getUniqueId(), this);
        currentView = categoryId;
        currentCategory = categoryId;
        currentPage = page;

        // Paging out of a search started inside a category calls this method again with
        // currentCategory still set; this branch keeps it showing the search results under a
        // search title.
        if (searchQuery != null) {
            currentItems = plugin.getShopManager().searchItems(searchQuery);
        } else {
            currentItems = new ArrayList<>(category.getItems());
        }

        String title = searchQuery != null ? MsgUtil.color("&8Search: &f" + searchQuery)
                : MsgUtil.color(category.getDisplayName());
        inventory = Bukkit.createInventory(null, SIZE, title);
        fillBorder();

        populateItems();
        addNavigation();
        player.openInventory(inventory);
    }

    public void openSearchResults(String query) {
        openSearchResults(query, 0);
    }

    /**
     * Leaves currentCategory unchanged: a search started from the grid pages through this method,
     * while one started inside a category pages through openCategory.
     */
    private void openSearchResults(String query, int page) {
        plugin.getGuiManager().registerGui(player.getUniqueId(), this);
        searchQuery = query;
        currentPage = page;
        currentItems = plugin.getShopManager().searchItems(query);
        currentView = "search";

        String title = MsgUtil.color("&8Search: &f" + query + " &8(" + currentItems.size() + " results)");
        inventory = Bukkit.createInventory(null, SIZE, title);
        fillBorder();
        populateItems();
        addNavigation();
        player.openInventory(inventory);
    }

    private void populateItems() {
        PriceEngine priceEngine = plugin.getPriceEngine();
        boolean stockEnabled = plugin.getConfig().getBoolean("shop.stock-enabled", false);

        // Page 1 covers indices 28 to 55, cut to the list size; slots past end are set to null so
        // a short last page shows no leftovers from a reused layout.
        int start = currentPage * ITEMS_PER_PAGE;
        int end = Math.min(start + ITEMS_PER_PAGE, currentItems.size());

        for (int i = 0; i < ITEM_SLOTS.length; i++) {
            int itemIndex = start + i;
            if (itemIndex >= end) {
                inventory.setItem(ITEM_SLOTS[i], null);
                continue;
            }
            Material mat = currentItems.get(itemIndex);
            double buyPrice = priceEngine.getBuyPrice(mat);
            double sellPrice = priceEngine.getSellPrice(mat);
            double change = priceEngine.getPriceChange(mat);
            List<String> lore = ItemUtil.buildShopLore(buyPrice, sellPrice, change,
                    999, stockEnabled);

            ItemStack display = new ItemStack(mat);
            ItemMeta meta = display.getItemMeta();
            // When the material has no item meta, the bare stack is shown without name or price
            // lore.
            if (meta != null) {
                meta.setDisplayName(MsgUtil.color("&f" + ItemUtil.formatMaterialName(mat)));
                meta.setLore(lore);
                display.setItemMeta(meta);
            }
            inventory.setItem(ITEM_SLOTS[i], display);
        }
    }

    private void addNavigation() {
        // Integer division gives the last page index, e.g. 60 items gives 59 / 28 = 2, shown as 3
        // pages; an empty list gives 0, so no Next button.
        int maxPage = (currentItems.size() - 1) / ITEMS_PER_PAGE;

        if (currentPage > 0) {
            // The label shows the target page as a one-based number: from index 2 Previous reads
            // "Page 2/3" and Next from index 0 reads "Page 2/3".
            inventory.setItem(SLOT_PREV, ItemUtil.createGuiItem(Material.ARROW, "&ePrevious Page",
                    "&7Page " + currentPage + "/" + (maxPage + 1)));
        }
        if (currentPage < maxPage) {
            inventory.setItem(SLOT_NEXT, ItemUtil.createGuiItem(Material.ARROW, "&eNext Page",
                    "&7Page " + (currentPage + 2) + "/" + (maxPage + 1)));
        }
        inventory.setItem(SLOT_BACK, ItemUtil.createGuiItem(Material.BARRIER, "&c&lBack to Categories"));
        inventory.setItem(SLOT_SEARCH, ItemUtil.createGuiItem(Material.COMPASS, "&e&lSearch Items", "&7Click to search"));
        inventory.setItem(SLOT_SELL_ALL, ItemUtil.createGuiItem(Material.HOPPER, "&a&lSell All",
                "&7Sell all sellable items", "&7in your inventory"));

        double balance = plugin.getEconomy().getBalance(player);
        inventory.setItem(SLOT_INFO, ItemUtil.createGuiItem(Material.GOLD_INGOT, "&6Your Balance",
                "&7" + MsgUtil.formatMoney(balance)));
    }

    /**
     * Covers the top row 0-8, the bottom row 45-53, and the left and right columns of rows 1-4 (9,
     * 17, 18, 26 and so on); it must run before content so buttons and icons overwrite it.
     */
    private void fillBorder() {
        ItemStack filler = ItemUtil.createFiller(Material.BLACK_STAINED_GLASS_PANE);
        for (int i = 0; i < 9; i++) inventory.setItem(i, filler);
        for (int i = 45; i < SIZE; i++) inventory.setItem(i, filler);
        for (int row = 1; row < 5; row++) {
            inventory.setItem(row * 9, filler);
            inventory.setItem(row * 9 + 8, filler);
        }
    }

    @Override public String getGuiType() { return "shop"; }

    @Override
    public void handleClick(int slot, boolean isLeftClick, boolean isShiftClick, boolean isRightClick) {
        // The grid has its own slot meanings, so it is handled before the shared navigation slots.
        if (currentView.equals("categories")) {
            handleCategoryClick(slot);
            return;
        }

        // Navigation
        switch (slot) {
            case SLOT_PREV -> {
                // Decrements the page before redrawing because the open methods read currentPage
                // back from the argument.
                if (currentPage > 0) {
                    currentPage--;
                    if (currentCategory != null) openCategory(currentCategory, currentPage);
                    else openSearchResults(searchQuery, currentPage);
                }
                return;
            }
            case SLOT_NEXT -> {
                int maxPage = (currentItems.size() - 1) / ITEMS_PER_PAGE;
                if (currentPage < maxPage) {
                    currentPage++;
                    if (currentCategory != null) openCategory(currentCategory, currentPage);
                    else openSearchResults(searchQuery, currentPage);
                }
                return;
            }
            case SLOT_BACK -> {
                searchQuery = null;
                openCategories();
                return;
            }
            case SLOT_SEARCH -> {
                // The inventory is closed so the player can type; the callback later opens a first
                // results page, or the grid on "cancel".
                player.closeInventory();
                MsgUtil.sendPrefixed(player, "&eType your search query in chat (or 'cancel' to cancel):");
                plugin.getGuiManager().awaitChatInput(player.getUniqueId(), (p, input) -> {
                    if (input.equalsIgnoreCase("cancel")) openCategories();
                    else openSearchResults(input);
                });
                return;
            }
            case SLOT_SELL_ALL -> {
                handleSellAll();
                return;
            }
        }

        // Item clicks
        for (int i = 0; i < ITEM_SLOTS.length; i++) {
            if (ITEM_SLOTS[i] == slot) {
                // Maps a slot to a list index, e.g. page 1 and slot 10 (position 0) give index 28;
                // the bounds check ignores empty slots on a short last page.
                int itemIndex = currentPage * ITEMS_PER_PAGE + i;
                if (itemIndex < currentItems.size()) {
                    Material mat = currentItems.get(itemIndex);
                    handleItemClick(mat, isLeftClick, isShiftClick, isRightClick);
                }
                return;
            }
        }
    }

    /**
     * Search is checked first; any other slot is matched against 19 + category slot, the mapping
     * openCategories draws with.
     */
    private void handleCategoryClick(int slot) {
        if (slot == SLOT_SEARCH) {
            player.closeInventory();
            MsgUtil.sendPrefixed(player, "&eType your search query in chat (or 'cancel' to cancel):");
            plugin.getGuiManager().awaitChatInput(player.getUniqueId(), (p, input) -> {
                if (input.equalsIgnoreCase("cancel")) openCategories();
                else openSearchResults(input);
            });
            return;
        }

        for (ShopManager.ShopCategory cat : plugin.getShopManager().getCategories()) {
            if (19 + cat.getSlot() == slot) {
                openCategory(cat.getId(), 0);
                return;
            }
        }
    }

    private void handleItemClick(Material mat, boolean isLeftClick, boolean isShiftClick, boolean isRightClick) {
        // Shift turns a plain sell into a whole-stack sell; a shift-left buy asks for a typed
        // quantity instead.
        int amount = isShiftClick ? 64 : 1;

        if (isLeftClick) {
            // Buy
            if (!player.hasPermission("fennevia.shop.buy")) {
                MsgUtil.sendMessage(player, "no-permission");
                return;
            }

            if (isShiftClick) {
                player.closeInventory();
                MsgUtil.sendPrefixed(player, "&eHow many &6" + ItemUtil.formatMaterialName(mat) + " &ewould you like to buy? (Type a number or 'cancel')");
                plugin.getGuiManager().awaitChatInput(player.getUniqueId(), (p, input) -> {
                    if (input.equalsIgnoreCase("cancel")) {
                        if (currentCategory != null) openCategory(currentCategory, currentPage);
                        else openCategories();
                        return;
                    }
                    try {
                        int qty = Integer.parseInt(input);
                        // Zero, negative and non-numeric input send an error. Zero and negative
                        // input also return before the redraw, leaving the inventory closed;
                        // non-numeric input still reaches the scheduled redraw.
                        if (qty <= 0) {
                            MsgUtil.sendPrefixed(p, "&cInvalid amount.");
                            return;
                        }
                        performBuy(mat, qty);
                    } catch (NumberFormatException e) {
                        MsgUtil.sendPrefixed(p, "&cInvalid number.");
                    }
                    
                    // Re-open GUI
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (currentCategory != null) openCategory(currentCategory, currentPage);
                        else openCategories();
                    });
                });
                return;
            }
            
            performBuy(mat, amount);
            // Redraws on a later tick through the scheduler, and only inside a category; a search
            // view keeps the inventory drawn before the purchase.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (currentCategory != null) openCategory(currentCategory, currentPage);
            });

        } else if (isRightClick) {
            // Sell
            if (!player.hasPermission("fennevia.shop.sell")) {
                MsgUtil.sendMessage(player, "no-permission");
                return;
            }

            if (isShiftClick) {
                // Shift right-click sells every unit of the material the player holds, counted
                // before the sale.
                int has = ItemUtil.countInInventory(player.getInventory(), mat);
                if (has > 0) {
                    performSell(mat, has);
                } else {
                    MsgUtil.sendMessage(player, "not-enough-items", Map.of("item", ItemUtil.formatMaterialName(mat)));
                }
            } else {
                performSell(mat, amount);
            }
            
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (currentCategory != null) openCategory(currentCategory, currentPage);
            });
        }
    }

    private void performBuy(Material mat, int amount) {
        ShopManager.BuyResult result = plugin.getShopManager().buyItem(player, mat, amount);
        if (result.success()) {
            double tax = result.tax();
            // Any tax of zero or below is shown as a formatted zero.
            String taxStr = tax > 0 ? MsgUtil.formatMoney(tax) : MsgUtil.formatMoney(0.0);
            MsgUtil.sendMessage(player, "shop-buy-success", Map.of(
                    "amount", String.valueOf(amount),
                    "item", ItemUtil.formatMaterialName(mat),
                    "total", MsgUtil.formatMoney(result.total()),
                    "tax", taxStr
            ));
        } else {
            // A failure with no error key sends no message.
            if (result.errorKey() != null) {
                if (result.errorKey().equals("not-enough-money")) {
                    // For this error the price placeholder is filled from result.total() and the
                    // balance placeholder from result.tax().
                    MsgUtil.sendMessage(player, result.errorKey(),
                            Map.of("price", MsgUtil.formatMoney(result.total()), "balance", MsgUtil.formatMoney(result.tax())));
                } else {
                    MsgUtil.sendMessage(player, result.errorKey(), Map.of("item", ItemUtil.formatMaterialName(mat)));
                }
            }
        }
    }

    private void performSell(Material mat, int amount) {
        ShopManager.SellResult result = plugin.getShopManager().sellItem(player, mat, amount);
        if (result.success()) {
            // Reports result.amountSold(), not the requested amount, so the message shows what the
            // shop manager actually took.
            MsgUtil.sendMessage(player, "shop-sell-success", Map.of(
                    "amount", String.valueOf(result.amountSold()),
                    "item", ItemUtil.formatMaterialName(mat),
                    "total", MsgUtil.formatMoney(result.total()),
                    "tax", MsgUtil.formatMoney(result.tax())
            ));
        } else if (result.errorKey() != null) {
            MsgUtil.sendMessage(player, result.errorKey(), Map.of("item", ItemUtil.formatMaterialName(mat)));
        }
    }

    /**
     * Walks every Material and sells the full held count of each item with a positive sell price;
     * failed sales add nothing to the totals and are not reported.
     */
    private void handleSellAll() {
        int totalSold = 0;
        double totalEarned = 0;
        PriceEngine priceEngine = plugin.getPriceEngine();

        for (Material mat : Material.values()) {
            // Air and non-item materials are skipped before the inventory is counted.
            if (mat.isItem() && !mat.isAir() && priceEngine.getSellPrice(mat) > 0.0) {
                int has = ItemUtil.countInInventory(player.getInventory(), mat);
                if (has > 0) {
                    ShopManager.SellResult result = plugin.getShopManager().sellItem(player, mat, has);
                    if (result.success()) {
                        totalSold += result.amountSold();
                        totalEarned += result.total();
                    }
                }
            }
        }

        if (totalSold > 0) {
            MsgUtil.sendPrefixed(player, "&aSold &e" + totalSold + " items &afor &e" + MsgUtil.formatMoney(totalEarned) + "&a.");
        } else {
            MsgUtil.sendPrefixed(player, "&cNo sellable items found in your inventory.");
        }
        // Re-open GUI
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (currentCategory != null) openCategory(currentCategory, currentPage);
        });
    }
}
