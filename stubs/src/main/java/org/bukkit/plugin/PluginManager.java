// Stand-in for the Bukkit API type of this name (not the real one); a real server supplies it.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    /** Registers each of the listener's @EventHandler methods. */
    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);
}
