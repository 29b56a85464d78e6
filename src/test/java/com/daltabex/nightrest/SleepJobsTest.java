/*
 * Drives the plug-in with console lines (joins, bed entries, clock and weather changes, ticks) and
 * checks the chat, sound and clock results of its night skip. Each start call gives a fresh server
 * folder with only the listed settings in config.yml, so cases within one test don't share state.
 * Night is set with time 13000, and with default settings the skip comes 100 ticks after the bed
 * entry and puts the clock at 1000.
 */
package com.daltabex.nightrest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInWorld;

class SleepJobsTest extends StandInTest {

    /**
     * Exact English skip text; a skip is detected by searching the printed output for it.
     */
    private static final String SKIP = "Enough players are sleeping. Skipping to morning.";

    @Test
    void bedEntryIsAnnouncedAtNightAndAgainAfterLeavingTheBed() throws Exception {
        start();
        run("join alice", "join bob");
        // Before the clock is set to night, a bed entry prints nothing.
        assertEquals("", run("sleep alice"));

        run("time world 13000");
        assertTrue(run("sleep alice").contains("[bob] [NightRest] alice is now sleeping. 1/1."));
        // A bed entry while already asleep is not announced again; after a wake the next one is.
        assertEquals("", run("sleep alice"));
        assertTrue(run("wake alice", "sleep alice").contains("[bob] [NightRest] alice is now sleeping. 1/1."));
    }

    @Test
    void nightIsSkippedAfterTheDelay() throws Exception {
        start("skip.weather.clear-thunder", true);
        run("join alice", "join bob", "weather world thunder", "time world 13000", "sleep alice", "tick 99");
        // Bed entry at 13000, then 99 ticks: the clock reads 13099 and nothing has been skipped.
        assertEquals(13099, server.world("world").getTime());

        // The hundredth tick skips: the clock jumps to 1000, alice is woken and, with
        // clear-thunder on, the thunder ends.
        assertTrue(run("tick 1").contains("[bob] [NightRest] " + SKIP));
        assertEquals(1000, server.world("world").getTime());
        assertFalse(server.player("alice").isSleeping());
        assertFalse(server.world("world").isThundering());
    }

    @Test
    void skipRules() throws Exception {
        Object[] amount = {"sleep.mode", "amount"};
        // In amount mode, one of three sleepers is too few here and two are enough.
        assertFalse(skips(amount, "join alice", "join bob", "join carol", "sleep alice"));
        assertTrue(skips(amount, "join alice", "join bob", "join carol", "sleep alice", "sleep bob"));
        Object[] half = {"sleep.mode", "percentage"};
        // In percentage mode, 1 of 3 (33%) falls short of the default percentage and 2 of 3 (67%)
        // meets it.
        assertFalse(skips(half, "join alice", "join bob", "join carol", "sleep alice"));
        assertTrue(skips(half, "join alice", "join bob", "join carol", "sleep alice", "sleep bob"));
        // Both sleeping still gives no skip while fewer than minimum-online, 3 here, are online.
        assertFalse(skips(new Object[] {"sleep.minimum-online", 3}, "join alice", "join bob", "sleep alice", "sleep bob"));

        Object[] all = {"sleep.mode", "percentage", "sleep.percentage", 100, "sleep.only-overworld", false};
        // At 100% alice alone suffices, as the spectator and the holder of nightrest.ignore are
        // left out of the count.
        assertTrue(skips(all, "join alice", "join bob", "join carol",
                "gamemode bob spectator", "perm carol nightrest.ignore", "sleep alice"));
        // With the default counting scope bob in world_nether is not counted for world, so alice
        // is 1 of 1.
        assertTrue(skips(all, "join alice", "join bob world_nether", "sleep alice"));
        Object[] serverScope = {"sleep.mode", "percentage", "sleep.percentage", 100, "sleep.only-overworld", false,
            "sleep.counting-scope", "server"};
        // Server scope counts everyone online: 1 of 2 fails, and once bob also sleeps in the
        // nether, 2 of 2 passes.
        assertFalse(skips(serverScope, "join alice", "join bob world_nether", "sleep alice"));
        assertTrue(skips(serverScope, "join alice", "join bob world_nether", "sleep alice", "sleep bob"));

        // A whitelist without world, or a blacklist with it, stops the skip; a whitelist with it
        // allows one.
        assertFalse(skips(new Object[] {"worlds.mode", "whitelist", "worlds.list", Collections.singletonList("other")},
                "join alice", "join bob", "sleep alice"));
        assertTrue(skips(new Object[] {"worlds.mode", "whitelist", "worlds.list", Collections.singletonList("world")},
                "join alice", "join bob", "sleep alice"));
        assertFalse(skips(new Object[] {"worlds.mode", "blacklist", "worlds.list", Collections.singletonList("world")},
                "join alice", "join bob", "sleep alice"));
        // With no settings, players only in world_nether get no skip.
        assertFalse(skips(new Object[0], "join alice world_nether", "join bob world_nether", "sleep alice"));

        start();
        ((StandInWorld) server.world("world")).gameRules.put("doDaylightCycle", "false");
        assertFalse(run("join alice", "join bob", "time world 13000", "sleep alice", "tick 100").contains(SKIP));
    }

