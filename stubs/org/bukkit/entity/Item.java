// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit.entity;

import org.bukkit.Location;

/** An item lying on the ground. */
public class Item extends Entity {
    public Item(Location location) {
        super(location);
    }
}
