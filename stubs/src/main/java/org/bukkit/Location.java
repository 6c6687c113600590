/*
 * Holds a position; distance skips Bukkit's different-world check.
 */
package org.bukkit;

/** Stand-in for a server location: a world and a position. */
public class Location {
    private final World world;
    private final double x, y, z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }

    public double distance(Location other) {
        return Math.sqrt(Math.pow(x - other.x, 2) + Math.pow(y - other.y, 2) + Math.pow(z - other.z, 2));
    }

    @Override
    public String toString() {
        return String.format("%.0f %.0f %.0f", x, y, z);
    }
}
