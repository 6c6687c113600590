package com.fennevia.gui;

import com.fennevia.FenneVia;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Central manager for all custom GUI instances.
 * Tracks open GUIs per player and handles chat-input callbacks.
 * <p>
 * All GUIs implement {@link GuiHolder} and are managed by this class.
 */
public class GuiManager {

    private final FenneVia plugin;
    /**
     * Each player has at most one tracked GUI, and opening another replaces it.
     */
    private final Map<UUID, GuiHolder> openGuis = new ConcurrentHashMap<>();
    private final Map<UUID, ChatInputHandler> chatInputHandlers = new ConcurrentHashMap<>();

    public GuiManager(FenneVia plugin) {
        this.plugin = plugin;
    }

    // ===== Shop GUIs =====

    /**
     * Opens the shop category selection GUI for a player.
     */
    public void openShopCategories(Player player) {
        ShopGui gui = new ShopGui(plugin, player);
        openGuis.put(player.getUniqueId(), gui);
        gui.openCategories();
    }

    /**
     * Opens a category page in the shop.
     */
    public void openShopCategory(Player player, String categoryId, int page) {
        // Reuse or create ShopGui
        ShopGui gui;
        // An open ShopGui is reused so that category page navigation keeps the same instance. Any
        // other GUI type is replaced.
        GuiHolder current = openGuis.get(player.getUniqueId());
        if (current instanceof ShopGui sg) {
            gui = sg;
        } else {
            gui = new ShopGui(plugin, player);
            openGuis.put(player.getUniqueId(), gui);
        }
        gui.openCategory(categoryId, page);
    }

    // ===== Auction GUIs =====

    /**
     * Opens the auction house main browse page.
     */
    public void openAuctionHouse(Player player, int page) {
        AuctionGui gui = new AuctionGui(plugin, player);
        openGuis.put(player.getUniqueId(), gui);
        gui.openMainPage(page);
    }

    /**
     * Opens the player's own auction listings page.
     */
    public void openAuctionMyListings(Player player) {
        AuctionGui gui = new AuctionGui(plugin, player);
        openGuis.put(player.getUniqueId(), gui);
        gui.openMyListings();
    }

    /**
     * Opens the expired auctions page.
     */
    public void openAuctionExpired(Player player) {
        AuctionGui gui = new AuctionGui(plugin, player);
        openGuis.put(player.getUniqueId(), gui);
        gui.openExpired();
    }

    // ===== Trade GUIs =====

    /**
     * Opens the trading system GUI for a player.
     */
    public void openTradeGui(Player player) {
        TradeGui gui = new TradeGui(plugin, player);
        openGuis.put(player.getUniqueId(), gui);
        gui.open();
    }

    // ===== GUI tracking =====

    /**
     * Registers a GUI as open for a player.
     */
    public void registerGui(UUID playerUuid, GuiHolder gui) {
        openGuis.put(playerUuid, gui);
    }

    /**
     * Gets the currently open GUI for a player, or null.
     */
    public GuiHolder getOpenGui(UUID playerUuid) {
        return openGuis.get(playerUuid);
    }

    /**
     * Removes a player from the open GUI tracking.
     */
    public void removeGui(UUID playerUuid) {
        // Pending chat input is not cancelled here and must be cleared separately.
        openGuis.remove(playerUuid);
    }

    /**
     * Closes all open GUIs for all players and clears pending chat input.
     */
    public void closeAll() {
        // Players who are offline are skipped, but their entries are still cleared below.
        for (UUID uuid : openGuis.keySet()) {
            Player p = plugin.getServer().getPlayer(uuid);
            if (p != null) p.closeInventory();
        }
        openGuis.clear();
        chatInputHandlers.clear();
    }

    // ===== Chat-input flow =====

    /**
     * Registers a pending chat-input request for a player.
     */
    public void awaitChatInput(UUID playerUuid, ChatInputHandler handler) {
        // A new request replaces any handler still pending for the player.
        chatInputHandlers.put(playerUuid, handler);
    }

    /**
     * Gets and removes the pending chat-input handler for a player.
     */
    public ChatInputHandler getChatInputHandler(UUID playerUuid) {
        // The handler is removed as it is fetched, so each pending input is handled at most once.
        return chatInputHandlers.remove(playerUuid);
    }

    /**
     * Checks if a player is waiting for chat input.
     */
    public boolean isAwaitingInput(UUID playerUuid) {
        return chatInputHandlers.containsKey(playerUuid);
    }

    /**
     * Cancels pending chat input for a player.
     */
    public void cancelChatInput(UUID playerUuid) {
        chatInputHandlers.remove(playerUuid);
    }

    // ===== Interface =====

    /**
     * Callback for when a player confirms text input in chat.
     */
    @FunctionalInterface
    public interface ChatInputHandler {
        /**
         * Called when the player responds via chat.
         *
         * @param player the player who sent the message
         * @param input  the text input
         */
        void handle(Player player, String input);
    }

    /**
     * Common interface for all custom GUI instances.
     * Allows generic tracking of open GUIs per player.
     */
    public interface GuiHolder {
        /**
         * Gets the GUI type identifier.
         */
        String getGuiType();

        /**
         * Handles a click in the GUI.
         */
        void handleClick(int slot, boolean leftClick, boolean shiftClick, boolean rightClick);
    }
}
