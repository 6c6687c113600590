/*
 * Builds and drives a 54-slot chest screen where one player in a two-person trade session views
 * both offers, edits their own items and money, and advances through lock, confirm and cancel. One
 * instance belongs to each participant; open registers it with the GUI manager and creates the
 * inventory, and refresh redraws every slot from the TradeSession. handleClick routes a slot to
 * cancel, lock/confirm, chat-based money entry or item removal, and most changes then redraw the
 * partner's TradeGui too. Once both players confirm, the instance that saw the last confirm runs a
 * one-second timer that keeps both screens' countdownSeconds in step and completes the trade when
 * it reaches zero.
 */
package com.fennevia.gui;

import com.fennevia.FenneVia;
import com.fennevia.trade.TradeSession;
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
import org.bukkit.scheduler.BukkitTask;

/**
 * Two-player item trade GUI with a split-screen layout.
 *
 * Layout (6 rows = 54 slots):
 * Rows 1-3 (0-26): [P1 items, columns 0-3] [divider] [P2 items, columns 5-8]
 * Row 4 (27-35):   [P1 money] [P1 status] [confirm/lock] [P2 status] [P2 money]
 * Row 5 (36-44):   [P1 label] [money button] [cancel] [P2 label]
 * Row 6 (45-53):   background
 */
public class TradeGui implements GuiManager.GuiHolder {

    /**
     * Owning plugin, used for the trade manager, GUI manager, config and economy.
     */
    private final FenneVia plugin;
    /**
     * The participant this screen belongs to; every session lookup here is keyed by this player's
     * UUID.
     */
    private final Player player;
    /**
     * Created in open, so refresh and clicks assume open has already run.
     */
    private Inventory inventory;
    private static final int SIZE = 54;

    /**
     * Repeating timer owned by the instance that started the countdown; null while none runs.
     */
    private BukkitTask countdownTask = null;
    /**
     * Seconds left before completion; -1 means no countdown, and any value above 0 makes refresh
     * show the clock instead of the confirm button.
     */
    private int countdownSeconds = -1;

    // Slot assignments
    private static final int[] P1_SLOTS = {0, 1, 2, 3, 9, 10, 11, 12, 18, 19, 20, 21};
    /**
     * Mirror of P1_SLOTS in columns 5-8; index i of the partner's item list goes to P2_SLOTS[i].
     */
    private static final int[] P2_SLOTS = {5, 6, 7, 8, 14, 15, 16, 17, 23, 24, 25, 26};
    /**
     * Column 4 on every row; slots 31 and 40 are later covered by the confirm and cancel buttons.
     */
    private static final int[] DIVIDER_SLOTS = {4, 13, 22, 31, 40, 49};

    private static final int SLOT_P1_MONEY = 28;
    private static final int SLOT_P1_STATUS = 29;
    private static final int SLOT_CONFIRM = 31;
    private static final int SLOT_CANCEL = 40;
    private static final int SLOT_P2_STATUS = 33;
    private static final int SLOT_P2_MONEY = 34;
    private static final int SLOT_P1_LABEL = 36;
    private static final int SLOT_P2_LABEL = 44;
    private static final int SLOT_ADD_MONEY = 38;

    public TradeGui(FenneVia plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
    }

    /**
     * Opens nothing if there is no session or the partner is offline; otherwise registers first so
     * the GUI manager can route clicks and so the partner's screen can find this instance.
     */
    public void open() {
        TradeSession session = plugin.getTradeManager().getTradeSession(player.getUniqueId());
        if (session == null) return;

        Player other = Bukkit.getPlayer(session.getOtherPlayer(player.getUniqueId()));
        if (other == null) return;

        plugin.getGuiManager().registerGui(player.getUniqueId(), this);

        String title = plugin.getConfig().getString("trade.gui-title",
            "&8&l✦ &a&lPlayer Trade &8&l✦");
        // Title text goes through MsgUtil.color, so the config value can use the same & codes as
        // the default.
        inventory = Bukkit.createInventory(null, SIZE, MsgUtil.color(title));

        // Fill the slots before showing the inventory so the player never sees it empty.
        refresh();
        player.openInventory(inventory);
    }

