// Part of the stand-in game server (not a real Minecraft server): a world is its name, time and weather.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.World;

/**
 * Time and weather are bare fields; unlike a real world, both duration setters do nothing and only
 * doDaylightCycle has a value, so other game rules read null.
 */
public final class StandInWorld implements World {

    /** Game rules by name; doDaylightCycle is "true" from the start. */
    public final Map<String, String> gameRules = new HashMap<String, String>();
    private final String name;
    private final UUID id;
    private final Environment environment;
    private long fullTime;
    private boolean storm;
    private boolean thundering;

    StandInWorld(String name, Environment environment) {
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(name.getBytes());
        this.environment = environment;
        gameRules.put("doDaylightCycle", "true");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return id;
    }

    @Override
    public long getTime() {
        return fullTime % 24000L;
    }

    @Override
    public long getFullTime() {
        return fullTime;
    }

    @Override
    public void setFullTime(long time) {
        this.fullTime = time;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public boolean isThundering() {
        return thundering;
    }

    @Override
    public void setStorm(boolean hasStorm) {
        this.storm = hasStorm;
    }

    @Override
    public void setWeatherDuration(int duration) {
    }

    @Override
    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    @Override
    public void setThunderDuration(int duration) {
    }

    @Override
    public String getGameRuleValue(String rule) {
        return gameRules.get(rule);
    }
}
