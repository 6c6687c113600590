package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for a scheduled task: due at a tick, repeating when the period is above 0. */
public class BukkitTask {
    final Plugin owner;
    final Runnable body;
    final long period;
    long dueTick;
    private boolean cancelled;

    BukkitTask(Plugin owner, Runnable body, long dueTick, long period) {
        this.owner = owner;
        this.body = body;
        this.dueTick = dueTick;
        this.period = period;
    }

    public void cancel() { cancelled = true; }
    public boolean isCancelled() { return cancelled; }
}