    /**
     * Rebuilds the whole screen from the session each time instead of patching slots, so any state
     * change only needs a call here; needs open to have created the inventory.
     */
    public void refresh() {
        TradeSession session = plugin.getTradeManager().getTradeSession(player.getUniqueId());
        if (session == null) return;

        Player other = Bukkit.getPlayer(session.getOtherPlayer(player.getUniqueId()));
        String otherName = other != null ? other.getName() : "Unknown";

        // Clearing first drops anything left from the previous state, such as the add-money button
        // after locking.
        inventory.clear();

        // Fill background
        ItemStack bg = ItemUtil.createFiller(Material.LIGHT_GRAY_STAINED_GLASS_PANE);
        // Covers slots 27-53; the dividers and buttons written afterwards overwrite parts of it,
        // so this must come first.
        for (int i = 27; i < SIZE; i++) inventory.setItem(i, bg);

        // Dividers (vertical walls)
        ItemStack divider = ItemUtil.createFiller(Material.WHITE_STAINED_GLASS_PANE);
        for (int slot : DIVIDER_SLOTS) inventory.setItem(slot, divider);

        // Player labels
        inventory.setItem(SLOT_P1_LABEL, ItemUtil.createGuiItem(Material.PLAYER_HEAD, "&a&lYour Items",
            "&7Place items to trade", "&7Click items below to add"));
        inventory.setItem(SLOT_P2_LABEL, ItemUtil.createGuiItem(Material.PLAYER_HEAD, "&e&l" + otherName + "'s Items",
            "&7Items offered by " + otherName));

        // Your items (P1)
        List<ItemStack> myItems = session.getItems(player.getUniqueId());
        // List index maps to slot position: the sixth offered item (index 5) appears in slot 10.
        for (int i = 0; i < P1_SLOTS.length; i++) {
            if (i < myItems.size()) {
                // The lore is added to a clone so the stack held in the session keeps its original
                // lore.
                ItemStack item = myItems.get(i).clone();
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                    lore.add("");
                    lore.add(MsgUtil.color("&cClick to remove"));
                    meta.setLore(lore);
                    item.setItemMeta(meta);
                }
                inventory.setItem(P1_SLOTS[i], item);
            } else if (session.getState(player.getUniqueId()) == TradeSession.State.ADDING_ITEMS) {
                // Empty slot (clickable to add)
                inventory.setItem(P1_SLOTS[i], ItemUtil.createGuiItem(Material.LIME_STAINED_GLASS_PANE,
                    "&a+ Add Item", "&7Click with an item to add it"));
            } else {
                // After locking, empty own slots are left blank rather than showing the add
                // prompt.
                inventory.setItem(P1_SLOTS[i], null);
            }
        }

        // Their items (P2)
        List<ItemStack> theirItems = session.getOtherItems(player.getUniqueId());
        for (int i = 0; i < P2_SLOTS.length; i++) {
            if (i < theirItems.size()) {
                inventory.setItem(P2_SLOTS[i], theirItems.get(i).clone());
            } else {
                // Unused partner slots show a red filler pane.
                inventory.setItem(P2_SLOTS[i], ItemUtil.createFiller(Material.RED_STAINED_GLASS_PANE));
            }
        }

        // Money
        double myMoney = session.getMoney(player.getUniqueId());
        double theirMoney = session.getOtherMoney(player.getUniqueId());

        // Both money offers are shown at every stage; only the set button below depends on state
        // and config.
        inventory.setItem(SLOT_P1_MONEY, ItemUtil.createGuiItem(Material.GOLD_NUGGET,
            "&6Your Money Offer", "&7Amount: &a" + MsgUtil.formatMoney(myMoney)));
        inventory.setItem(SLOT_P2_MONEY, ItemUtil.createGuiItem(Material.GOLD_NUGGET,
            "&6Their Money Offer", "&7Amount: &a" + MsgUtil.formatMoney(theirMoney)));

        // Add money button
        if (plugin.getConfig().getBoolean("trade.allow-money", true)
                && session.getState(player.getUniqueId()) == TradeSession.State.ADDING_ITEMS) {
            // When money is disabled or the player has locked, slot 38 keeps the background pane.
            inventory.setItem(SLOT_ADD_MONEY, ItemUtil.createGuiItem(Material.GOLD_INGOT,
                "&e&lSet Money Offer", "&7Click to set money amount",
                "&7Current: &a" + MsgUtil.formatMoney(myMoney)));
        }

