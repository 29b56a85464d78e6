// Stand-in for the Bukkit API type of this name (not the real one); a real server supplies it.
package org.bukkit;

import java.util.UUID;

public interface World {

    String getName();

    UUID getUID();

    /** The time of day, 0 to 23999. */
    long getTime();

    long getFullTime();

    void setFullTime(long time);

    Environment getEnvironment();

    boolean isThundering();

    void setStorm(boolean hasStorm);

    void setWeatherDuration(int duration);

    void setThundering(boolean thundering);

    void setThunderDuration(int duration);

    String getGameRuleValue(String rule);

    enum Environment {
        NORMAL, NETHER, THE_END
    }
}