    @Test
    void noSecondSkipInTheSameNight() throws Exception {
        start();
        // At time 2000 with thunder, a bed entry still leads to a skip.
        assertTrue(run("join alice", "join bob", "weather world thunder", "time world 2000", "sleep alice", "tick 100")
                .contains(SKIP));
        assertFalse(run("sleep alice", "tick 200").contains(SKIP));
        // The skip put the clock at 1000 and the 200 later ticks brought it to 1200, with no
        // second jump.
        assertEquals(1200, server.world("world").getTime());
    }

    @Test
    void gameSkipIsCancelledBeforeTheRequirementAndFollowedUpOnceAfterIt() throws Exception {
        start("sleep.mode", "amount", "sleep.amount", 3);
        run("join alice", "join bob", "time world 13000", "sleep alice", "sleep bob", "tick 150");
        // Two sleepers are all who are online but fewer than the 3 required; 13150 is 13000 plus
        // 150 ticks, so no skip of either kind ran and alice stays in bed.
        assertEquals(13150, server.world("world").getTime());
        assertTrue(server.player("alice").isSleeping());

        start("skip.delay-ticks", 300, "skip.weather.clear-thunder", true);
        String out = run("join alice", "time world 13000", "weather world thunder", "sleep alice", "tick 400");
        // The skip text appears exactly once.
        assertEquals(out.indexOf(SKIP), out.lastIndexOf(SKIP), out);
        assertTrue(out.contains(SKIP));
        // A plug-in skip at its 300-tick delay would end at 1000 + 100 = 1100; ending at 300 shows
        // the game's skip came first and was followed up once, with one message and cleared
        // thunder.
        assertEquals(300, server.world("world").getTime());
        assertFalse(server.world("world").isThundering());

        // With protect-vanilla-skip off, the game's skip goes through though only 2 of 3 are
        // asleep, the skip text still shows, and the clock ends at 50 after 150 ticks.
        start("sleep.mode", "amount", "sleep.amount", 3, "skip.protect-vanilla-skip", false);
        assertTrue(run("join alice", "join bob", "time world 13000", "sleep alice", "sleep bob", "tick 150")
                .contains(SKIP));
        assertEquals(50, server.world("world").getTime());
    }

    @Test
    void leavingBeforeTheDelayStopsThePendingSkip() throws Exception {
        // For each way out of bed or out of the count before the delay ends, 13150 = 13000 + 50 +
        // 100 shows the clock never jumped.
        for (String leave : Arrays.asList("wake alice", "quit alice", "tp alice world_nether", "gamemode alice spectator")) {
            start();
            String out = run("join alice", "join bob", "time world 13000", "sleep alice", "tick 50", leave, "tick 100");
            assertFalse(out.contains(SKIP), leave);
            assertEquals(13150, server.world("world").getTime(), leave);
        }
    }

    @Test
    void notificationsFollowScopeSwitchesAndSound() throws Exception {
        start("notifications.chat.scope", "world");
        String out = run("join alice", "join bob world_nether", "time world 13000", "sleep alice");
        // With world scope, alice in world hears it but bob in world_nether does not.
        assertTrue(out.contains("[alice] [NightRest] alice is now sleeping"), out);
        assertFalse(out.contains("[bob]"), out);

        // Direct delivery with sleep messages off: no bed-entry message, but the skip text reaches
        // each player by name.
        start("notifications.chat.delivery", "direct", "notifications.chat.sleep.enabled", false);
        assertFalse(run("join alice", "join bob", "time world 13000", "sleep alice").contains("[alice]"));
        out = run("tick 100");
        assertTrue(out.contains("[alice] [NightRest] " + SKIP) && out.contains("[bob] [NightRest] " + SKIP), out);

        start("notifications.chat.enabled", false, "notifications.sound.enabled", true);
        // With chat off, nothing addressed to alice is printed, sound lines included.
        assertFalse(run("join alice", "time world 13000", "sleep alice", "tick 100").contains("[alice]"));

        start("notifications.sound.enabled", true, "notifications.sound.volume", 0.5,
                "notifications.sound.skip.pitch", 3.5, "notifications.sound.sleep.type", "NO_SUCH_SOUND");
        out = run("join alice", "time world 13000", "sleep alice");
        // An unknown sound name plays no sleep sound and leaves the chat message as it is.
        assertTrue(out.contains("alice is now sleeping") && !out.contains("(sound"), out);
        // The skip sound uses volume 0.5, while the configured pitch of 3.5 comes out as 2.0.
        assertTrue(run("tick 100").contains("[alice] (sound BLOCK_NOTE_BLOCK_CHIME, volume 0.5, pitch 2.0)"));
    }

