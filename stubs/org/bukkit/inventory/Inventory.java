// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.StringJoiner;

/** A row of slots with a title (the menu's title, or the owner's name). */
public class Inventory {
    private final String title;
    private final ItemStack[] items;

    public Inventory(int size, String title) {
        this.title = title;
        this.items = new ItemStack[size];
    }

    public String getTitle() {
        return title;
    }

    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : null;
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public String toString() {
        StringJoiner slots = new StringJoiner(", ", title + " {", "}");
        for (int i = 0; i < items.length; i++) if (items[i] != null) slots.add(i + ": " + items[i]);
        return slots.toString();
    }
}
