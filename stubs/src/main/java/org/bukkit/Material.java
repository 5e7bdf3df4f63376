// Stand-in for the Bukkit API: the item types the settings GUI shows.
package org.bukkit;

public enum Material {
    PAPER, LIME_DYE, GRAY_DYE
}
