// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.PluginManager;

/** An online player: an op has every permission, anyone else none. */
public class Player extends Entity implements CommandSender {
    private final String name;
    private final boolean op;
    private final Inventory inventory;
    private final Map<Advancement, AdvancementProgress> advancements = new LinkedHashMap<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20;
    private int foodLevel = 20;
    private float saturation = 5;
    private InventoryView openInventory;

    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            Server.print(name + " " + type, BaseComponent.toPlainText(components));
        }
    }

    public Player(String name, boolean op, Location location) {
        super(location);
        this.name = name;
        this.op = op;
        this.inventory = new Inventory(36, name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        Server.print(name + " chat", message);
    }

    /**
     * The fade and stay times are ignored; only the two texts are printed.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        Server.print(name + " title", title + " / " + subtitle);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Server.print(name + " sound", sound.name());
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public double getHealth() {
        return health;
    }

    /**
     * There is no range check here, unlike Bukkit, which throws for health below zero or above the
     * maximum.
     */
    public void setHealth(double health) {
        this.health = health;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /**
     * This gives null when no menu is open, unlike Bukkit, which then returns the player's own
     * inventory view.
     */
    public InventoryView getOpenInventory() {
        return openInventory;
    }

    /**
     * No open event is fired and nothing is returned, unlike Bukkit, which fires
     * InventoryOpenEvent and returns the view.
     */
    public void openInventory(Inventory menu) {
        openInventory = new InventoryView(menu);
    }

    public void closeInventory() {
        openInventory = null;
    }

    public AdvancementProgress getAdvancementProgress(Advancement advancement) {
        return advancements.computeIfAbsent(advancement, a -> new AdvancementProgress());
    }

    /** Clicks a raw slot of the open menu. */
    public void click(int rawSlot) {
        if (openInventory == null) throw new IllegalStateException(name + " has no menu open");
        Bukkit.getServer().getPluginManager().callEvent(new InventoryClickEvent(openInventory, this, rawSlot));
    }

    /** Takes damage unless a listener cancels it; at 0 health dies and respawns at the world spawn. */
    public void damage(double amount, Player attacker) {
        PluginManager events = Bukkit.getServer().getPluginManager();
        EntityDamageEvent event = attacker == null ? new EntityDamageEvent(this) : new EntityDamageByEntityEvent(attacker, this);
        events.callEvent(event);
        if (event.isCancelled()) {
            Server.print(name + " damage", "cancelled");
            return;
        }
        health = Math.max(0, health - amount);
        if (health > 0) return;
        // In Bukkit the player stays on the death screen until choosing to respawn; here respawn
        // follows at once.
        events.callEvent(new PlayerDeathEvent(this));
        Server.print(name + " death", "died at " + getLocation());
        teleport(getWorld().getSpawnLocation());
        health = 20;
        foodLevel = 20;
        events.callEvent(new PlayerRespawnEvent(this));
    }

    @Override
    public String toString() {
        StringBuilder awarded = new StringBuilder();
        advancements.forEach((a, progress) -> awarded.append(progress.getAwardedCriteria().isEmpty() ? "" : " " + a));
        return name + ": " + gameMode + ", health " + health + ", food " + foodLevel + ", saturation " + saturation
                + ", at " + getLocation() + ", inventory " + inventory + ", menu " + (openInventory == null ? "none" : openInventory.getTopInventory())
                + ", advancements [" + awarded.toString().trim() + "]";
    }
}
