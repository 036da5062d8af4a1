/*
 * Runs a last-player-standing round in one world, where a world border shrinks in timed phases
 * while a layer of lava rises one block at a time. Admin commands open inventory menus, start a
 * round, reset it or stop it. The start menu sets the lava start height and layer thickness, and
 * startGame then schedules the repeating and delayed tasks, which share gameState, the PvP and
 * respawn flags and currentLavaY. All block changes pass through blockUpdateQueue, which a
 * per-tick task drains at a fixed rate, while originalBlocks keeps what lava replaced so resetGame
 * can queue it back. Event handlers block damage during protection windows, turn dead players into
 * spectators once respawns are off, and feed the once-per-second win check.
 */
package de.mivinix.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Acts as both the event listener and the executor for all four commands; onEnable registers it
 * for both roles.
 */
public class MiviNixPlugin extends JavaPlugin implements Listener, CommandExecutor {

    /**
     * Tasks test for RUNNING to stop themselves; ENDED lasts from endGame until a reset sets IDLE,
     * and /start is refused only while RUNNING.
     */
    private enum GameState { IDLE, RUNNING, ENDED }
    private GameState gameState = GameState.IDLE;
    /**
     * Y level of the newest lava layer: set to configStartY at start, then raised by one per lava
     * tick until it reaches world max height minus one.
     */
    private int currentLavaY;
    /**
     * Handles kept so stopGame can cancel the six game tasks; blockProcessorTask is not among them
     * and runs for the plugin's whole lifetime.
     */
    private BukkitTask lavaTask, borderTaskPhase2, borderTaskFinal, gameTimerTask, pvpProtectionTask, respawnProtectionTask, blockProcessorTask;
    /**
     * Name of the world of the last started game, used by resetGame when it is given no world
     * (console /newround and the delayed reset after endGame).
     */
    private String targetWorldName;
    /**
     * Wall-clock start in milliseconds; the timer derives elapsed seconds from it, not from tick
     * counts.
     */
    private long gameStartTime;

    /**
     * Last death location per player during a round, used to place eliminated spectators; cleared
     * by stopGame.
     */
    private final Map<UUID, Location> deathLocations = new HashMap<>();
    /**
     * Players whose damage is cancelled; filled on teleport to a new spawn and emptied as a whole
     * 100 ticks later.
     */
    private final Set<UUID> invulnerablePlayers = new HashSet<>();
    private boolean pvpEnabled = false;
    private boolean respawnEnabled = true;

    /**
     * Filled by the per-chunk lava tasks and by resetGame, drained in FIFO order by the block
     * processor.
     */
    private final Queue<BlockUpdate> blockUpdateQueue = new ConcurrentLinkedQueue<>();
    /**
     * First known block data per block location that lava replaced; putIfAbsent keeps the earliest
     * entry, so a block overwritten several times is still restored to what it was before the
     * round.
     */
    private final Map<Location, BlockData> originalBlocks = new ConcurrentHashMap<>();

    /**
     * Border plan: instantly 1000 wide, then down to 150 over 1800 s, then to 20 over another 1800
     * s; MAX_BORDER_SIZE is what resetGame sets.
     */
    private static final int INITIAL_BORDER_SIZE = 1000;
    private static final int PHASE1_BORDER_SIZE = 150;
    private static final int PHASE2_BORDER_SIZE = 20;
    private static final int PHASE1_DURATION_SECONDS = 30 * 60;
    private static final int PHASE2_DURATION_SECONDS = 30 * 60;
    /**
     * Seconds between lava rises: times 20 gives the 200-tick period.
     */
    private static final int LAVA_RISE_INTERVAL_SECONDS = 10;
    /**
     * 180 s = 3600 ticks until PvP; respawns end after 600 s = 12000 ticks.
     */
    private static final int PVP_PROTECTION_DURATION_SECONDS = 3 * 60;
    private static final int RESPAWN_DURATION_SECONDS = 10 * 60;
    private static final double MAX_BORDER_SIZE = 5.9E07;
    
    /**
     * At 20 ticks per second this caps changes at 3000 blocks per second; one chunk can queue 256
     * lava writes plus removals, so it may take more than a tick.
     */
    private static final int BLOCKS_PER_TICK = 150; 
    /**
     * 128 blocks; the check compares squared distances, so the limit is 16384.
     */
    private static final int CHUNK_SCAN_RADIUS = 8 * 16;

