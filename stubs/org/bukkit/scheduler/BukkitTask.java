// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit.scheduler;

/** A task on the server's tick counter: run once when due, or again every period ticks. */
public class BukkitTask {
    private final Runnable runnable;
    private final long period;
    private long nextTick;
    private boolean cancelled;

    public BukkitTask(Runnable runnable, long nextTick, long period) {
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void runIfDue(long tick) {
        if (cancelled || nextTick > tick) return;
        // A period of 0 runs once here, whereas Bukkit timers repeat it every tick.
        if (period > 0) nextTick = tick + period;
        else cancelled = true;
        try {
            runnable.run();
        } catch (RuntimeException e) {
            e.printStackTrace(); // as a server logs a failing task and goes on
        }
    }
}
