// Stand-in for the Bukkit API: a world, by name.
package org.bukkit;

public interface World {
    String getName();
}
