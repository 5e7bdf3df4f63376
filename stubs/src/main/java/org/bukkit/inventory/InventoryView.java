// Stand-in for the Bukkit API: an inventory as a player sees it open.
package org.bukkit.inventory;

public class InventoryView {
    private final Inventory top;

    public InventoryView(Inventory top) {
        this.top = top;
    }

    public String getTitle() {
        return top.title;
    }
}
