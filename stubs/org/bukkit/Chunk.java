// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit;

import org.bukkit.block.Block;

/** A 16 x 16 column of the world; getBlock takes coordinates inside it. */
public class Chunk {
    private final World world;
    private final int x, z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public Block getBlock(int x, int y, int z) {
        return world.getBlockAt((this.x << 4) + x, y, (this.z << 4) + z);
    }
}
