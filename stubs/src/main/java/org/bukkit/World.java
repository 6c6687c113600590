package org.bukkit;

import org.bukkit.inventory.ItemStack;

/** Stand-in for a world: items dropped into it are printed. */
public class World {
    private final Server server;
    private final String name;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }

    public void dropItemNaturally(Location location, ItemStack item) {
        server.print("[" + name + "] dropped " + item + " at " + location);
    }
}
