/*
 * Handles the nightrest admin command and its tab completion, both gated on the nightrest.admin
 * permission. The lowercased first argument selects one of six subcommands, and any further
 * arguments are ignored. Every branch returns true, so Bukkit never falls back to printing the
 * plugin.yml usage text. All replies go through the language manager by message key, with an
 * optional map of placeholder values.
 */
package com.daltabex.nightrest.command;

import com.daltabex.nightrest.NightRestPlugin;
import com.daltabex.nightrest.lang.LanguageManager;
import com.daltabex.nightrest.notify.NotificationManager;
import com.daltabex.nightrest.sleep.SleepManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class NightRestCommand implements CommandExecutor, TabCompleter {

    private final NightRestPlugin plugin;
    private final LanguageManager language;
    private final NotificationManager notifications;
    private final SleepManager sleep;

    public NightRestCommand(
            NightRestPlugin plugin,
            LanguageManager language,
            NotificationManager notifications,
            SleepManager sleep) {
        this.plugin = plugin;
        this.language = language;
        this.notifications = notifications;
        this.sleep = sleep;
    }

    @Override
    public boolean onCommand(
            CommandSender sender,
            Command command,
            String alias,
            String[] args) {
        // Checked before the arguments are looked at, so a sender without permission only ever
        // gets this one message.
        if (!sender.hasPermission("nightrest.admin")) {
            language.send(sender, "command.no-permission", null);
            return true;
        }

        if (args.length == 0) {
            language.send(sender, "command.usage", null);
            return true;
        }

        // Lowercased so that RELOAD and Reload also match; only args[0] is inspected.
        String subCommand = args[0].toLowerCase();
        if ("reload".equals(subCommand)) {
            // The reload runs before the confirmation is sent, so the reply is produced after the
            // language manager has reloaded.
            plugin.reloadNightRest();
            language.send(sender, "command.reloaded", null);
            return true;
        }

        if ("enable".equals(subCommand)) {
            // setPluginEnabled writes the flag to the config file and reloads the engine, so the
            // change persists across restarts.
            plugin.setPluginEnabled(true);
            language.send(sender, "command.enabled", null);
            return true;
        }

        if ("disable".equals(subCommand)) {
            plugin.setPluginEnabled(false);
            language.send(sender, "command.disabled", null);
            return true;
        }

        if ("version".equals(subCommand)) {
            Map<String, String> placeholders = new HashMap<String, String>();
            placeholders.put("version", plugin.getDescription().getVersion());
            language.send(sender, "command.version", placeholders);
            return true;
        }

        if ("status".equals(subCommand)) {
            sendStatus(sender);
            return true;
        }

        if ("testchat".equals(subCommand)) {
            testChat(sender);
            return true;
        }

        language.send(sender, "command.unknown", null);
        return true;
    }

    /**
     * Sends a sample notification with fixed counts (1 sleeping, 1 required, 0 remaining) and
     * reports back how many recipients it reached.
     */
    private void testChat(CommandSender sender) {
        // Both the global chat switch and the test switch must be on; each one counts as on when
        // its key is missing.
        boolean testEnabled = plugin.getConfig().getBoolean("notifications.chat.enabled", true)
                && plugin.getConfig().getBoolean("notifications.chat.test.enabled", true);
        if (!testEnabled) {
            language.send(sender, "command.test-disabled", null);
            return;
        }

        Map<String, String> placeholders = new HashMap<String, String>();
        // The console has no name or world, so it gets the literal Console and an empty world
        // name, and a null world is passed to send below.
        placeholders.put("player", sender instanceof Player ? ((Player) sender).getName() : "Console");
        placeholders.put("sleeping", "1");
        placeholders.put("required", "1");
        placeholders.put("remaining", "0");
        placeholders.put("online", String.valueOf(Bukkit.getOnlinePlayers().size()));
        placeholders.put("world", sender instanceof Player ? ((Player) sender).getWorld().getName() : "");

        int recipients = notifications.send(
                "test",
                placeholders,
                sender instanceof Player ? ((Player) sender).getWorld() : null);
        // The return value is treated as a recipient count; zero or less is reported as a failure
        // without placeholders.
        if (recipients > 0) {
            placeholders.put("recipients", String.valueOf(recipients));
            language.send(sender, "command.test-ok", placeholders);
        } else {
            language.send(sender, "command.test-failed", null);
        }
    }

    /**
     * Prints a header followed by five status lines, reusing one placeholder map and overwriting
     * its value key before each send. The fallback defaults match the values that ConfigManager
     * writes.
     */
    private void sendStatus(CommandSender sender) {
        language.send(sender, "command.status-header", null);

        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("value", String.valueOf(plugin.getConfig().getBoolean("enabled", true)));
        language.send(sender, "command.status-enabled", placeholders);

        // Shows the raw config string; RequirementCalculator treats any value other than
        // percentage or amount like single.
        placeholders.put("value", plugin.getConfig().getString("sleep.mode", "single"));
        language.send(sender, "command.status-mode", placeholders);

        placeholders.put("value", plugin.getConfig().getString("language.locale", "en_US"));
        language.send(sender, "command.status-language", placeholders);

        placeholders.put("value", String.valueOf(
                plugin.getConfig().getBoolean("notifications.chat.enabled", true)));
        language.send(sender, "command.status-chat", placeholders);

        // Read from SleepManager itself rather than from the config, unlike the enabled line
        // above.
        placeholders.put("value", String.valueOf(sleep.isRunning()));
        language.send(sender, "command.status-engine", placeholders);
    }

    @Override
    public List<String> onTabComplete(
            CommandSender sender,
            Command command,
            String alias,
            String[] args) {
        // Senders without permission see no subcommand names.
        if (!sender.hasPermission("nightrest.admin")) {
            return Collections.emptyList();
        }

        // The full list is returned regardless of what has been typed into args[0].
        if (args.length == 1) {
            return Arrays.asList(
                    "reload",
                    "status",
                    "testchat",
                    "enable",
                    "disable",
                    "version");
        }

        return Collections.emptyList();
    }
}
