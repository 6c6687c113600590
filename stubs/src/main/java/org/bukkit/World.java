package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

/** Stand-in for a world: it only keeps the items dropped into it. */
public class World {
    private final Server server;
    private final String name;
    private final List<ItemStack> drops = new ArrayList<>();

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }

    /** Stand-in: the items dropped so far. */
    public List<ItemStack> getDrops() { return drops; }

    public void dropItemNaturally(Location location, ItemStack item) {
        drops.add(item.clone());
        server.print("[" + name + "] dropped " + item + " at " + location);
    }
}
