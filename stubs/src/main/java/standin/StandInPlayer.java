// Part of the stand-in game server (not a real Minecraft server): a player is a name, a world and a few flags.
package standin;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerBedLeaveEvent;

/**
 * Player state sits in fields that the server's console lines set directly; unlike Bukkit, the
 * location is always 0, 64, 0, and only permissions added by name count, with no defaults or
 * operator grants.
 */
public final class StandInPlayer implements Player {

    final Set<String> permissions = new HashSet<String>();
    private final StandInServer server;
    private final String name;
    World world;
    GameMode gameMode = GameMode.SURVIVAL;
    boolean online = true;
    boolean sleeping;
    int sleepTicks;

    StandInPlayer(StandInServer server, String name, World world) {
        this.server = server;
        this.name = name;
        this.world = world;
    }

    @Override
    public void sendMessage(String message) {
        server.print(name, message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world, 0, 64, 0);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isSleeping() {
        return sleeping;
    }

    /** Leaves the bed, as the wake console line does; a player who is awake stays so. */
    @Override
    public void wakeup(boolean setSpawnLocation) {
        if (sleeping) {
            sleeping = false;
            Bukkit.getPluginManager().callEvent(new PlayerBedLeaveEvent(this));
        }
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print(name, "(sound " + sound + ", volume " + volume + ", pitch " + pitch + ")");
    }
}
