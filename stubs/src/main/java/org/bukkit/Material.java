package org.bukkit;

import java.util.Locale;

/**
 * Stand-in for the server's Material enum: only the materials that the plug-in, its GUIs and its
 * shop.yml name, each with its stack size and whether it is a block or food.
 */
public enum Material {
    AIR('a'),
    // Blocks
    STONE('b'), COBBLESTONE('b'), MOSSY_COBBLESTONE('b'), DIRT('b'), GRASS_BLOCK('b'), SAND('b'),
    GRAVEL('b'), OAK_LOG('b'), SPRUCE_LOG('b'), BIRCH_LOG('b'), OAK_PLANKS('b'), SPRUCE_PLANKS('b'),
    BIRCH_PLANKS('b'), GLASS('b'), BRICKS('b'), SANDSTONE('b'), CLAY('b'), OBSIDIAN('b'),
    NETHERRACK('b'), END_STONE('b'), QUARTZ_BLOCK('b'), TERRACOTTA('b'), DEEPSLATE('b'), GRANITE('b'),
    DIORITE('b'), ANDESITE('b'), SNOW_BLOCK('b'), ICE('b'), GLOWSTONE('b'), GOLD_BLOCK('b'),
    BEDROCK('b'), BARRIER('b'), CHEST('b'), HOPPER('b'), PLAYER_HEAD('b'),
    WHITE_WOOL('b'), YELLOW_WOOL('b'), LIME_WOOL('b'), ORANGE_WOOL('b'), GREEN_WOOL('b'), RED_WOOL('b'),
    BLACK_STAINED_GLASS_PANE('b'), GRAY_STAINED_GLASS_PANE('b'), LIGHT_GRAY_STAINED_GLASS_PANE('b'),
    WHITE_STAINED_GLASS_PANE('b'), LIME_STAINED_GLASS_PANE('b'), RED_STAINED_GLASS_PANE('b'),
    // Items
    COAL('i'), IRON_INGOT('i'), GOLD_INGOT('i'), GOLD_NUGGET('i'), COPPER_INGOT('i'),
    NETHERITE_INGOT('i'), DIAMOND('i'), EMERALD('i'), REDSTONE('i'), LAPIS_LAZULI('i'), QUARTZ('i'),
    WHEAT('i'), ARROW('i'), FEATHER('i'), STICK('i'), STRING('i'), BONE('i'), BOOK('i'), COMPASS('i'),
    CLOCK('i'), NETHER_STAR('i'), RED_DYE('i'), ORANGE_DYE('i'), LIME_DYE('i'), GRAY_DYE('i'),
    ENDER_PEARL('p'),
    // Food
    BREAD('f'), APPLE('f'), GOLDEN_APPLE('f'), COOKED_BEEF('f'), COOKED_PORKCHOP('f'),
    COOKED_CHICKEN('f'), CARROT('f'), POTATO('f'), BAKED_POTATO('f'), ROTTEN_FLESH('f'),
    // Tools, weapons and armour (one per stack)
    DIAMOND_SWORD('t'), IRON_SWORD('t'), BOW('t'), DIAMOND_PICKAXE('t'), IRON_PICKAXE('t'),
    FISHING_ROD('t'), DIAMOND_CHESTPLATE('t'), IRON_HELMET('t'), SHIELD('t');

    /** a = air, b = block, i = item, p = item stacking to 16, f = food, t = tool, weapon or armour. */
    private final char kind;

    Material(char kind) {
        this.kind = kind;
    }

    public boolean isAir() { return kind == 'a'; }
    public boolean isItem() { return kind != 'a'; }
    public boolean isBlock() { return kind == 'b'; }
    public boolean isEdible() { return kind == 'f'; }

    public int getMaxStackSize() {
        return switch (kind) {
            case 'a' -> 0;
            case 't' -> 1;
            case 'p' -> 16;
            default -> 64;
        };
    }

    /** Accepts any case, an optional "minecraft:" prefix and spaces for underscores; null if unknown. */
    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "")
                .replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
