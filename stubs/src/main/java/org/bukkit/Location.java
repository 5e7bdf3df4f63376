// Stand-in for the Bukkit API: a position in a world.
package org.bukkit;

public class Location {
    private final double x;
    private final double z;

    /** Only x and z are kept: nothing reads the world or y. */
    public Location(World world, double x, double y, double z) {
        this.x = x;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getZ() {
        return z;
    }
}
