// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit;

/** A square border: a timed size change moves the size linearly, tick by tick. */
public class WorldBorder {
    private Location center;
    private double from = 6.0E7, to = 6.0E7;
    private long startTick, endTick;

    WorldBorder(Location center) {
        this.center = center;
    }

    public Location getCenter() {
        return center.clone();
    }

    public void setCenter(Location center) {
        this.center = center.clone();
    }

    public double getSize() {
        long now = Bukkit.getServer().getCurrentTick();
        return now >= endTick ? to : from + (to - from) * (now - startTick) / (endTick - startTick);
    }

    public void setSize(double size) {
        setSize(size, 0);
    }

    public void setSize(double size, long seconds) {
        from = getSize();
        to = size;
        startTick = Bukkit.getServer().getCurrentTick();
        endTick = startTick + seconds * 20;
    }

    @Override
    public String toString() {
        return "border centre " + center.getX() + " " + center.getZ() + " size " + getSize();
    }
}
