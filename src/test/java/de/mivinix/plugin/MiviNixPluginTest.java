/*
 * Tests the plug-in by building a fresh test Server for each test. The server loads the plug-in
 * from plugin.yml and has two players: Alice, who joins as operator, and Bob, who does not. Each
 * test drives the server with console lines through handle and moves time forward with tick. It
 * then checks what was printed, along with blocks, border size and player state. Output goes into
 * a buffer because System.out is swapped before the server is built and restored after each test.
 * out() returns that buffer and clears it, so every check sees only what came after the previous
 * call.
 */
package de.mivinix.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each command and game rule through the plug-in as the stand-in server loads it, driven by console lines. */
class MiviNixPluginTest {
    /**
     * Kept so restoreOut can put the real standard output back; without it every later test would
     * print into this test's buffer.
     */
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Server server;
    private World world;
    private Player alice, bob;

    @BeforeEach
    void startServer() throws Exception {
        // The redirect must come before new Server(), because the enable line is printed while the
        // server is being built; autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(printed, true));
        server = new Server();
        world = server.getWorlds().get(0);
        // The boolean is operator status, and Bob's commands are refused in
        // commandsWithoutPermissionDoNothing.
        alice = server.join("Alice", true);
        bob = server.join("Bob", false);
    }

    @AfterEach
    void restoreOut() {
        System.setOut(stdout);
    }

    private void run(String... lines) {
        // Lines run in order, as if typed: "as Name cmd" runs a command as that player, "click",
        // "damage" and "tick n" drive the server, and any other text is a console command.
        for (String line : lines) server.handle(line);
    }

    /** What was printed since the last call. */
    private String out() {
        String text = printed.toString();
        // Reset after reading so the next call returns only newer output.
        printed.reset();
        return text;
    }

