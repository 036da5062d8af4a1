// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final UUID uniqueId = UUID.randomUUID();
    private Location location;

    public Entity(Location location) {
        this.location = location.clone();
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Always succeeds here, unlike Bukkit, whose teleport returns false for a dead entity or one
     * carrying passengers.
     */
    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    public void remove() {
        getWorld().entities.remove(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " at " + location;
    }
}
