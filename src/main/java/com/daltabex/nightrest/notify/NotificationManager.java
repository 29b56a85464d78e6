/*
 * Sends a named chat notification, plus an optional sound, to online players and returns how many
 * players received it. send() checks the global and per-notification switches, takes the message
 * lines from LanguageManager, fills in {prefix}, {server}, {plugin} and caller placeholders, and
 * then either broadcasts server-wide or messages players one by one, limited to the event's world
 * when the scope is "world". All settings are read from the config on each call.
 */
package com.daltabex.nightrest.notify;

import com.daltabex.nightrest.NightRestPlugin;
import com.daltabex.nightrest.lang.LanguageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class NotificationManager {

    private final NightRestPlugin plugin;
    private final LanguageManager language;

    public NotificationManager(NightRestPlugin plugin, LanguageManager language) {
        this.plugin = plugin;
        this.language = language;
    }

    /**
     * Returns 0 when notifications are switched off, no non-blank line remains, or nobody was
     * reached.
     */
    public int send(String notification, Map<String, String> placeholders, World eventWorld) {
        if (!plugin.getConfig().getBoolean("notifications.chat.enabled", true)) return 0;
        if (!plugin.getConfig().getBoolean("notifications.chat." + notification + ".enabled", true)) return 0;

        List<String> source = language.lines("chat." + notification + ".messages");
        if (source.isEmpty()) return 0;

        List<String> lines = new ArrayList<>();
        String prefix = language.text("chat.prefix");
        if (prefix == null) prefix = "&8[&bNightRest&8] &r";

        for (String line : source) {
            String value = line == null ? "" : line;
            // The prefix is inserted before render() so its '&' codes are translated along with
            // the rest of the line.
            value = value.replace("{prefix}", prefix);
            value = replaceServer(value);
            value = language.render(value, placeholders);
            // Lines that are blank after rendering are dropped, so an empty entry in a language
            // file sends nothing.
            if (!value.trim().isEmpty()) {
                lines.add(value);
            }
        }

        if (lines.isEmpty()) return 0;

        String scope = normalize(plugin.getConfig().getString("notifications.chat.scope", "server"));
        String delivery = normalize(plugin.getConfig().getString("notifications.chat.delivery", "broadcast"));

        int recipients;
        // With scope "world" but a null eventWorld, targetWorld is null and delivery becomes
        // server-wide.
        World targetWorld = "world".equals(scope) ? eventWorld : null;

        // Broadcast is used only for server scope with delivery "broadcast"; world scope or any
        // other delivery value messages players directly.
        if (targetWorld == null && "broadcast".equals(delivery)) {
            recipients = broadcast(lines);
            // A result of 0 means the first line reached nobody or broadcasting threw; direct
            // messages to every online player are then tried unless fallback-direct is false.
            if (recipients == 0 && plugin.getConfig().getBoolean("notifications.chat.fallback-direct", true)) {
                recipients = sendDirect(lines, null);
            }
        } else {
            recipients = sendDirect(lines, targetWorld);
        }

        // The sound is played whatever the recipient count, in the same scope as the messages.
        playSound(notification, targetWorld);

        if (plugin.getConfig().getBoolean("debug", false)) {
            plugin.getLogger().info("[DEBUG] notification=" + notification
                    + " recipients=" + recipients
                    + " scope=" + (targetWorld == null ? "server" : targetWorld.getName())
                    + " delivery=" + delivery);
        }

        return recipients;
    }

    // Reports the recipient count of the first broadcast line.
    private int broadcast(List<String> lines) {
        // -1 marks "not yet set"; Math.max turns it into 0 if no line was broadcast.
        int total = -1;
        try {
            for (String line : lines) {
                int count = Bukkit.broadcastMessage(line);
                if (total < 0) total = count;
            }
        } catch (Throwable ignored) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("NightRest broadcast failed; direct delivery will be attempted.");
            }
            return 0;
        }
        return Math.max(0, total);
    }

    /**
     * Counts players, not lines: a player whose send throws is logged and not counted, and the
     * loop continues with the next one; a null world means every online player.
     */
    private int sendDirect(List<String> lines, World world) {
        int count = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player == null || !player.isOnline()) continue;
            if (world != null && !world.equals(player.getWorld())) continue;
            try {
                for (String line : lines) {
                    player.sendMessage(line);
                }
                count++;
            } catch (Throwable ignored) {
                plugin.getLogger().warning("Could not send NightRest message to " + safeName(player) + ".");
            }
        }
        return count;
    }

    private String replaceServer(String value) {
        // Defaults to empty, so "{server}" disappears from lines when no name is configured.
        String server = plugin.getConfig().getString("notifications.chat.server-name", "");
        if (server == null) server = "";
        return value.replace("{server}", server).replace("{plugin}", "NightRest");
    }

    private void playSound(String notification, World world) {
        if (!plugin.getConfig().getBoolean("notifications.sound.enabled", false)) return;
        if (!plugin.getConfig().getBoolean("notifications.sound." + notification + ".enabled", true)) return;

        // The name must match a Sound constant; it is trimmed and upper-cased first, so case in
        // the config does not matter.
        String rawSound = plugin.getConfig().getString("notifications.sound." + notification + ".type", "");
        if (rawSound == null || rawSound.trim().isEmpty()) return;

        try {
            Sound sound = Sound.valueOf(rawSound.trim().toUpperCase(Locale.ROOT));
            // Volume only has a lower bound of 0, while pitch is clamped to 0–2, e.g. 3.5 becomes
            // 2.0.
            float volume = (float) Math.max(0.0D, plugin.getConfig().getDouble("notifications.sound.volume", 1.0D));
            float pitch = (float) Math.max(0.0D, Math.min(2.0D,
                    plugin.getConfig().getDouble("notifications.sound." + notification + ".pitch", 1.0D)));

            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player == null || !player.isOnline()) continue;
                if (world != null && !world.equals(player.getWorld())) continue;
                try {
                    player.playSound(player.getLocation(), sound, volume, pitch);
                } catch (Throwable ignored) {
                }
            }
        } catch (IllegalArgumentException invalid) {
            // Sound.valueOf throws IllegalArgumentException for unknown names; this is only logged
            // when debug is on.
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("Invalid NightRest sound: " + rawSound);
            }
        }
    }

    private String normalize(String value) {
        // A null setting becomes "", which matches neither "world" nor "broadcast", so scope
        // becomes server-wide and delivery direct.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private String safeName(Player player) {
        // Keeps the warning in sendDirect from failing when the player's name cannot be read.
        try {
            return player.getName();
        } catch (Throwable ignored) {
            return "unknown";
        }
    }
}
