// Stand-in for the Bukkit API type of this name (not the real one); a real server supplies it.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.Collections;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

/** What plugin.yml says of a plug-in: name, version, main class and commands. */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Reader reader) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(reader);
        this.name = yaml.getString("name");
        this.version = yaml.getString("version");
        this.main = yaml.getString("main");
        Object declared = yaml.get("commands");
        this.commands = declared instanceof Map
                ? (Map<String, Map<String, Object>>) declared
                : Collections.<String, Map<String, Object>>emptyMap();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
