/*
 * Starts NightRest in a fresh test server for each start call and checks what the start prints,
 * the files it writes to the data folder and the console answers of its commands, including the
 * language those answers come in.
 */
package com.daltabex.nightrest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltabex.nightrest.lang.LanguageManager;

import java.io.File;

import org.junit.jupiter.api.Test;

class PluginStartTest extends StandInTest {

    @Test
    void enablesWithConfigLanguageFilesAndCommand() throws Exception {
        String started = start();

        assertTrue(started.contains("[NightRest] INFO: NightRest 1.0.0 enabled."), started);
        assertFalse(started.contains("WARNING"), started);
        assertTrue(new File(data, "config.yml").isFile());
        // One language file is expected for every locale in SUPPORTED.
        for (String locale : LanguageManager.SUPPORTED) {
            assertTrue(new File(data, "lang/" + locale + ".yml").isFile(), locale);
        }
        assertNotNull(plugin.getCommand("nightrest"));
    }

    @Test
    void statusAndVersionAnswerOnTheConsole() throws Exception {
        start();

        // Platform line separators are turned into \n so the expected text holds on any system.
        assertEquals("[console] ----- NightRest -----\n"
                + "[console] Enabled: true\n"
                + "[console] Sleep mode: single\n"
                + "[console] Language: en_US\n"
                + "[console] Chat: true\n"
                + "[console] Sleep engine running: true\n"
                + "[console] NightRest version: 1.0.0\n",
                run("nightrest status", "nightrest version").replace(System.lineSeparator(), "\n"));
    }

    @Test
    void languageComesFromTheLocaleThenTheFallbackLocale() throws Exception {
        start("language.locale", "de_DE");
        assertTrue(run("nightrest version").contains("NightRest-Version: 1.0.0"));

        // The locale xx_XX gives way to the fallback, so the German text still appears.
        start("language.locale", "xx_XX", "language.fallback", "de_DE");
        assertTrue(run("nightrest version").contains("NightRest-Version: 1.0.0"));

        start("language.locale", "de_DE", "language.fallback", "fr_FR");
        // Removing only the German version entry on disk and reloading gives the French text, so a
        // single missing message comes from the fallback file, and the edited file is read again
        // rather than rewritten.
        edit("lang/de_DE.yml", "  version: .*\n", "");
        String out = run("nightrest reload", "nightrest version");
        assertTrue(out.contains("Version de NightRest : 1.0.0"), out);
    }
}