    /**
     * Changed only through the start menu, in steps of 10, clamped to -64..310.
     */
    private int configStartY = -64; 
    /**
     * Chooses meltDepth in staggeredLavaFill: 3 when on, 5 when off.
     */
    private boolean configExtraNoLag = false; 

    /**
     * Menus are recognised by their exact view title, colour code included, so this string must
     * match in onInventoryClick.
     */
    private final String START_GUI_TITLE = ChatColor.DARK_RED + "Game Settings";

    /**
     * One pending block change: the target location and the data to set there.
     */
    private static class BlockUpdate {
        Location loc;
        BlockData data;
        BlockUpdate(Location loc, BlockData data) {
            this.loc = loc;
            this.data = data;
        }
    }

    /**
     * Routes all four commands to onCommand and starts the block processor once; spawn radius 0
     * makes respawns land on the exact spawn point.
     */
    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("start").setExecutor(this);
        getCommand("newround").setExecutor(this);
        getCommand("newworld").setExecutor(this);
        getCommand("stopgame").setExecutor(this);
        
        startBlockProcessor();
        Bukkit.setSpawnRadius(0);
        getLogger().info("MiviNix Plugin enabled - Spawn Radius set to 0!");
    }

    /**
     * Every tick, starting after one tick, polls up to BLOCKS_PER_TICK entries; for example 400
     * queued entries are applied as 150, 150 and 100 over three ticks.
     */
    private void startBlockProcessor() {
        blockProcessorTask = new BukkitRunnable() {
            @Override
            public void run() {
                int processed = 0;
                while (!blockUpdateQueue.isEmpty() && processed < BLOCKS_PER_TICK) {
                    BlockUpdate update = blockUpdateQueue.poll();
                    if (update != null) {
                        update.loc.getBlock().setBlockData(update.data, false); // false = kein physics update
                    }
                    // Counted even when poll returns null, so each run makes at most 150 passes.
                    processed++;
                }
            }
        }.runTaskTimer(this, 1L, 1L);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("mivinix.admin")) {
            sender.sendMessage(ChatColor.RED + "No permission!");
            return true;
        }
        if (command.getName().equalsIgnoreCase("newworld")) {
            if (sender instanceof Player) openBiomeMenu((Player) sender);
            return true;
        }
        try {
            if (command.getName().equalsIgnoreCase("start")) {
                // A second /start during a round does nothing; after ENDED it is accepted again.
                if (gameState == GameState.RUNNING) return true;
                if (sender instanceof Player) openStartMenu((Player) sender);
                else startGame(null);
            } else if (command.getName().equalsIgnoreCase("newround")) {
                // From the console the world is null, so resetGame falls back to the last game's
                // world or the first world.
                resetGame(sender instanceof Player ? ((Player) sender).getWorld() : null);
                Bukkit.broadcastMessage(ChatColor.GOLD + "[MiviNix] " + ChatColor.YELLOW + "Staggered reset started...");
            } else if (command.getName().equalsIgnoreCase("stopgame")) {
                // Cancels the tasks and idles the game without restoring blocks or the border;
                // originalBlocks stays filled for a later reset.
                stopGame();
                gameState = GameState.IDLE;
                Bukkit.broadcastMessage(ChatColor.RED + "[MiviNix] Game stopped!");
            }
        } catch (Exception e) {
            sender.sendMessage(ChatColor.RED + "Error: " + e.getMessage());
        }
        return true;
    }

    /**
     * Slots 10 and 12 adjust the start Y, 11 only shows it, 14 toggles the layer mode and 16
     * starts; onInventoryClick relies on these slot numbers, and the menu is rebuilt after each
     * change to show the new values.
     */
    private void openStartMenu(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, START_GUI_TITLE);
        inv.setItem(10, createGuiItem(Material.ARROW, ChatColor.YELLOW + "Decrease Start Y (-10)", "Current: " + configStartY));
        inv.setItem(11, createGuiItem(Material.LAVA_BUCKET, ChatColor.GOLD + "Start Y Coordinate", "Value: " + configStartY));
        inv.setItem(12, createGuiItem(Material.ARROW, ChatColor.YELLOW + "Increase Start Y (+10)", "Current: " + configStartY));
        inv.setItem(14, createGuiItem(configExtraNoLag ? Material.LIME_DYE : Material.GRAY_DYE, 
                configExtraNoLag ? ChatColor.GREEN + "Extra No Lag: ON" : ChatColor.GRAY + "Extra No Lag: OFF", 
                "ON = 3 layers, OFF = 5 layers"));
        inv.setItem(16, createGuiItem(Material.NETHER_STAR, ChatColor.DARK_GREEN + "START GAME", "Click to begin!"));
        player.openInventory(inv);
    }

    /**
     * Slots 10 to 16 each carry a biome, stored by enum name in the item lore, which the click
     * handler reads back.
     */
    private void openBiomeMenu(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, ChatColor.DARK_BLUE + "Select Start Biome");
        inv.setItem(10, createGuiItem(Material.GRASS_BLOCK, "Plains", Biome.PLAINS));
        inv.setItem(11, createGuiItem(Material.OAK_SAPLING, "Forest", Biome.FOREST));
        inv.setItem(12, createGuiItem(Material.SAND, "Desert", Biome.DESERT));
        inv.setItem(13, createGuiItem(Material.SNOWBALL, "Snowy Tundra", Biome.SNOWY_PLAINS));
        inv.setItem(14, createGuiItem(Material.DARK_OAK_LOG, "Dark Forest", Biome.DARK_FOREST));
        inv.setItem(15, createGuiItem(Material.JUNGLE_SAPLING, "Jungle", Biome.JUNGLE));
        inv.setItem(16, createGuiItem(Material.ACACIA_SAPLING, "Savanna", Biome.SAVANNA));
        player.openInventory(inv);
    }

    /**
     * Lore line index 1 must stay "ID: " plus the enum name, because onInventoryClick strips that
     * prefix and passes the rest to Biome.valueOf.
     */
    private ItemStack createGuiItem(Material type, String name, Biome biome) {
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GREEN + name);
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Search for " + name + " biome");
        lore.add(ChatColor.DARK_GRAY + "ID: " + biome.name());
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The name is used as given, so callers add its colour; the description becomes a single gray
     * lore line.
     */
    private ItemStack createGuiItem(Material type, String name, String description) {
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + description);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Every click in either menu is cancelled so its items cannot be taken; raw slots 10 to 16 lie
     * in the top inventory.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        if (title.equals(ChatColor.DARK_BLUE + "Select Start Biome")) {
            event.setCancelled(true);
            if (event.getCurrentItem() == null || event.getRawSlot() < 10 || event.getRawSlot() > 16) return;
            Player p = (Player) event.getWhoClicked();
            // Example: lore "ID: DESERT" in dark gray becomes "DESERT" after the prefix is
            // removed, and then Biome.DESERT.
            String biomeName = event.getCurrentItem().getItemMeta().getLore().get(1).replace(ChatColor.DARK_GRAY + "ID: ", "");
            findAndTeleportToBiome(p, Biome.valueOf(biomeName));
            p.closeInventory();
        } else if (title.equals(START_GUI_TITLE)) {
            event.setCancelled(true);
            if (event.getCurrentItem() == null) return;
            Player p = (Player) event.getWhoClicked();
            int slot = event.getRawSlot();
            // Clamped at both ends: from -64 a decrease stays -64, and 306 plus 10 gives 316,
            // which min turns into 310. Slot 11 has no action.
            if (slot == 10) { configStartY = Math.max(-64, configStartY - 10); openStartMenu(p); }
            else if (slot == 12) { configStartY = Math.min(310, configStartY + 10); openStartMenu(p); }
            else if (slot == 14) { configExtraNoLag = !configExtraNoLag; openStartMenu(p); }
            else if (slot == 16) { p.closeInventory(); startGame(p); }
        }
    }

    /**
     * Picks a random centre 10000 to 30000 blocks from the origin and, for half-widths r = 0, 150,
     * ... 4950, samples the biome at y 64 on a 150-block grid filling the square around it; r = 0
     * is the centre alone and r = 150 a 3 by 3 grid. The first hit moves the spawn, resets and
     * teleports everyone, while no hit falls back to createNewWorldLocation, which takes a random
     * spot without checking the biome.
     */
    private void findAndTeleportToBiome(Player p, Biome targetBiome) {
        World world = p.getWorld();
        p.sendMessage(ChatColor.YELLOW + "Searching for " + targetBiome.name() + "...");
        // The biome search runs on the main thread, where the world may be read, and teleporting
        // and resetting follow in a later runTask.
        new BukkitRunnable() {
            @Override
            public void run() {
                // Example: angle 0 and distance 15000 give the centre (15000, 0).
                double angle = Math.random() * Math.PI * 2;
                double distance = 10000 + Math.random() * 20000;
                int centerX = (int) (Math.cos(angle) * distance);
                int centerZ = (int) (Math.sin(angle) * distance);
                for (int r = 0; r < 5000; r += 150) {
                    for (int x = centerX - r; x <= centerX + r; x += 150) {
                        for (int z = centerZ - r; z <= centerZ + r; z += 150) {
                            if (world.getBiome(x, 64, z) == targetBiome) {
                                final int fx = x, fz = z;
                                new BukkitRunnable() {
                                    @Override
                                    public void run() {
                                        // The spawn is set before resetGame, so its teleport of
                                        // every player already goes to the new spot; y + 2 and the
                                        // 0.5 offsets put players above the surface, centred on
                                        // the block.
                                        int y = world.getHighestBlockYAt(fx, fz);
                                        Location loc = new Location(world, fx + 0.5, y + 2, fz + 0.5);
                                        world.setSpawnLocation(loc);
                                        resetGame(world);
                                        for (Player player : Bukkit.getOnlinePlayers()) {
                                            invulnerablePlayers.add(player.getUniqueId());
                                            player.teleport(loc);
                                            player.sendMessage(ChatColor.GREEN + "Found " + targetBiome.name() + "!");
                                        }
                                        // 100 ticks = 5 s of full damage immunity after arrival;
                                        // clear() removes every player at once.
                                        new BukkitRunnable() { public void run() { invulnerablePlayers.clear(); } }.runTaskLater(MiviNixPlugin.this, 100L);
                                    }
                                }.runTask(MiviNixPlugin.this);
                                // Stops the whole search after the first matching grid point.
                                return;
                            }
                        }
                    }
                }
                new BukkitRunnable() { public void run() { createNewWorldLocation(p); } }.runTask(MiviNixPlugin.this);
            }
        }.runTask(this);
    }

    private void startGame(Player player) {
        gameState = GameState.RUNNING;
        pvpEnabled = false;
        respawnEnabled = true;
        gameStartTime = System.currentTimeMillis();
        // With no player (console start) the first world in the server's list is used.
        World world = player != null ? player.getWorld() : Bukkit.getWorlds().get(0);
        targetWorldName = world.getName();
        Location spawn = world.getSpawnLocation();
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.setGameMode(GameMode.SURVIVAL);
            p.setHealth(20);
            p.setFoodLevel(20);
            p.setSaturation(20);
            p.getInventory().clear();
            p.teleport(spawn);
        }
        WorldBorder border = world.getWorldBorder();
        border.setCenter(spawn);
        // The first call sets 1000 at once; the second shrinks it to 150 over 1800 seconds.
        border.setSize(INITIAL_BORDER_SIZE);
        border.setSize(PHASE1_BORDER_SIZE, PHASE1_DURATION_SECONDS);
        Bukkit.broadcastMessage(ChatColor.RED + "   LAVA BORDER GAME STARTED!   ");
        currentLavaY = configStartY;
        
        // First rise after 200 ticks, then every 200 ticks; from -64 the lava stands at -58 after
        // 60 s (six runs).
        lavaTask = new BukkitRunnable() {
            public void run() {
                if (gameState != GameState.RUNNING) { cancel(); return; }
                if (currentLavaY < world.getMaxHeight() - 1) {
                    currentLavaY++;
                    staggeredLavaFill(world);
                }
            }
        }.runTaskTimer(this, 200L, LAVA_RISE_INTERVAL_SECONDS * 20L);

        pvpProtectionTask = new BukkitRunnable() {
            public void run() { pvpEnabled = true; Bukkit.broadcastMessage(ChatColor.RED + "PvP is now ENABLED!"); }
        }.runTaskLater(this, PVP_PROTECTION_DURATION_SECONDS * 20L);

        respawnProtectionTask = new BukkitRunnable() {
            public void run() { respawnEnabled = false; Bukkit.broadcastMessage(ChatColor.RED + "Respawns are now DISABLED!"); }
        }.runTaskLater(this, RESPAWN_DURATION_SECONDS * 20L);

        // Runs 36000 ticks (30 min) in: the border shrinks from 150 to 20 over another 30 min, and
        // the final stage is scheduled from here.
        borderTaskPhase2 = new BukkitRunnable() { 
            public void run() { 
                if (gameState == GameState.RUNNING) {
                    border.setSize(PHASE2_BORDER_SIZE, PHASE2_DURATION_SECONDS);
                    scheduleFinalAcceleration(world);
                }
            }
        }.runTaskLater(this, PHASE1_DURATION_SECONDS * 20L);

        // Every 20 ticks refreshes each player's action bar and runs the win check; the PvP and
        // respawn countdowns appear only while those protections are still active.
        gameTimerTask = new BukkitRunnable() {
            public void run() {
                if (gameState != GameState.RUNNING) { cancel(); return; }
                long elapsed = (System.currentTimeMillis() - gameStartTime) / 1000;
                for (Player player : Bukkit.getOnlinePlayers()) {
                    String actionBarMsg = ChatColor.YELLOW + "Time: " + ChatColor.WHITE + formatTime(elapsed) 
                            + ChatColor.GRAY + " | " + ChatColor.AQUA + "Border: " + ChatColor.WHITE + String.format("%.1f", getDistanceToBorder(player)) 
                            + ChatColor.GRAY + " | " + ChatColor.RED + "Lava: " + ChatColor.WHITE + currentLavaY;
                    if (!pvpEnabled) {
                        actionBarMsg += ChatColor.GRAY + " | " + ChatColor.RED + "PvP in: " + formatTime(Math.max(0, PVP_PROTECTION_DURATION_SECONDS - elapsed));
                    }
                    if (respawnEnabled) {
                        actionBarMsg += ChatColor.GRAY + " | " + ChatColor.GREEN + "No Respawn in: " + formatTime(Math.max(0, RESPAWN_DURATION_SECONDS - elapsed));
                    }
                    player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(actionBarMsg));
                }
                checkWinCondition();
            }
        }.runTaskTimer(this, 0L, 20L);
    }

    /**
     * Bounds are the border square truncated to ints; example: centre 0 and size 150 give -75..75
     * on both axes. The outer task picks loaded chunks that overlap it, and each chunk task then
     * writes lava at currentLavaY and clears three older lava layers below. Chunk tasks read
     * currentLavaY when they run, not when they are scheduled.
     */
    private void staggeredLavaFill(World world) {
        WorldBorder border = world.getWorldBorder();
        double size = border.getSize();
        double centerX = border.getCenter().getX();
        double centerZ = border.getCenter().getZ();
        int minX = (int) (centerX - size / 2);
        int maxX = (int) (centerX + size / 2);
        int minZ = (int) (centerZ - size / 2);
        int maxZ = (int) (centerZ + size / 2);

        // Dicke der Lavaschicht: 3 mit Extra No Lag, sonst 5.
        int meltDepth = configExtraNoLag ? 3 : 5;

        new BukkitRunnable() {
            @Override
            public void run() {
                // This outer runnable runs on the main thread and only picks out chunks; all block
                // reads and writes go to a separate main-thread task per chunk.
                for (Chunk chunk : world.getLoadedChunks()) {
                    int chunkWorldX = chunk.getX() << 4;
                    int chunkWorldZ = chunk.getZ() << 4;
                    
                    // Skips chunks wholly outside the box; with -75..75, chunk x 5 starts at 80
                    // and is skipped.
                    if (chunkWorldX + 15 < minX || chunkWorldX > maxX || 
                        chunkWorldZ + 15 < minZ || chunkWorldZ > maxZ) continue;

                    boolean playerNearby = false;
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        // A chunk counts as near when its centre, taken at the lava height, is
                        // within CHUNK_SCAN_RADIUS (128 blocks) of any online player, measured in
                        // 3D.
                        if (p.getLocation().distanceSquared(new Location(world, chunkWorldX + 8, currentLavaY, chunkWorldZ + 8)) < CHUNK_SCAN_RADIUS * CHUNK_SCAN_RADIUS) {
                            playerNearby = true;
                            break;
                        }
                    }
                    // While the border is wider than 150 only chunks near a player are filled;
                    // once it is at or under 150 every overlapping loaded chunk is.
                    if (!playerNearby && size > PHASE1_BORDER_SIZE) continue;

                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            // Checked when the task runs, so tasks that were still pending after a
                            // stop or win change nothing.
                            if (gameState != GameState.RUNNING) return;
                            for (int x = 0; x < 16; x++) {
                                for (int z = 0; z < 16; z++) {
                                    int worldX = chunkWorldX + x;
                                    int worldZ = chunkWorldZ + z;

                                    if (worldX < minX || worldX > maxX || worldZ < minZ || worldZ > maxZ) continue;

                                    // 1. LAVA SETZEN (Dynamische Level)
                                    Block topBlock = chunk.getBlock(x, currentLavaY, z);
                                    // Bedrock and existing lava are left alone; any other block,
                                    // air included, is recorded and queued for lava.
                                    if (topBlock.getType() != Material.BEDROCK && topBlock.getType() != Material.LAVA) {
                                        // Cloned so the stored data stays as it was before the
                                        // block is changed.
                                        originalBlocks.putIfAbsent(topBlock.getLocation(), topBlock.getBlockData().clone());
                                        // Nutze BlockUpdate für Lava, damit es den Queue-Ratenwert beachtet
                                        blockUpdateQueue.add(new BlockUpdate(topBlock.getLocation(), Bukkit.createBlockData(Material.LAVA)));
                                    }
                                    
                                    // 2. ALTE LAVA UNTER DER SCHICHT ENTFERNEN (3 Ebenen ab 3 bzw. 5 Blöcken unter der Oberfläche)
                                    int startMelt = currentLavaY - meltDepth;
                                    // Example: lava at 10 with depth 5 gives startMelt 5, so y 5,
                                    // 4 and 3 are checked; with depth 3 it is 7, 6 and 5, never
                                    // below world min height.
                                    for (int y = startMelt; y >= startMelt - 2 && y >= world.getMinHeight(); y--) {
                                        Block b = chunk.getBlock(x, y, z);
                                        // Reads the world as it stands when this task runs, so
                                        // lava still waiting in the queue is not seen; no
                                        // originalBlocks entry is added, as the lava there was
                                        // already recorded when it was placed.
                                        if (b.getType() == Material.LAVA) {
                                            blockUpdateQueue.add(new BlockUpdate(b.getLocation(), Bukkit.createBlockData(Material.AIR)));
                                        }
                                    }
                                }
                            }
                        }
                    }.runTask(MiviNixPlugin.this);
                }
            }
        }.runTask(this);
    }

    /**
     * Cancels the game tasks, goes IDLE, opens the border, sets morning, queues every recorded
     * block back, removes dropped items and resets every online player, including revoking all
     * awarded advancement criteria.
     */
    private void resetGame(World world) {
        stopGame();
        gameState = GameState.IDLE;
        // Emptied before restores are queued, so no pending lava write can land after a block has
        // been restored.
        blockUpdateQueue.clear();
        // Order: the given world, then the last game's world by name, then the first world.
        World target = world != null ? world : (targetWorldName != null ? Bukkit.getWorld(targetWorldName) : Bukkit.getWorlds().get(0));
        if (target != null) {
            // Without a duration the size changes at once; the centre is left where the game put
            // it.
            target.getWorldBorder().setSize(MAX_BORDER_SIZE);
            target.setTime(1000L);
            // Restores go through the rate-limited queue; 3000 recorded blocks take 20 ticks.
            for (Map.Entry<Location, BlockData> entry : originalBlocks.entrySet()) {
                blockUpdateQueue.add(new BlockUpdate(entry.getKey(), entry.getValue()));
            }
            originalBlocks.clear();
            clearItems(target);
            Location spawn = target.getSpawnLocation();
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.teleport(spawn);
                p.setGameMode(GameMode.SURVIVAL);
                p.setHealth(20.0);
                p.setFoodLevel(20);
                p.setSaturation(20f);
                p.getInventory().clear();
                Iterator<Advancement> it = Bukkit.advancementIterator();
                while(it.hasNext()){ AdvancementProgress prog = p.getAdvancementProgress(it.next()); for (String c : prog.getAwardedCriteria()) prog.revokeCriteria(c); }
            }
        }
    }

    /**
     * Inside the border returns the distance to the nearest edge; outside, the straight distance
     * to the square. Example with centre 0 and size 150: (70, 10) gives min(5, 65) = 5, while (80,
     * 79) gives dx 5 and dz 4, so about 6.4.
     */
    private double getDistanceToBorder(Player player) {
        WorldBorder border = player.getWorld().getWorldBorder();
        double half = border.getSize() / 2.0;
        double centerX = border.getCenter().getX();
        double centerZ = border.getCenter().getZ();
        double px = player.getLocation().getX();
        double pz = player.getLocation().getZ();
        double dx = Math.max(Math.abs(px - centerX) - half, 0);
        double dz = Math.max(Math.abs(pz - centerZ) - half, 0);
        if (dx == 0 && dz == 0) return Math.min(half - Math.abs(px - centerX), half - Math.abs(pz - centerZ));
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Does nothing until respawns are off; counts online players in survival mode, and at one or
     * none ends the game with the last one counted, or null.
     */
    private void checkWinCondition() {
        if (gameState != GameState.RUNNING || respawnEnabled) return;
        Player winner = null;
        int alive = 0;
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getGameMode() == GameMode.SURVIVAL) { alive++; winner = p; }
        if (alive <= 1) endGame(winner);
    }

    /**
     * Fires 60000 ticks (50 min) after phase 2 began, that is 80 min into the game: the border
     * shrinks to 2 over 120 s and the lava task is replaced by one that rises every 40 ticks. The
     * replacement is stored in lavaTask, so stopGame still cancels it.
     */
    private void scheduleFinalAcceleration(World world) {
        borderTaskFinal = new BukkitRunnable() {
            public void run() {
                if (gameState != GameState.RUNNING) return;
                world.getWorldBorder().setSize(2.0, 2 * 60L);
                if (lavaTask != null) lavaTask.cancel();
                lavaTask = new BukkitRunnable() {
                    public void run() {
                        if (currentLavaY < world.getMaxHeight() - 1) { 
                            currentLavaY++; 
                            staggeredLavaFill(world); 
                        }
                    }
                }.runTaskTimer(MiviNixPlugin.this, 2 * 20L, 2 * 20L);
            }
        }.runTaskLater(this, 50 * 60 * 20L);
    }

    /**
     * Leaves gameState to the caller; each caller sets it around this call.
     */
    private void stopGame() {
        if (lavaTask != null) lavaTask.cancel();
        if (borderTaskPhase2 != null) borderTaskPhase2.cancel();
        if (borderTaskFinal != null) borderTaskFinal.cancel();
        if (gameTimerTask != null) gameTimerTask.cancel();
        if (pvpProtectionTask != null) pvpProtectionTask.cancel();
        if (respawnProtectionTask != null) respawnProtectionTask.cancel();
        deathLocations.clear();
    }

    private void clearItems(World world) {
        for (Entity entity : world.getEntities()) if (entity instanceof Item) entity.remove();
    }

    /**
     * Same random placement as the biome search, without any biome check: spawn 2 above the
     * highest block, then reset, teleport and 5 s immunity.
     */
    private void createNewWorldLocation(Player player) {
        World world = player != null ? player.getWorld() : Bukkit.getWorlds().get(0);
        double angle = Math.random() * Math.PI * 2;
        double distance = 10000 + Math.random() * 20000;
        int x = (int) (Math.cos(angle) * distance);
        int z = (int) (Math.sin(angle) * distance);
        int y = world.getHighestBlockYAt(x, z);
        Location loc = new Location(world, x + 0.5, y + 2, z + 0.5);
        world.setSpawnLocation(loc);
        resetGame(world);
        for (Player p : Bukkit.getOnlinePlayers()) { invulnerablePlayers.add(p.getUniqueId()); p.teleport(loc); }
        new BukkitRunnable() { public void run() { invulnerablePlayers.clear(); } }.runTaskLater(this, 100L);
    }

    private void endGame(Player player) {
        // ENDED is set first, so tasks that check for RUNNING stop even before they are cancelled;
        // with a null winner no titles are shown.
        gameState = GameState.ENDED;
        stopGame();
        if (player != null) {
            Bukkit.broadcastMessage(ChatColor.GOLD + "WINNER: " + player.getName());
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.equals(player)) { 
                    // Title timings are in ticks: fade in 10, stay 100, fade out 20.
                    p.sendTitle(ChatColor.GREEN + "YOU WIN!", ChatColor.YELLOW + "Congratulations!", 10, 100, 20); 
                    p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f); 
                    spawnFireworks(p.getLocation()); 
                }
                else { 
                    p.sendTitle(ChatColor.RED + "GAME OVER", ChatColor.WHITE + player.getName() + " won!", 10, 100, 20); 
                    p.playSound(p.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.0f, 1.0f); 
                }
            }
        }
        // After 200 ticks (10 s) the world is reset, using the world of the last game, unless a new
        // game has started by then.
        new BukkitRunnable() { public void run() { if (gameState != GameState.RUNNING) resetGame(null); } }.runTaskLater(this, 200L);
    }

    /**
     * The count field lives in the runnable and persists between runs: one firework per second
     * within ±1 block on x and z, five in all, and the sixth run cancels.
     */
    private void spawnFireworks(Location loc) {
        new BukkitRunnable() {
            int count = 0;
            @Override
            public void run() {
                if (count >= 5) { cancel(); return; }
                Firework fw = loc.getWorld().spawn(loc.clone().add(Math.random()*2-1, 0, Math.random()*2-1), Firework.class);
                FireworkMeta meta = fw.getFireworkMeta();
                meta.addEffect(FireworkEffect.builder().withColor(Color.ORANGE, Color.YELLOW).with(FireworkEffect.Type.BALL_LARGE).trail(true).flicker(true).build());
                meta.setPower(1);
                fw.setFireworkMeta(meta);
                count++;
            }
        }.runTaskTimer(this, 0, 20L);
    }

    /**
     * Records every death during a round; once respawns are off it also announces the elimination,
     * with the sound played only to the dead player.
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (gameState != GameState.RUNNING) return;
        deathLocations.put(event.getEntity().getUniqueId(), event.getEntity().getLocation());
        if (!respawnEnabled) {
            Bukkit.broadcastMessage(ChatColor.RED + event.getEntity().getName() + " eliminated!");
            event.getEntity().playSound(event.getEntity().getLocation(), Sound.ENTITY_WITHER_SPAWN, 1.0f, 0.5f);
        }
    }

    /**
     * The spectator switch and teleport run one tick later, after the respawn the event announces
     * has finished; spectators no longer count as alive in checkWinCondition.
     */
    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent e) {
        if (gameState != GameState.RUNNING) return;
        if (!respawnEnabled) new BukkitRunnable() { @Override public void run() { e.getPlayer().setGameMode(GameMode.SPECTATOR); e.getPlayer().teleport(deathLocations.get(e.getPlayer().getUniqueId())); } }.runTaskLater(this, 1L);
    }

    /**
     * Applies in every game state and to any damage cause.
     */
    @EventHandler public void onEntityDamage(EntityDamageEvent event) { if (invulnerablePlayers.contains(event.getEntity().getUniqueId())) event.setCancelled(true); }
    /**
     * Only direct hits are blocked, since the damager itself must be a Player.
     */
    @EventHandler public void onEntityDamageByEntity(EntityDamageByEntityEvent event) { if (gameState == GameState.RUNNING && !pvpEnabled && event.getEntity() instanceof Player && event.getDamager() instanceof Player) event.setCancelled(true); }
    /**
     * Minutes are not wrapped into hours: 605 gives "10:05" and 3725 gives "62:05".
     */
    private String formatTime(long seconds) { return String.format("%02d:%02d", seconds / 60, seconds % 60); }
}
