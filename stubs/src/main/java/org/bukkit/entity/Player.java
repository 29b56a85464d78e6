// Stand-in for the Bukkit API type of this name (not the real one); a real server supplies it.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    UUID getUniqueId();

    World getWorld();

    Location getLocation();

    boolean isOnline();

    boolean isSleeping();

    void wakeup(boolean setSpawnLocation);

    GameMode getGameMode();

    void playSound(Location location, Sound sound, float volume, float pitch);
}
