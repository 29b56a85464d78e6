/*
 * Loads one YAML message file per supported locale into memory and answers message lookups for the
 * locale chosen in the plugin config. load() fills the map, copying each bundled file into the
 * data folder when missing and reading the copy packed in the plugin when no file exists. text()
 * and lines() then resolve a key through the configured locale, the fallback locale, and finally
 * hard-coded English defaults. Locale settings are re-read from the config on every lookup, so
 * they take effect at once, but edited language files are only seen after load() runs again.
 */
package com.daltabex.nightrest.lang;

import com.daltabex.nightrest.NightRestPlugin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class LanguageManager {

    /**
     * Used when the config gives no locale, or as the last fallback when a configured value
     * matches nothing in SUPPORTED.
     */
    public static final String DEFAULT_LOCALE = "en_US";

    /**
     * Serves both as the list of files load() reads and as the whitelist normalizeLocale matches
     * against, so a locale outside it can never be selected.
     */
    public static final List<String> SUPPORTED = Arrays.asList(
            "en_US", "en_GB", "es_AR", "es_ES", "pt_BR", "de_DE", "it_IT", "ru_RU", "fr_FR"
    );

    private final NightRestPlugin plugin;
    /**
     * Keyed by the exact SUPPORTED spelling that normalizeLocale returns; empty until load() runs,
     * in which case every lookup falls through to the built-in defaults.
     */
    private final Map<String, FileConfiguration> files = new LinkedHashMap<>();

    public LanguageManager(NightRestPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Clearing first lets load() be called again as a reload without leaving stale entries.
        files.clear();

        File folder = new File(plugin.getDataFolder(), "lang");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        for (String locale : SUPPORTED) {
            File file = new File(folder, locale + ".yml");
            // saveResource with replace=false never overwrites a file the admin already edited;
            // any failure is only logged so the remaining locales still load.
            try {
                if (!file.exists()) {
                    plugin.saveResource("lang/" + locale + ".yml", false);
                }
            } catch (Throwable ex) {
                plugin.getLogger().warning("Could not create language file " + locale + ".yml: " + ex.getMessage());
            }

            FileConfiguration loaded;
            // Existence is checked again because the copy may have failed; every supported locale
            // still gets an entry, at worst an empty configuration.
            if (file.exists()) {
                loaded = YamlConfiguration.loadConfiguration(file);
            } else {
                loaded = loadBundled(locale);
            }
            files.put(locale, loaded);
        }
    }

    public String getLocale() {
        // An unrecognised locale setting resolves to the fallback locale, which itself resolves to
        // en_US, so the result is always a SUPPORTED entry.
        return normalizeLocale(plugin.getConfig().getString("language.locale", DEFAULT_LOCALE), getFallbackLocale());
    }

    public String getFallbackLocale() {
        return normalizeLocale(plugin.getConfig().getString("language.fallback", DEFAULT_LOCALE), DEFAULT_LOCALE);
    }

    public String text(String key) {
        return value(getLocale(), key, builtIn(key));
    }

    public List<String> lines(String key) {
        List<String> result = getLinesWithCompatibility(getLocale(), key);
        // An empty list counts as missing: with locale de_DE lacking the key, the fallback locale
        // is tried, then the built-in lines.
        if (result.isEmpty() && !getLocale().equalsIgnoreCase(getFallbackLocale())) {
            result = getLinesWithCompatibility(getFallbackLocale(), key);
        }
        if (result.isEmpty()) {
            result = builtInLines(key);
        }
        return result;
    }

    /**
     * Tries the key as given, then with the ".messages" suffix toggled: "chat.sleep" also tries
     * "chat.sleep.messages", and "chat.sleep.messages" also tries "chat.sleep".
     */
    private List<String> getLinesWithCompatibility(String locale, String key) {
        List<String> result = getLines(locale, key);
        if (!result.isEmpty()) {
            return result;
        }

        if (!key.endsWith(".messages")) {
            return getLines(locale, key + ".messages");
        }

        return getLines(locale, key.substring(0, key.length() - ".messages".length()));
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        // Placeholders are substituted before colour codes are translated, so placeholder values
        // may contain '&' codes too.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', replace(text(key), placeholders)));
    }

    public String render(String text, Map<String, String> placeholders) {
        return ChatColor.translateAlternateColorCodes('&', replace(text, placeholders));
    }

    /**
     * Single-string lookup: the built-in text is returned only when neither the chosen locale file
     * nor the fallback file has the key.
     */
    private String value(String locale, String key, String fallbackBuiltIn) {
        FileConfiguration selected = files.get(locale);
        String result = selected == null ? null : selected.getString(key);
        if (result != null) return result;

        // Skips the second lookup when the chosen locale already is the fallback.
        if (!locale.equalsIgnoreCase(getFallbackLocale())) {
            FileConfiguration fallback = files.get(getFallbackLocale());
            result = fallback == null ? null : fallback.getString(key);
            if (result != null) return result;
        }
        return fallbackBuiltIn;
    }

    private List<String> getLines(String locale, String key) {
        FileConfiguration selected = files.get(locale);
        // A locale with no loaded entry yields a new empty list, which callers read as "not
        // found".
        return selected == null ? new ArrayList<>() : selected.getStringList(key);
    }

    private FileConfiguration loadBundled(String locale) {
        // Reads the copy packed in the plugin as UTF-8; an absent resource gives an empty
        // configuration rather than null.
        InputStream input = plugin.getResource("lang/" + locale + ".yml");
        if (input == null) return new YamlConfiguration();

        Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8);
        try {
            return YamlConfiguration.loadConfiguration(reader);
        } finally {
            try { reader.close(); } catch (Exception ignored) {}
        }
    }

    private String normalizeLocale(String raw, String fallback) {
        if (raw == null) return fallback;
        // Accepts hyphens and any case: "en-us" becomes "en_us", matches "en_US" ignoring case,
        // and the canonical "en_US" is returned.
        String value = raw.trim().replace('-', '_');
        for (String supported : SUPPORTED) {
            if (supported.equalsIgnoreCase(value)) {
                return supported;
            }
        }
        return fallback;
    }

    private String replace(String input, Map<String, String> placeholders) {
        String result = input == null ? "" : input;
        if (placeholders == null) return result;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Each entry replaces every "{key}" occurrence, with a null value becoming empty;
            // replacements run in map order, so a value containing another token can itself be
            // replaced by a later entry.
            result = result.replace("{" + entry.getKey() + "}", entry.getValue() == null ? "" : entry.getValue());
        }
        return result;
    }

    /**
     * Unknown keys produce a visible "Missing message" line instead of null, so text() never
     * returns null.
     */
    private String builtIn(String key) {
        if ("command.usage".equals(key)) return "&7Use: &f/nightrest <reload|status|testchat|enable|disable|version>";
        if ("command.no-permission".equals(key)) return "&cYou do not have permission to use this command.";
        if ("command.reloaded".equals(key)) return "&aNightRest reloaded successfully.";
        if ("command.enabled".equals(key)) return "&aNightRest is enabled.";
        if ("command.disabled".equals(key)) return "&cNightRest is disabled.";
        if ("command.version".equals(key)) return "&7NightRest version: &f{version}";
        if ("command.unknown".equals(key)) return "&cUnknown subcommand. Use &f/nightrest&c for help.";
        if ("command.test-ok".equals(key)) return "&aNightRest chat test sent to &f{recipients} &aplayer(s).";
        if ("command.test-disabled".equals(key)) return "&eChat notifications are disabled in config.yml.";
        if ("command.test-failed".equals(key)) return "&cNightRest could not send the chat test.";
        if ("command.status-header".equals(key)) return "&8&m----- &bNightRest &8&m-----";
        if ("command.status-enabled".equals(key)) return "&7Enabled: &f{value}";
        if ("command.status-mode".equals(key)) return "&7Sleep mode: &f{value}";
        if ("command.status-count".equals(key)) return "&7Current sleepers: &f{value}&7/&f{required}";
        if ("command.status-language".equals(key)) return "&7Language: &f{value}";
        if ("command.status-chat".equals(key)) return "&7Chat: &f{value}";
        if ("chat.prefix".equals(key)) return "&8[&bNightRest&8] &r";
        return "&cMissing message: " + key;
    }

    /**
     * Accepts both key forms; an unknown key gives an empty list, which callers treat as nothing
     * to send.
     */
    private List<String> builtInLines(String key) {
        List<String> result = new ArrayList<>();
        if ("chat.sleep".equals(key) || "chat.sleep.messages".equals(key)) {
            result.add("&8[&bNightRest&8] &f{player} &7is now sleeping. &b{sleeping}&7/&b{required}&7.");
            return result;
        }
        if ("chat.skip".equals(key) || "chat.skip.messages".equals(key)) {
            result.add("&8[&bNightRest&8] &aEnough players are sleeping. Skipping to morning.");
            return result;
        }
        if ("chat.test".equals(key) || "chat.test.messages".equals(key)) {
            result.add("&8[&bNightRest&8] &aChat is working correctly.");
            return result;
        }
        return result;
    }
}
