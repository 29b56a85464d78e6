/*
 * Migrates keys from an older config layout to the current one and fills in every missing default.
 * The file is written only when something was added. load first copies the bundled config.yml if
 * no file exists and then runs ensureDefaults, while the reload paths call ensureDefaults directly
 * after reloadConfig. Neither helper ever replaces a key that already has a value, so user edits
 * are kept.
 */
package com.daltabex.nightrest.config;

import com.daltabex.nightrest.NightRestPlugin;

import java.util.Collections;

import org.bukkit.configuration.file.FileConfiguration;

public final class ConfigManager {

    /**
     * Written only when config-version is absent, so an existing number in the file stays as it
     * is.
     */
    public static final int CONFIG_VERSION = 2;

    private final NightRestPlugin plugin;

    public ConfigManager(NightRestPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        plugin.saveDefaultConfig();
        ensureDefaults();
    }

    /**
     * Migration must come before the defaults: an old value is copied to the new key first, and
     * the later put then sees that key present and skips it. Using |= rather than || keeps every
     * call evaluated, and changed ends up true if any single key was set.
     */
    public void ensureDefaults() {
        FileConfiguration config = plugin.getConfig();
        boolean changed = false;

        // Old keys are copied, not removed, so both paths remain in the file afterwards.
        changed |= copyIfMissing(config, "messages.locale", "language.locale");
        changed |= copyIfMissing(config, "messages.fallback-locale", "language.fallback");
        changed |= copyIfMissing(config, "broadcast.enabled", "notifications.chat.enabled");
        changed |= copyIfMissing(config, "broadcast.delivery", "notifications.chat.delivery");
        changed |= copyIfMissing(config, "broadcast.scope", "notifications.chat.scope");
        changed |= copyIfMissing(config, "broadcast.sleep.enabled", "notifications.chat.sleep.enabled");
        changed |= copyIfMissing(config, "broadcast.skip.enabled", "notifications.chat.skip.enabled");
        changed |= copyIfMissing(config, "behavior.allow-storm", "sleep.allow-thunderstorm");
        changed |= copyIfMissing(config, "behavior.night-start", "sleep.night-start");
        // Paths are renamed, not only moved; for example, an old behavior.day-time of 0 becomes
        // skip.morning-time 0 in place of the 1000 default.
        changed |= copyIfMissing(config, "behavior.day-time", "skip.morning-time");
        changed |= copyIfMissing(config, "behavior.disable-vanilla-skip", "skip.protect-vanilla-skip");
        changed |= copyIfMissing(config, "behavior.clear-weather", "skip.weather.clear-rain");
        changed |= copyIfMissing(config, "behavior.clear-thunder", "skip.weather.clear-thunder");
        changed |= copyIfMissing(config, "counting.scope", "sleep.counting-scope");
        changed |= copyIfMissing(config, "counting.exclude-spectators", "sleep.exclude-spectators");
        changed |= copyIfMissing(config, "counting.ignore-permission", "sleep.ignore-permission");

        changed |= put(config, "config-version", CONFIG_VERSION);
        changed |= put(config, "enabled", true);
        // For example, an old messages.locale of de_DE has already become language.locale above,
        // so this en_US default is not applied.
        changed |= put(config, "language.locale", "en_US");
        changed |= put(config, "language.fallback", "en_US");
        changed |= put(config, "sleep.mode", "single");
        changed |= put(config, "sleep.amount", 2);
        changed |= put(config, "sleep.percentage", 50);
        changed |= put(config, "sleep.minimum-online", 1);
        changed |= put(config, "sleep.counting-scope", "world");
        changed |= put(config, "sleep.exclude-spectators", true);
        changed |= put(config, "sleep.ignore-permission", "nightrest.ignore");
        changed |= put(config, "sleep.night-start", 12500);
        changed |= put(config, "sleep.allow-thunderstorm", true);
        changed |= put(config, "sleep.only-overworld", true);
        changed |= put(config, "skip.delay-ticks", 100);
        changed |= put(config, "skip.morning-time", 1000);
        changed |= put(config, "skip.protect-vanilla-skip", true);
        changed |= put(config, "skip.wake-players", true);
        changed |= put(config, "skip.weather.clear-rain", false);
        changed |= put(config, "skip.weather.clear-thunder", false);
        changed |= put(config, "worlds.mode", "all");
        changed |= put(config, "worlds.list", Collections.emptyList());
        changed |= put(config, "notifications.chat.enabled", true);
        changed |= put(config, "notifications.chat.sleep.enabled", true);
        changed |= put(config, "notifications.chat.skip.enabled", true);
        changed |= put(config, "notifications.chat.test.enabled", true);
        changed |= put(config, "notifications.chat.scope", "server");
        changed |= put(config, "notifications.chat.delivery", "broadcast");
        changed |= put(config, "notifications.chat.fallback-direct", true);
        changed |= put(config, "notifications.sound.enabled", false);
        changed |= put(config, "notifications.sound.sleep.enabled", true);
        changed |= put(config, "notifications.sound.skip.enabled", true);
        changed |= put(config, "notifications.sound.sleep.type", "BLOCK_NOTE_BLOCK_PLING");
        changed |= put(config, "notifications.sound.skip.type", "BLOCK_NOTE_BLOCK_CHIME");
        changed |= put(config, "notifications.sound.volume", 1.0D);
        changed |= put(config, "notifications.sound.sleep.pitch", 1.2D);
        changed |= put(config, "notifications.sound.skip.pitch", 1.0D);
        changed |= put(config, "debug", false);

        // When nothing changed, the file on disk is left untouched.
        if (changed) {
            plugin.saveConfig();
        }
    }

    /**
     * Sets the path only when it is absent, and returns true exactly when a write happened.
     */
    private boolean put(FileConfiguration configuration, String path, Object value) {
        if (configuration.contains(path)) {
            return false;
        }
        configuration.set(path, value);
        return true;
    }

    /**
     * Copies only when the old key exists and the new key does not, and returns true only in that
     * case.
     */
    private boolean copyIfMissing(FileConfiguration configuration, String fromPath, String toPath) {
        if (configuration.contains(fromPath) && !configuration.contains(toPath)) {
            configuration.set(toPath, configuration.get(fromPath));
            return true;
        }
        return false;
    }
}
