// Stand-in for the Bukkit API type of this name (not the real one); a real server supplies it.
package org.bukkit;

public class Location {

    private final World world;

    public Location(World world, double x, double y, double z) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
