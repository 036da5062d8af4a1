// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;

/**
 * A flat world: bedrock at the bottom, stone up to a grass surface at y=63, air above. Blocks that
 * were set are kept in a map; biomes are areas of 300 x 300 blocks.
 */
public class World {
    private static final int BIOME_AREA = 300;

    private final String name;
    private final Map<Location, BlockData> changedBlocks = new HashMap<>();
    public final List<Entity> entities = new ArrayList<>();
    private final WorldBorder border = new WorldBorder(new Location(this, 0, 0, 0));
    private Location spawn = new Location(this, 0.5, 64, 0.5);
    private long time;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public BlockData getBlockData(int x, int y, int z) {
        BlockData changed = changedBlocks.get(new Location(this, x, y, z));
        if (changed != null) return changed;
        return new BlockData(y == getMinHeight() ? Material.BEDROCK : y < 63 ? Material.STONE : y == 63 ? Material.GRASS_BLOCK : Material.AIR);
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        changedBlocks.put(new Location(this, x, y, z), data.clone());
    }

    public int getHighestBlockYAt(int x, int z) {
        int y = getMaxHeight() - 1;
        while (y > getMinHeight() && getBlockData(x, y, z).getMaterial() == Material.AIR) y--;
        return y;
    }

    public Biome getBiome(int x, int y, int z) {
        Biome[] biomes = Biome.values();
        // y is ignored in this stub, while Bukkit can give different biomes at different heights.
        return biomes[Math.floorMod(Math.floorDiv(x, BIOME_AREA) + 3 * Math.floorDiv(z, BIOME_AREA), biomes.length)];
    }

    /** The loaded chunks: those within 2 chunks of an online player in this world. */
    public Chunk[] getLoadedChunks() {
        Set<List<Integer>> keys = new LinkedHashSet<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getWorld() != this) continue;
            Block at = p.getLocation().getBlock();
            int cx = at.getX() >> 4, cz = at.getZ() >> 4;
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) keys.add(List.of(cx + dx, cz + dz));
        }
        return keys.stream().map(k -> new Chunk(this, k.get(0), k.get(1))).toArray(Chunk[]::new);
    }

    public Location getSpawnLocation() {
        return spawn.clone();
    }

    public void setSpawnLocation(Location spawn) {
        this.spawn = spawn.clone();
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public <T extends Entity> T spawn(Location location, Class<T> type) {
        // Any type but Firework gives an Item in this stub, unlike Bukkit, which spawns the
        // requested class.
        T entity = type.cast(type == Firework.class ? new Firework(location) : new Item(location));
        entities.add(entity);
        return entity;
    }

    @Override
    public String toString() {
        return name + ": spawn " + spawn + ", " + border + ", time " + time + ", entities " + entities;
    }
}
