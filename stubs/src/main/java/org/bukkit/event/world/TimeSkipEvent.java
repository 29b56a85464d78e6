// Stand-in for the Bukkit API type of this name (not the real one); a real server supplies it.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class TimeSkipEvent extends Event implements Cancellable {

    private final World world;
    private final SkipReason skipReason;
    private boolean cancelled;

    public TimeSkipEvent(World world, SkipReason skipReason) {
        this.world = world;
        this.skipReason = skipReason;
    }

    public World getWorld() {
        return world;
    }

    public SkipReason getSkipReason() {
        return skipReason;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public enum SkipReason {
        NIGHT_SKIP
    }
}
