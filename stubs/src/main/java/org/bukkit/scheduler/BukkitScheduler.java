// Stand-in for the Bukkit API type of this name (not the real one); a real server supplies it.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    /** Runs the task once, after delay ticks. */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    /** Runs the task after delay ticks, then every period ticks until it is cancelled. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
