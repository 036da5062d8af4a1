// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in server: one world, the players, a scheduler on a tick counter (20 ticks a second),
 * and the plug-in named in plugin.yml. Its main method is the console: it reads typed lines.
 */
public class Server {
    private final World world = new World("world");
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, Advancement> advancements = new LinkedHashMap<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;
    private int spawnRadius = 16;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("console chat", message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /** Loads the plug-in named by main: in plugin.yml, registers its commands and enables it. */
    @SuppressWarnings("unchecked")
    public Server() throws ReflectiveOperationException, IOException {
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream yml = getClass().getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(yml);
        }
        for (String name : ((Map<String, Object>) description.get("commands")).keySet()) commands.put(name, new PluginCommand(name));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.onEnable();
    }

    /** Prints what someone got (a message, title, sound, log line...) with colour codes removed. */
    public static void print(String receiver, String text) {
        System.out.println("[" + receiver + "] " + text.replaceAll("\u00a7.", ""));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public int getSpawnRadius() {
        return spawnRadius;
    }

    public void setSpawnRadius(int spawnRadius) {
        this.spawnRadius = spawnRadius;
    }

    public List<World> getWorlds() {
        return List.of(world);
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public Player getPlayer(String name) {
        Player player = players.get(name);
        // An unknown name throws here; Bukkit's getPlayer returns null.
        if (player == null) throw new IllegalArgumentException("no player " + name);
        return player;
    }

    public Player join(String name, boolean op) {
        Player player = new Player(name, op, world.getSpawnLocation());
        players.put(name, player);
        return player;
    }

    public void broadcastMessage(String message) {
        for (Player player : players.values()) player.sendMessage(message);
        console.sendMessage(message);
    }

    /** The advancement with this key; the server knows each one that was ever named. */
    public Advancement getAdvancement(String key) {
        // Any key makes a new advancement here; Bukkit gives null for an unknown key.
        return advancements.computeIfAbsent(key, Advancement::new);
    }

    public Iterator<Advancement> advancementIterator() {
        return new ArrayList<>(advancements.values()).iterator();
    }

    public long getCurrentTick() {
        return currentTick;
    }

    /** A task due at once is run on the tick under way, or else on the next one. */
    public BukkitTask schedule(Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(runnable, currentTick + Math.max(0, delay), period);
        tasks.add(task);
        return task;
    }

    /** Runs ticks one after the other; each runs the due tasks in the order they were scheduled. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            currentTick++;
            for (int k = 0; k < tasks.size(); k++) tasks.get(k).runIfDue(currentTick);
            tasks.removeIf(BukkitTask::isCancelled);
        }
    }

    /** Runs a command line such as "start" for the sender, as if typed with a slash. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) sender.sendMessage("Unknown command: " + words[0]);
        else command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** One typed console line; README lists them. */
    public void handle(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
            case "as" -> dispatch(getPlayer(w[1]), line.trim().split("\\s+", 3)[2]);
            case "click" -> getPlayer(w[1]).click(Integer.parseInt(w[2]));
            case "damage" -> getPlayer(w[1]).damage(Double.parseDouble(w[2]), w.length > 3 ? getPlayer(w[3]) : null);
            case "drop" -> world.spawn(getPlayer(w[1]).getLocation(), Item.class);
            case "award" -> getPlayer(w[1]).getAdvancementProgress(getAdvancement(w[2])).awardCriteria(w[2]);
            case "tick" -> tick(Long.parseLong(w[1]));
            case "look" -> print("look", "" + (w.length == 1 ? world + ", spawn radius " + spawnRadius
                    : w.length == 2 ? getPlayer(w[1])
                    : world.getBlockAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])).getType()));
            default -> dispatch(console, line);
        }
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                server.handle(line);
            } catch (RuntimeException e) {
                System.out.println("[error] " + e);
            }
        }
    }
}