        // States of both players
        TradeSession.State myState = session.getState(player.getUniqueId());
        // The partner's state is read by the partner's UUID so the two status items can differ.
        TradeSession.State theirState = session.getState(session.getOtherPlayer(player.getUniqueId()));

        // Status indicators
        inventory.setItem(SLOT_P1_STATUS, createStatusItem("&aYour Status", myState));
        inventory.setItem(SLOT_P2_STATUS, createStatusItem("&eTheir Status", theirState));

        // Countdown if active, otherwise the confirm button
        if (countdownSeconds > 0) {
            // While counting down, the button slot shows remaining seconds; clicks on it still
            // reach the confirm branch.
            inventory.setItem(SLOT_CONFIRM, ItemUtil.createGuiItem(Material.CLOCK,
                "&6&lTrading in " + countdownSeconds + "s...",
                "&7Trade will complete in &e" + countdownSeconds + " &7seconds",
                "",
                "&cClick Cancel to abort"));
        } else {
            // For any state other than these three, slot 31 keeps the divider pane placed earlier.
            switch (myState) {
                case ADDING_ITEMS:
                    inventory.setItem(SLOT_CONFIRM, ItemUtil.createGuiItem(Material.YELLOW_WOOL,
                        "&e&lLock Trade", "&7Click to lock your items", "&7(You can't modify after locking)"));
                    break;
                case LOCKED:
                    // Confirm only appears once both sides are locked; until then the locked
                    // player sees a waiting notice.
                    if (session.bothLocked()) {
                        inventory.setItem(SLOT_CONFIRM, ItemUtil.createGuiItem(Material.LIME_WOOL,
                            "&a&lConfirm Trade", "&7Click to confirm the trade", "&7Both players must confirm"));
                    } else {
                        inventory.setItem(SLOT_CONFIRM, ItemUtil.createGuiItem(Material.ORANGE_WOOL,
                            "&6&lWaiting...", "&7Waiting for other player to lock"));
                    }
                    break;
                case CONFIRMED:
                    inventory.setItem(SLOT_CONFIRM, ItemUtil.createGuiItem(Material.GREEN_WOOL,
                        "&a&lConfirmed!", "&7Waiting for other player..."));
                    break;
            }
        }