    private int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so pieces minus one is the number of
        // occurrences even at the end of the text; for example, "ab ab" split on "ab" gives three
        // pieces, so the result is 2. Quoting makes characters such as "[" match literally.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private Material at(int x, int y, int z) {
        return world.getBlockAt(x, y, z).getType();
    }

    private String menu(Player player) {
        // Null when no inventory is open; otherwise the top inventory's text, which the tests
        // search for titles and values.
        return player.getOpenInventory() == null ? null : player.getOpenInventory().getTopInventory().toString();
    }

    @Test
    void enableRegistersCommandsAndSetsSpawnRadius() {
        // The first out() still holds the line printed while startServer built the server.
        assertTrue(out().contains("[log MiviNixPlugin] MiviNix Plugin enabled - Spawn Radius set to 0!"));
        assertEquals(0, server.getSpawnRadius());
        for (String name : new String[] {"start", "newround", "newworld", "stopgame"}) {
            assertInstanceOf(MiviNixPlugin.class, server.getPluginCommand(name).getExecutor());
        }
    }

    @Test
    void commandsWithoutPermissionDoNothing() {
        // Drops the enable line so only the refusals are left to compare.
        out();
        // The exact comparison after 300 ticks also shows the refused commands started no timer
        // that prints.
        run("as Bob start", "as Bob newround", "as Bob newworld", "as Bob stopgame", "tick 300");
        assertEquals("[Bob chat] No permission!\n".repeat(4), out());
        assertNull(bob.getOpenInventory());
    }

    @Test
    void settingsMenuKeepsStartYInRangeAndStartsTheGame() {
        run("as Alice start");
        assertTrue(menu(alice).startsWith("\u00a74Game Settings"));
        run("click Alice 10");
        assertTrue(menu(alice).contains("Value: -64"));
        // Forty clicks are enough to reach the top, and the value stays at 310 instead of going
        // past it; one click on slot 10 then gives 300.
        for (int i = 0; i < 40; i++) run("click Alice 12");
        assertTrue(menu(alice).contains("Value: 310"));
        run("click Alice 10", "click Alice 14");
        assertTrue(menu(alice).contains("Value: 300") && menu(alice).contains("Extra No Lag: ON"));
        // A hand-made click on slot 11 is posted through the plug-in manager so the test can read
        // whether the menu's listener cancelled it.
        InventoryClickEvent click = new InventoryClickEvent(alice.getOpenInventory(), alice, 11);
        server.getPluginManager().callEvent(click);
        assertTrue(click.isCancelled());
        run("click Alice 16");
        assertNull(menu(alice));
        assertTrue(out().contains("LAVA BORDER GAME STARTED!"));
        // While a game is running, start opens no menu.
        run("as Alice start");
        assertNull(menu(alice));
    }

    @Test
    void consoleStartResetsPlayersAndSetsTheBorder() {
        // State is changed before start so the checks below show start resetting location, mode,
        // health and inventory.
        alice.teleport(new Location(world, 40, 70, 40));
        alice.setGameMode(GameMode.SPECTATOR);
        alice.setHealth(3);
        alice.getInventory().setItem(0, new ItemStack(Material.SAND));
        run("start");
        assertTrue(out().contains("[Bob chat]    LAVA BORDER GAME STARTED!"));
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        assertEquals(20, alice.getHealth());
        assertNull(alice.getInventory().getItem(0));
        assertEquals(world.getSpawnLocation(), alice.getLocation());
        // The size goes from 1000 toward 150 over 36000 ticks: halfway, at 18000, that is 1000 -
        // 850 / 2 = 575.
        assertEquals(1000, world.getWorldBorder().getSize());
        run("tick 18000");
        assertEquals(575, world.getWorldBorder().getSize());
    }

    @Test
    void lavaRisesThroughTheQueueAndOldLavaMelts() {
        run("as Alice start");
        for (int i = 0; i < 7; i++) run("click Alice 12");
        run("click Alice 14", "click Alice 16", "tick 201");
        int lava = 0;
        // Scans an 80 x 80 square, x and z from -32 to 47, at y=7.
        for (int x = -32; x < 48; x++) for (int z = -32; z < 48; z++) if (at(x, 7, z) == Material.LAVA) lava++;
        assertEquals(150, lava);
        run("tick 700");
        assertEquals(Material.AIR, at(0, 7, 0));
        // At -32 the block is inside the lava area; -33 is just outside it, so it keeps the flat
        // world's stone.
        assertEquals(Material.LAVA, at(-32, 8, 47));
        assertEquals(Material.STONE, at(-33, 8, 0));
        assertEquals(Material.LAVA, at(0, 10, 0));
    }

    @Test
    void withoutExtraNoLagFiveLevelsOfLavaStay() {
        run("as Alice start");
        for (int i = 0; i < 7; i++) run("click Alice 12");
        run("click Alice 16", "tick 1000");
        // With Extra No Lag off, y=7 is still lava at tick 1001 and only air by tick 1501.
        assertEquals(Material.LAVA, at(0, 7, 0));
        run("tick 500");
        assertEquals(Material.AIR, at(0, 7, 0));
    }

    @Test
    void actionBarShowsTimeBorderLavaAndCountdowns() {
        // Twenty ticks is one second, enough for the action bar to print.
        run("start", "tick 20");
        String bar = out();
        assertTrue(bar.contains("[Alice ACTION_BAR] Time: 00:0"));
        assertTrue(bar.contains(" | Border: 500.0 | Lava: -64 | PvP in: 0"));
        assertTrue(bar.contains(" | No Respawn in: "));
        run("tick 3600");
        assertFalse(out().split("PvP is now ENABLED!")[1].contains("PvP in"));
    }

    @Test
    void timersEnablePvpDisableRespawnsAndShrinkTheBorder() {
        // Bob's hit comes before PvP is on, so Alice's health stays at 20.
        run("start", "damage Alice 4 Bob");
        assertEquals(20, alice.getHealth());
        run("tick 3600");
        assertTrue(out().contains("PvP is now ENABLED!"));
        run("damage Alice 4 Bob");
        assertEquals(16, alice.getHealth());
        // 3600 + 8400 = 12000 ticks in total, when respawns turn off.
        run("tick 8400");
        assertTrue(out().contains("Respawns are now DISABLED!"));
        Location outsideTheBorder = new Location(world, 90000, 64, 90000);
        alice.teleport(outsideTheBorder);
        bob.teleport(outsideTheBorder);
        server.tick(36000 - 12000);
        // Sizes at total ticks: 36000 gives 150, 72000 gives 20, 97200 gives 11 and 98400 gives 2.
        assertEquals(150, world.getWorldBorder().getSize());
        server.tick(36000);
        assertEquals(20, world.getWorldBorder().getSize());
        server.tick(60000 - 36000 + 1200);
        assertEquals(11, world.getWorldBorder().getSize());
        server.tick(1200);
        assertEquals(2, world.getWorldBorder().getSize());
    }

    private void startAndDisableRespawns() {
        // Bob dies before respawns are disabled and is back in survival one tick later.
        run("start", "damage Bob 20", "tick 1");
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
        run("tick 12000");
        assertTrue(out().contains("Respawns are now DISABLED!"));
        // A fixed spot, so deathWithoutRespawnsEliminatesToSpectator can compare Bob's location
        // after death.
        bob.teleport(new Location(world, 10.5, 64, 10.5));
        run("damage Bob 20");
    }

    @Test
    void deathWithoutRespawnsEliminatesToSpectator() {
        startAndDisableRespawns();
        String printedNow = out();
        // Exactly one elimination message, not repeated.
        assertEquals(1, count(printedNow, "[Alice chat] Bob eliminated!"));
        assertTrue(printedNow.contains("[Bob sound] ENTITY_WITHER_SPAWN"));
        run("tick 1");
        assertEquals(GameMode.SPECTATOR, bob.getGameMode());
        assertEquals(new Location(world, 10.5, 64, 10.5), bob.getLocation());
    }

    @Test
    void lastSurvivorWinsAndTheWorldIsResetLater() {
        startAndDisableRespawns();
        // Bob's elimination leaves Alice alone, and the win is announced within these 120 ticks.
        run("tick 120");
        String end = out();
        assertTrue(end.contains("[Bob chat] WINNER: Alice"));
        assertTrue(end.contains("[Alice title] YOU WIN!") && end.contains("[Alice sound] UI_TOAST_CHALLENGE_COMPLETE"));
        assertTrue(end.contains("[Bob title] GAME OVER") && end.contains("[Bob sound] ENTITY_LIGHTNING_BOLT_THUNDER"));
        assertEquals(5, count(end, "[firework] [BALL_LARGE [#FFA500, #FFFF00] trail flicker] power 1"));
        assertEquals(GameMode.SPECTATOR, bob.getGameMode());
        // After 200 more ticks, Bob is back in survival and the border is 5.9E07.
        run("tick 200");
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
        assertEquals(5.9E07, world.getWorldBorder().getSize());
    }

    @Test
    void newRoundRestoresBlocksAndPlayers() {
        // The item and the advancement exist before the round so newround can be shown to clear
        // them.
        run("drop Alice", "award Alice story/mine_stone", "start", "tick 600");
        assertEquals(Material.LAVA, at(0, -62, 0));
        assertEquals(Material.STONE, at(40, -62, 40)); // a chunk more than 128 blocks from the players
        alice.getInventory().setItem(3, new ItemStack(Material.SAND));
        run("newround");
        assertTrue(out().contains("[Alice chat] [MiviNix] Staggered reset started..."));
        assertTrue(world.getEntities().isEmpty());
        AdvancementProgress progress = alice.getAdvancementProgress(server.getAdvancement("story/mine_stone"));
        assertTrue(progress.getAwardedCriteria().isEmpty());
        assertNull(alice.getInventory().getItem(3));
        assertEquals(5.9E07, world.getWorldBorder().getSize());
        // newround also sets the world time to 1000.
        assertEquals(1000, world.getTime());
        run("start", "tick 150"); // a new game before the restore has drained keeps it
        // Blocks from -63 to -60 at x 0, z 0 are stone after the new start's 150 ticks.
        for (int y = -63; y <= -60; y++) assertEquals(Material.STONE, at(0, y, 0));
    }

    @Test
    void stopGameEndsTheLavaAndAllowsANewStart() {
        run("start", "tick 300", "stopgame");
        assertTrue(out().contains("[Bob chat] [MiviNix] Game stopped!"));
        run("tick 400");
        // 400 ticks after stopgame, the lava at y=-62 is gone and no action bar has printed.
        assertEquals(Material.STONE, at(0, -62, 0));
        assertFalse(out().contains("ACTION_BAR"));
        run("start");
        assertTrue(out().contains("LAVA BORDER GAME STARTED!"));
    }

    @Test
    void newWorldFindsTheBiomeAndProtectsPlayersForFiveSeconds() {
        run("newworld", "as Alice newworld");
        assertTrue(menu(alice).startsWith("\u00a71Select Start Biome {10: GRASS_BLOCK"));
        assertTrue(menu(alice).contains("16: ACACIA_SAPLING"));
        // Slot 3 starts no search.
        run("click Alice 3", "tick 2");
        assertFalse(out().contains("Searching"));
        run("click Alice 12", "tick 2");
        String found = out();
        assertTrue(found.contains("[Alice chat] Searching for DESERT..."));
        assertTrue(found.contains("[Bob chat] Found DESERT!"));
        Location spot = bob.getLocation();
        double distance = Math.hypot(spot.getX(), spot.getZ());
        // Found between 5000 and 35000 blocks from the origin.
        assertTrue(distance > 10000 - 5000 && distance < 30000 + 5000);
        assertEquals(Biome.DESERT, world.getBiome(spot.getBlock().getX(), 64, spot.getBlock().getZ()));
        // The flat world's highest block is at 63, and the player stands at 65.
        assertEquals(65, spot.getY());
        assertEquals(world.getSpawnLocation(), spot);
        // Within five seconds, damage is ignored with or without an attacker; after 100 ticks the
        // same 5 damage takes health from 20 to 15.
        run("damage Bob 5", "damage Bob 5 Alice");
        assertEquals(20, bob.getHealth());
        run("tick 100", "damage Bob 5");
        assertEquals(15, bob.getHealth());
    }
}
