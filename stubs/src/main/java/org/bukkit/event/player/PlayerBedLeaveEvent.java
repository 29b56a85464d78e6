// Stand-in for the Bukkit API type of this name (not the real one); a real server supplies it.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerBedLeaveEvent extends PlayerEvent {

    public PlayerBedLeaveEvent(Player who) {
        super(who);
    }
}
