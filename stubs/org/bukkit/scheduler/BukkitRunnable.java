// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * A task for the server's scheduler. The stand-in is single-threaded: an asynchronous task runs
 * on a tick like any other.
 */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public BukkitTask runTask(JavaPlugin plugin) {
        return runTaskTimer(plugin, 0, 0);
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin) {
        return runTaskTimer(plugin, 0, 0);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, long delay) {
        return runTaskTimer(plugin, delay, 0);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        task = plugin.getServer().schedule(this, delay, period);
        return task;
    }

    /**
     * Before scheduling, this throws NullPointerException, whereas Bukkit throws
     * IllegalStateException.
     */
    public void cancel() {
        task.cancel();
    }
}
