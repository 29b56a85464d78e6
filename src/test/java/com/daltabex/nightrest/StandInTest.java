package com.daltabex.nightrest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts NightRest in the stand-in server as a server loads it, and runs console lines there.
 */
abstract class StandInTest {

    @TempDir
    File dir;
    StandInServer server;
    NightRestPlugin plugin;
    File data;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private int starts;

    /**
     * Starts a new server in a new folder. The settings, path and value pairs, are written to
     * config.yml first. Returns what the start printed.
     */
    String start(Object... settings) throws Exception {
        File root = new File(dir, "server" + ++starts);
        data = new File(root, "plugins/NightRest");
        if (settings.length > 0) {
            YamlConfiguration config = new YamlConfiguration();
            for (int i = 0; i < settings.length; i += 2) {
                config.set((String) settings[i], settings[i + 1]);
            }
            config.save(new File(data, "config.yml"));
        }
        output.reset();
        server = new StandInServer(root, new PrintStream(output, true, "UTF-8"));
        plugin = (NightRestPlugin) server.load(getClass().getClassLoader());
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Runs the console lines and returns what they printed. */
    String run(String... lines) {
        output.reset();
        for (String line : lines) {
            server.command(line);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Replaces each match of the regex in a file under the data folder, as an edit on disk. */
    void edit(String file, String regex, String replacement) throws Exception {
        Path path = new File(data, file).toPath();
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        Files.write(path, text.replaceAll(regex, replacement).getBytes(StandardCharsets.UTF_8));
    }
}
