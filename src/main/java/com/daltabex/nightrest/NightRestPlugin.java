/*
 * Bukkit plugin entry point that builds the config, language, notification and sleep managers in
 * dependency order on enable. It then wires a single object as both executor and tab completer for
 * the nightrest command, and finally starts the sleep engine. Reload and the enable toggle both
 * re-read or rewrite the config and end with sleep.reload, so the running engine picks up the new
 * values.
 */
package com.daltabex.nightrest;

import com.daltabex.nightrest.command.NightRestCommand;
import com.daltabex.nightrest.config.ConfigManager;
import com.daltabex.nightrest.lang.LanguageManager;
import com.daltabex.nightrest.notify.NotificationManager;
import com.daltabex.nightrest.sleep.SleepManager;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class NightRestPlugin extends JavaPlugin {

    private LanguageManager language;
    private NotificationManager notifications;
    private SleepManager sleep;

    @Override
    public void onEnable() {
        // Runs first so that migrated keys and defaults are already in the config before any
        // manager is constructed.
        new ConfigManager(this).load();
        this.language = new LanguageManager(this);
        this.language.load();
        this.notifications = new NotificationManager(this, language);
        this.sleep = new SleepManager(this, notifications);

        PluginCommand command = getCommand("nightrest");
        // Throwing here aborts enabling before the sleep engine has been started.
        if (command == null) {
            throw new IllegalStateException("nightrest is missing from plugin.yml");
        }

        NightRestCommand commandExecutor = new NightRestCommand(this, language, notifications, sleep);
        command.setExecutor(commandExecutor);
        command.setTabCompleter(commandExecutor);
        // Started only after the command is registered.
        sleep.start();

        getLogger().info("NightRest " + getDescription().getVersion() + " enabled.");
    }

    @Override
    public void onDisable() {
        // sleep is still null if onEnable failed before creating it, so stop is skipped in that
        // case.
        if (sleep != null) {
            sleep.stop();
        }
    }

    public void reloadNightRest() {
        // reloadConfig replaces the in-memory config, so defaults are filled in again before
        // language and sleep read it.
        reloadConfig();
        new ConfigManager(this).ensureDefaults();
        language.load();
        sleep.reload();
    }

    public void setPluginEnabled(boolean enabled) {
        // Saved to disk so the flag survives a restart, then reload lets the engine act on it.
        getConfig().set("enabled", enabled);
        saveConfig();
        sleep.reload();
    }

    public LanguageManager getLanguageManager() {
        return language;
    }

    public NotificationManager getNotifications() {
        return notifications;
    }

    public SleepManager getSleepManager() {
        return sleep;
    }
}
