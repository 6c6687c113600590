package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;

/** Stand-in for an inventory: numbered slots, stacking to each material's stack size. */
public class Inventory {
    private final ItemStack[] contents;
    private final String title;
    private final InventoryType type;

    public Inventory(int size, String title, InventoryType type) {
        this.contents = new ItemStack[size];
        this.title = title;
        this.type = type;
    }

    public int getSize() { return contents.length; }
    public String getTitle() { return title; }
    public InventoryType getType() { return type; }

    public ItemStack getItem(int slot) { return contents[slot]; }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item == null || item.getType().isAir() ? null : item;
    }

    public void clear() {
        java.util.Arrays.fill(contents, null);
    }

    /** Copies of the stacks in the storage slots (every slot here). */
    public ItemStack[] getStorageContents() {
        ItemStack[] copy = new ItemStack[contents.length];
        for (int i = 0; i < copy.length; i++) copy[i] = contents[i] == null ? null : contents[i].clone();
        return copy;
    }

    public void setStorageContents(ItemStack[] items) {
        // A longer array has its extra stacks ignored, where Bukkit throws an
        // IllegalArgumentException.
        for (int i = 0; i < contents.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    /**
     * Tops up similar stacks first, then fills empty slots; returns what did not fit, keyed by the
     * index of the argument. The stacks passed in are not changed.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // A null item fails here with a NullPointerException; Bukkit rejects it with an
            // IllegalArgumentException.
            int left = item.getAmount();
            int max = item.getMaxStackSize();
            for (int pass = 0; pass < 2 && left > 0; pass++) {
                for (int slot = 0; slot < contents.length && left > 0; slot++) {
                    ItemStack here = contents[slot];
                    if (pass == 0 && here != null && here.isSimilar(item) && here.getAmount() < max) {
                        int put = Math.min(left, max - here.getAmount());
                        here.setAmount(here.getAmount() + put);
                        left -= put;
                    } else if (pass == 1 && here == null) {
                        ItemStack put = item.clone();
                        put.setAmount(Math.min(left, max));
                        contents[slot] = put;
                        left -= put.getAmount();
                    }
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
