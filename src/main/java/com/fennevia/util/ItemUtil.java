package com.fennevia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Item helpers: material names, counting and removing items in an inventory, and the GUI icons.
 */
public final class ItemUtil {

    private ItemUtil() {}

    /**
     * Accepts names such as "diamond", "DIAMOND_SWORD" or "diamond sword"; null if unknown.
     */
    public static Material parseMaterial(String name) {
        return Material.matchMaterial(name);
    }

    /**
     * DIAMOND_SWORD becomes "Diamond Sword".
     */
    public static String formatMaterialName(Material material) {
        StringBuilder name = new StringBuilder();
        for (String word : material.name().toLowerCase(Locale.ROOT).split("_")) {
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    /**
     * The item's display name, or its material name when it has none.
     */
    public static String getItemName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasDisplayName() ? meta.getDisplayName() : formatMaterialName(item.getType());
    }

    public static int countInInventory(Inventory inventory, Material material) {
        int count = 0;
        for (ItemStack item : inventory.getStorageContents()) {
            if (item != null && item.getType() == material) count += item.getAmount();
        }
        return count;
    }

    /**
     * Takes up to amount items of the material from the storage slots; returns how many it took.
     */
    public static int removeFromInventory(Inventory inventory, Material material, int amount) {
        int remaining = amount;
        ItemStack[] contents = inventory.getStorageContents();
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            if (contents[i] == null || contents[i].getType() != material) continue;
            int take = Math.min(remaining, contents[i].getAmount());
            contents[i].setAmount(contents[i].getAmount() - take);
            if (contents[i].getAmount() <= 0) contents[i] = null;
            remaining -= take;
        }
        inventory.setStorageContents(contents);
        return amount - remaining;
    }

    public static ItemStack createGuiItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(MsgUtil.color(name));
            meta.setLore(Arrays.stream(lore).map(MsgUtil::color).toList());
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * A pane with a blank name, for GUI borders and backgrounds.
     */
    public static ItemStack createFiller(Material material) {
        return createGuiItem(material, " ");
    }

    /**
     * Lore of a shop item: prices, trend, stock when enabled, and what each click does.
     */
    public static List<String> buildShopLore(double buyPrice, double sellPrice, double change, int stock,
                                             boolean stockEnabled) {
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add("&7Buy: &a" + MsgUtil.formatMoney(buyPrice));
        lore.add("&7Sell: &e" + MsgUtil.formatMoney(sellPrice));
        lore.add("&7Trend: " + MsgUtil.trendArrow(change));
        if (stockEnabled) lore.add("&7Stock: &f" + stock);
        lore.add("");
        lore.add("&eLeft-click &7to buy 1");
        lore.add("&eShift-left-click &7to buy an amount");
        lore.add("&eRight-click &7to sell 1");
        lore.add("&eShift-right-click &7to sell all");
        return lore.stream().map(MsgUtil::color).toList();
    }
}