    @Test
    void oldConfigIsBroughtToTheNewPaths() throws Exception {
        // Settings at old paths; the start writes the new paths into config.yml, which is read
        // back from disk below.
        start("messages.locale", "de_DE", "broadcast.scope", "world", "behavior.day-time", 0,
                "skip.morning-time", 2000, "counting.scope", "server");

        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
        assertEquals("de_DE", config.getString("language.locale"));
        assertEquals("world", config.getString("notifications.chat.scope"));
        assertEquals("server", config.getString("sleep.counting-scope"));
        // skip.morning-time keeps the 2000 written there.
        assertEquals(2000, config.getInt("skip.morning-time", -1));
        // Missing settings such as sleep.mode get their defaults, and config-version becomes 2.
        assertEquals("single", config.getString("sleep.mode"));
        assertEquals(2, config.getInt("config-version", -1));
        // The old path stays in the file after its value is copied.
        assertEquals("de_DE", config.getString("messages.locale"));
    }

    @Test
    void disableIsKeptAcrossReloadUntilEnable() throws Exception {
        start();
        run("join alice", "join bob", "time world 13000", "nightrest disable");
        // While disabled, neither the bed entry, 100 ticks nor a reload prints anything for alice,
        // and the disabled state survives the reload.
        assertFalse(run("sleep alice", "tick 100", "nightrest reload").contains("[alice]"));
        assertTrue(run("nightrest status").contains("Enabled: false"));

        // alice is still in bed, so she is woken first; a bed entry while already asleep would not
        // be announced.
        run("wake alice", "nightrest enable");
        String out = run("sleep alice", "tick 100");
        assertTrue(out.contains("alice is now sleeping") && out.contains(SKIP), out);
    }

    @Test
    void commandsAnswerByPermissionAndSubcommand() throws Exception {
        start();
        run("join alice", "join bob");
        PluginCommand command = plugin.getCommand("nightrest");
        // Without nightrest.admin a player gets the refusal and no tab completions.
        assertEquals("[alice] You do not have permission to use this command.",
                run("as alice nightrest status").trim());
        assertEquals(Collections.emptyList(), command.tabComplete(server.player("alice"), "nightrest", new String[] {""}));

        run("perm alice nightrest.admin");
        assertEquals(Arrays.asList("reload", "status", "testchat", "enable", "disable", "version"),
                command.tabComplete(server.player("alice"), "nightrest", new String[] {"r"}));
        // After a subcommand, nothing more is completed.
        assertEquals(Collections.emptyList(), command.tabComplete(server.player("alice"), "nightrest", new String[] {"reload", ""}));
        assertTrue(run("as alice nightrest").contains("Use: /nightrest <reload|status|testchat|enable|disable|version>"));
        assertTrue(run("nightrest sleep").contains("Unknown subcommand."));
        String out = run("as alice nightrest testchat");
        // testchat reaches every online player, bob included, and tells the sender the count, 2.
        assertTrue(out.contains("[bob] [NightRest] Chat is working correctly.")
                && out.contains("[alice] NightRest chat test sent to 2 player(s)."), out);

        // Config and language file are both changed on disk; the new reload text and the refused
        // testchat show that reload reads both.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
        config.set("notifications.chat.test.enabled", false);
        config.save(new File(data, "config.yml"));
        edit("lang/en_US.yml", "reloaded successfully", "read again");
        assertTrue(run("nightrest reload").contains("NightRest read again."));
        assertEquals("[console] Chat notifications are disabled in config.yml.", run("nightrest testchat").trim());
    }

    /** Starts with the settings at night, runs the lines and 100 ticks, and tells whether the plug-in skipped. */
    private boolean skips(Object[] settings, String... lines) throws Exception {
        start(settings);
        // Both worlds are set to night so players placed in world_nether are in a night too.
        run("time world 13000", "time world_nether 13000");
        // Output of the lines and of 100 more ticks is joined, so a skip printed during either one
        // counts.
        return run(lines).concat(run("tick 100")).contains(SKIP);
    }
}