        // Cancel button
        inventory.setItem(SLOT_CANCEL, ItemUtil.createGuiItem(Material.RED_WOOL,
            "&c&lCancel Trade", "&7Click to cancel the trade"));
    }

    /**
     * Maps a state to a dye icon; any state not listed, including COMPLETE and CANCELLED, falls to
     * the gray cancelled entry.
     */
    private ItemStack createStatusItem(String title, TradeSession.State state) {
        ItemStack item;
        switch (state) {
            case ADDING_ITEMS:
                item = ItemUtil.createGuiItem(Material.RED_DYE, title, "&7Status: &eAdding Items");
                break;
            case LOCKED:
                item = ItemUtil.createGuiItem(Material.ORANGE_DYE, title, "&7Status: &6Locked");
                break;
            case CONFIRMED:
                item = ItemUtil.createGuiItem(Material.LIME_DYE, title, "&7Status: &aConfirmed");
                break;
            default:
                item = ItemUtil.createGuiItem(Material.GRAY_DYE, title, "&7Status: &cCancelled");
                break;
        }
        return item;
    }

    /**
     * Type key reported to the GUI manager for this holder.
     */
    @Override
    public String getGuiType() { return "trade"; }

    @Override
    public void handleClick(int slot, boolean isLeftClick, boolean isShiftClick, boolean isRightClick) {
        TradeSession session = plugin.getTradeManager().getTradeSession(player.getUniqueId());
        // The session may end while the screen is open, so a stale screen is closed instead of
        // acting.
        if (session == null) {
            player.closeInventory();
            return;
        }

        // Cancel button
        if (slot == SLOT_CANCEL) {
            // Cancel countdown for both players
            cancelCountdown();
            // Both screens' countdowns are stopped before the trade is cancelled, so a timer
            // already running on either side cannot complete it afterwards.
            Player other = Bukkit.getPlayer(session.getOtherPlayer(player.getUniqueId()));
            if (other != null) {
                GuiManager.GuiHolder otherGui = plugin.getGuiManager().getOpenGui(other.getUniqueId());
                if (otherGui instanceof TradeGui tg) {
                    tg.cancelCountdown();
                }
            }
            plugin.getTradeManager().cancelTrade(session);
            player.closeInventory();
            MsgUtil.sendMessage(player, "trade-cancelled");
            // The partner is only closed and told if still online.
            if (other != null && other.isOnline()) {
                other.closeInventory();
                MsgUtil.sendMessage(other, "trade-cancelled");
            }
            return;
        }

        // Confirm/Lock button
        if (slot == SLOT_CONFIRM) {
            TradeSession.State myState = session.getState(player.getUniqueId());
            // In the adding stage the button locks; a LOCKED player whose partner is not yet
            // locked gets no effect, and CONFIRMED players likewise.
            if (myState == TradeSession.State.ADDING_ITEMS) {
                session.toggleLock(player.getUniqueId());
                refreshBothPlayers(session);
            } else if (myState == TradeSession.State.LOCKED && session.bothLocked()) {
                session.confirm(player.getUniqueId());
                if (session.bothConfirmed()) {
                    // Guards against starting a second countdown if the session has already marked
                    // itself complete.
                    if (session.getState(player.getUniqueId()) == TradeSession.State.COMPLETE) {
                        // Already completed
                        return;
                    }
                    // Start countdown before completing
                    startCountdown(session, 5);
                } else {
                    refreshBothPlayers(session);
                }
            }
            return;
        }

        // Money button
        if ((slot == SLOT_ADD_MONEY || slot == SLOT_P1_MONEY)
                && session.getState(player.getUniqueId()) == TradeSession.State.ADDING_ITEMS
                && plugin.getConfig().getBoolean("trade.allow-money", true)) {
            // Upper bound for the typed amount, default 1,000,000, read once when the prompt is
            // issued.
            double maxMoney = plugin.getConfig().getDouble("trade.max-money", 1000000);
            plugin.getGuiManager().awaitChatInput(player.getUniqueId(), (p, input) -> {
                // The session is fetched again because the trade may have ended while the player
                // was typing.
                TradeSession currentSession = plugin.getTradeManager().getTradeSession(player.getUniqueId());
                if (currentSession == null) return;

                if (input.equalsIgnoreCase("cancel")) {
                    // Typing cancel reopens the screen without changing the offer.
                    Bukkit.getScheduler().runTask(plugin, this::open);
                    return;
                }

                try {
                    double amount = Double.parseDouble(input);
                    // parseDouble accepts "NaN", which the clamp below would pass through, so it
                    // is rejected as invalid input.
                    if (Double.isNaN(amount)) {
                        throw new NumberFormatException(input);
                    }
                    // Clamp into 0..maxMoney: "-5" becomes 0, "2500000" with the default cap
                    // becomes 1000000, and "Infinity" becomes the cap.
                    amount = Math.max(0, Math.min(maxMoney, amount));
                    // The clamped amount must not exceed the player's current balance; otherwise
                    // the offer stays unchanged.
                    if (amount > plugin.getEconomy().getBalance(player)) {
                        MsgUtil.sendPrefixed(player, "&cYou don't have that much money.");
                    } else {
                        currentSession.setMoney(player.getUniqueId(), amount);
                        MsgUtil.sendPrefixed(player, "&aSet money offer to &e" + MsgUtil.formatMoney(amount));
                    }
                } catch (NumberFormatException e) {
                    MsgUtil.sendPrefixed(player, "&cInvalid amount.");
                }

                // Reopening and updating the partner are scheduled with runTask so the inventory
                // work happens as a main-thread server task; the screen reopens whether the amount
                // was accepted or not.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    open();
                    refreshOtherPlayer(currentSession);
                });
            });
            // Closing the screen lets the player type the amount in chat.
            player.closeInventory();
            MsgUtil.sendPrefixed(player, "&eEnter money amount (max: &6" + MsgUtil.formatMoney(maxMoney) + "&e, or 'cancel'):");
            return;
        }

        // Item slot removal (clicking own items)
        if (session.getState(player.getUniqueId()) == TradeSession.State.ADDING_ITEMS) {
            // Finds which own slot was clicked; clicks elsewhere in this state do nothing.
            for (int i = 0; i < P1_SLOTS.length; i++) {
                if (P1_SLOTS[i] == slot) {
                    List<ItemStack> myItems = session.getItems(player.getUniqueId());
                    if (i < myItems.size()) {
                        // Cloned before removal so the returned stack does not depend on the
                        // session's copy.
                        ItemStack removed = myItems.get(i).clone();
                        session.removeItem(player.getUniqueId(), i);
                        // Return item to player
                        Map<Integer, ItemStack> overflow = player.getInventory().addItem(removed);
                        // addItem returns whatever did not fit; each leftover is dropped at the
                        // player's feet so nothing is lost.
                        for (ItemStack leftover : overflow.values()) {
                            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                        }
                        refreshBothPlayers(session);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Try to add the cursor item to the trade.
     */
    public boolean tryAddItem(ItemStack cursorItem) {
        TradeSession session = plugin.getTradeManager().getTradeSession(player.getUniqueId());
        if (session == null) return false;
        if (session.getState(player.getUniqueId()) != TradeSession.State.ADDING_ITEMS) return false;

        int maxItems = plugin.getConfig().getInt("trade.max-items", 12);
        if (session.addItem(player.getUniqueId(), cursorItem, maxItems)) {
            refreshBothPlayers(session);
            return true;
        }
        return false;
    }

    private void startCountdown(TradeSession session, int seconds) {
        // The partner's screen only mirrors the count if it is currently open as a TradeGui.
        countdownSeconds = seconds;
        // Set countdown on both players
        Player other = Bukkit.getPlayer(session.getOtherPlayer(player.getUniqueId()));
        if (other != null) {
            GuiManager.GuiHolder otherGui = plugin.getGuiManager().getOpenGui(other.getUniqueId());
            if (otherGui instanceof TradeGui tg) {
                tg.countdownSeconds = seconds;
            }
        }
        refreshBothPlayers(session);

        // First run after 20 ticks and every 20 ticks after that, about one second apart at the
        // normal tick rate.
        countdownTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            TradeSession current = plugin.getTradeManager().getTradeSession(player.getUniqueId());
            // Stops without completing if the session vanished, was cancelled, or was already
            // completed elsewhere.
            if (current == null || current.getState(player.getUniqueId()) == TradeSession.State.CANCELLED
                    || current.getState(player.getUniqueId()) == TradeSession.State.COMPLETE) {
                cancelCountdown();
                return;
            }

            // Only this timer decrements; the partner's value is copied from here, so both screens
            // show the same number.
            countdownSeconds--;
            if (other != null && other.isOnline()) {
                GuiManager.GuiHolder otherGui = plugin.getGuiManager().getOpenGui(other.getUniqueId());
                if (otherGui instanceof TradeGui tg) {
                    tg.countdownSeconds = countdownSeconds;
                    tg.refresh();
                }
            }
            refresh();

            if (countdownSeconds <= 0) {
                // Cancelling first sets countdownSeconds to -1 and stops the timer before
                // completion, so the trade cannot be completed twice.
                cancelCountdown();
                boolean success = plugin.getTradeManager().completeTrade(current);
                player.closeInventory();
                if (other != null) other.closeInventory();
                // Completion messages name the partner; nothing is sent here when completeTrade
                // reports failure.
                if (success) {
                    MsgUtil.sendMessage(player, "trade-complete", Map.of("player", other != null ? other.getName() : "Unknown"));
                    if (other != null) {
                        MsgUtil.sendMessage(other, "trade-complete", Map.of("player", player.getName()));
                    }
                }
            }
        }, 20L, 20L);
    }

    /**
     * Safe to call with no timer running; it always resets the count so refresh shows the normal
     * button again.
     */
    private void cancelCountdown() {
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        countdownSeconds = -1;
    }

    /**
     * Redraws this screen, then the partner's if they are online with a TradeGui open.
     */
    private void refreshBothPlayers(TradeSession session) {
        refresh();
        refreshOtherPlayer(session);
    }

    private void refreshOtherPlayer(TradeSession session) {
        Player other = Bukkit.getPlayer(session.getOtherPlayer(player.getUniqueId()));
        if (other != null && other.isOnline()) {
            GuiManager.GuiHolder otherGui = plugin.getGuiManager().getOpenGui(other.getUniqueId());
            if (otherGui instanceof TradeGui tg) {
                tg.refresh();
            }
        }
    }
}
