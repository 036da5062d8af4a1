// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit.inventory;

/** What a player has open: the menu's inventory under its title. */
public class InventoryView {
    private final Inventory top;

    public InventoryView(Inventory top) {
        this.top = top;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public String getTitle() {
        return top.getTitle();
    }
}
