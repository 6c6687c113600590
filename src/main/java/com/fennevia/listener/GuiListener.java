/*
 * Keeps players from taking or moving items in a plugin GUI, using the GUI that GuiManager has
 * registered under the player's UUID. Clicks in the top inventory are cancelled and passed to the
 * GUI's handleClick with the raw slot. In a trade GUI, clicking an item in the player's own
 * inventory offers that item to the trade instead. Drags that touch any top-inventory slot are
 * cancelled. On close, the GUI record is removed one tick later, and only when the player is back
 * in their own inventory and no chat prompt is pending.
 */
package com.fennevia.listener;

import com.fennevia.FenneVia;
import com.fennevia.gui.GuiManager;
import com.fennevia.gui.TradeGui;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

public class GuiListener implements Listener {
    private final FenneVia plugin;

    public GuiListener(FenneVia plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        GuiManager.GuiHolder gui = plugin.getGuiManager().getOpenGui(player.getUniqueId());
        if (gui == null) return;

        // Allow trade GUI to accept items from player inventory
        if (gui instanceof TradeGui tradeGui) {
            // Own-inventory click under a trade GUI: the vanilla move is always cancelled, and the
            // slot is emptied only when tryAddItem accepts the stack, so a refused item stays put.
            // Clicking an empty slot is left uncancelled. Both cases return early, so handleClick
            // never sees bottom-inventory clicks.
            if (event.getClickedInventory() == player.getInventory()) {
                ItemStack clicked = event.getCurrentItem();
                if (clicked != null && !clicked.getType().isAir()) {
                    event.setCancelled(true);
                    if (tradeGui.tryAddItem(clicked)) {
                        event.getClickedInventory().setItem(event.getSlot(), null);
                    }
                }
                return;
            }
        }

        // Cancel clicks inside GUI
        if (event.getClickedInventory() != player.getInventory()) {
            event.setCancelled(true);
            gui.handleClick(event.getRawSlot(), event.isLeftClick(), event.isShiftClick(), event.isRightClick());
        } else {
            // Player clicking their own inventory while GUI is open
            if (!(gui instanceof TradeGui)) {
                // Blocks shift-clicks and other moves from the player's inventory into a non-trade
                // GUI.
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        GuiManager.GuiHolder gui = plugin.getGuiManager().getOpenGui(player.getUniqueId());
        if (gui == null) return;

        // Raw slots below the top inventory's size belong to the GUI. For example, with a 54-slot
        // GUI, raw slots 0–53 are GUI slots and 54 upward are the player's. One such slot cancels
        // the whole drag, while drags only within the player's inventory go ahead.
        for (int slot : event.getRawSlots()) {
            if (slot < event.getView().getTopInventory().getSize()) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        GuiManager.GuiHolder gui = plugin.getGuiManager().getOpenGui(player.getUniqueId());
        if (gui == null) return;

        // Delay check by one tick. Only remove the GUI if the player is back to the
        // crafting/player inventory and not waiting for chat input.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) {
                plugin.getGuiManager().removeGui(player.getUniqueId());
                return;
            }
            // Back to the player's own inventory and not awaiting input: clean up
            if (player.getOpenInventory().getType() == InventoryType.CRAFTING
                    && !plugin.getGuiManager().isAwaitingInput(player.getUniqueId())) {
                plugin.getGuiManager().removeGui(player.getUniqueId());
            }
        });
    }
}
