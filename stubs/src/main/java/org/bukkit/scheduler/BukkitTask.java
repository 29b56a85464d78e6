// Stand-in for the Bukkit API type of this name (not the real one); a real server supplies it.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
