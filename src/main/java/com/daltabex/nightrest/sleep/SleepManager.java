/*
 * Counts eligible sleeping players per world, or across all allowed worlds when the counting scope
 * is "server", and advances a world to the configured morning time once RequirementCalculator
 * reports enough sleepers. Bed entries announce each sleeper once per scope and start a delayed
 * skip check, while a 10-tick timer and most player events re-run the same evaluation through
 * reconcileSafely. Vanilla night skips are cancelled while the requirement is unmet, and accepted
 * skips wake sleepers, clear weather if configured and send the "skip" notification. Worlds
 * already skipped stay in handledSkip until their clock reaches the night start again, which
 * blocks repeat skips in the same morning.
 */
package com.daltabex.nightrest.sleep;

import com.daltabex.nightrest.NightRestPlugin;
import com.daltabex.nightrest.config.RequirementCalculator;
import com.daltabex.nightrest.notify.NotificationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.TimeSkipEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public final class SleepManager implements Listener {
    /**
     * Key under which server-scope announcements are stored in announcedByScope, in place of a
     * world UID.
     */
    private static final UUID GLOBAL = new UUID(0L, 0L);

    private final NightRestPlugin plugin;
    private final NotificationManager notifications;
    /**
     * Players already announced as sleeping, keyed by world UID or GLOBAL; its size is the
     * sleeping count in bed-entry messages, and it is emptied for a scope after each skip.
     */
    private final Map<UUID, Set<UUID>> announcedByScope = new HashMap<UUID, Set<UUID>>();
    /**
     * One delayed skip check per world UID; each task removes its own entry before evaluating, so
     * a later check can be scheduled.
     */
    final Map<UUID, BukkitTask> pendingSkips = new HashMap<UUID, BukkitTask>();
    private final Map<UUID, BukkitTask> pendingBedConfirmations = new HashMap<UUID, BukkitTask>();
    /**
     * World UIDs whose night was already skipped; isCooling reads and expires these marks.
     */
    private final Set<UUID> handledSkip = new HashSet<UUID>();
    private BukkitTask reconcileTask;
    /**
     * Time of the last logged failure, used to log at most once every 5000 ms.
     */
    private long lastDebugLog;

    public SleepManager(final NightRestPlugin plugin, final NotificationManager notifications) {
        this.plugin = plugin;
        this.notifications = notifications;
        // Registering here means the event handlers run from construction onward, whether or not
        // start has been called.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void start() {
        // Cancelling first keeps repeated start or reload calls from leaving a second timer or
        // stale delayed checks running.
        stop();
        clearRuntimeState();
        // The timer's first run is 10 ticks after start, then every 10 ticks.
        this.reconcileTask = new BukkitRunnable() {
            public void run() {
                reconcileSafely();
            }
        }.runTaskTimer(plugin, 10L, 10L);
    }

    public void stop() {
        if (this.reconcileTask != null) {
            this.reconcileTask.cancel();
            this.reconcileTask = null;
        }
        for (BukkitTask task : this.pendingSkips.values()) task.cancel();
        for (BukkitTask task : this.pendingBedConfirmations.values()) task.cancel();
        // Entries are cleared only after every task is cancelled, so no task stays scheduled
        // without a map entry.
        this.pendingSkips.clear();
        this.pendingBedConfirmations.clear();
    }

    public void reload() {
        start();
    }

    public boolean isRunning() {
        return this.reconcileTask != null;
    }

    /**
     * Any Throwable from a check is swallowed so the timer and the calling event handlers keep
     * running; it is only logged when debug is on.
     */
    private void reconcileSafely() {
        try {
            reconcile();
        } catch (Throwable ex) {
            long now = System.currentTimeMillis();
            if (this.plugin.getConfig().getBoolean("debug", false) && now - this.lastDebugLog > 5000L) {
                this.lastDebugLog = now;
                this.plugin.getLogger().log(Level.WARNING, "NightRest sleep check failed; continuing normally.", ex);
            }
        }
    }

    private void reconcile() {
        if (!this.plugin.getConfig().getBoolean("enabled", true)) return;
        // Server scope makes one combined evaluation; otherwise each loaded world is checked on
        // its own, over a copy of the world list.
        if (isServerScope()) {
            evaluateServer();
        } else {
            for (World world : new ArrayList<World>(Bukkit.getWorlds())) {
                evaluateWorld(world);
            }
        }
    }

    private void evaluateWorld(final World world) {
        // A world is skipped here when it is not allowed, was skipped this morning, or is outside
        // the sleep window.
        if (!isAllowedWorld(world) || isCooling(world) || !isSleepWindow(world)) return;
        final List<Player> eligible = eligiblePlayers(world);
        final Set<UUID> sleepers = sleepingPlayers(world);
        // Drops announced players who are no longer sleeping, so the next bed-entry count does not
        // include them.
        retainCurrentSleepers(world.getUID(), sleepers);
        final RequirementCalculator.Result result = requirement(eligible.size(), sleepers.size());
        if (result.isReached()) scheduleSkip(world);
    }

    /**
     * Unlike evaluateWorld, this does not check the window itself; scheduleSkip checks cooling and
     * evaluateSkipNow checks the window when the delayed task runs.
     */
    private void evaluateServer() {
        final List<Player> eligible = eligiblePlayers(null);
        final Set<UUID> sleepers = sleepingPlayers(null);
        retainCurrentSleepers(GLOBAL, sleepers);
        final RequirementCalculator.Result result = requirement(eligible.size(), sleepers.size());
        if (result.isReached()) {
            // The skip goes to a world of some sleeper; with a HashSet the pick among several
            // worlds is not in a fixed order.
            final World world = firstSleepingWorld(sleepers);
            if (world != null) scheduleSkip(world);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBedEnter(final PlayerBedEnterEvent event) {
        // MONITOR priority with ignoreCancelled means this sees only bed entries that other
        // handlers let stand.
        if (!this.plugin.getConfig().getBoolean("enabled", true) || event == null || event.getPlayer() == null || event.isCancelled()) return;
        final Player player = event.getPlayer();
        final World world = player.getWorld();
        if (!isEligible(player) || !isAllowedWorld(world)) return;
        confirmBedEntry(player, world);
    }

    private void confirmBedEntry(final Player player, final World eventWorld) {
        if (player == null || !player.isOnline() || eventWorld == null) return;
        if (!isEligible(player) || !isAllowedWorld(eventWorld)) return;
        if (!eventWorld.equals(player.getWorld())) return;
        // Scope must match the one evaluateWorld or evaluateServer uses, or the sleeping counts
        // would be kept in a different set.
        final UUID scope = isServerScope() ? GLOBAL : eventWorld.getUID();
        final Set<UUID> announced = setFor(scope);
        // A player already in the set gets no second message and starts no second check.
        if (!announced.add(player.getUniqueId())) return;
        final int online = eligiblePlayers(isServerScope() ? null : eventWorld).size();
        // The count comes from the announced set, which already holds the player entering the bed,
        // rather than from isSleeping.
        final int sleeping = announced.size();
        final RequirementCalculator.Result result = requirement(online, sleeping);
        final Map<String, String> values = placeholders(player, sleeping, result.getRequired(), online, eventWorld);
        int recipients = this.notifications.send("sleep", values, eventWorld);
        debug("confirmed sleep player=" + safePlayerName(player) + " online=" + online + " sleeping=" + sleeping
                + " required=" + result.getRequired() + " notificationRecipients=" + recipients);
        scheduleSkipCheck(eventWorld);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTimeSkip(final TimeSkipEvent event) {
        // Only night skips from sleeping are handled; other skip reasons pass through untouched.
        if (event == null || event.getSkipReason() != TimeSkipEvent.SkipReason.NIGHT_SKIP) return;
        final World world = event.getWorld();
        if (world == null || !this.plugin.getConfig().getBoolean("enabled", true)) return;
        if (!isAllowedWorld(world)) return;
        // With protection off, every night skip in an allowed world is accepted and treated as
        // this plugin's skip.
        if (!this.plugin.getConfig().getBoolean("skip.protect-vanilla-skip", true)) {
            handleAcceptedSkip(world);
            return;
        }
        int online = eligiblePlayers(isServerScope() ? null : world).size();
        int sleeping = sleepingPlayers(isServerScope() ? null : world).size();
        final RequirementCalculator.Result result = requirement(online, sleeping);
        // Example: 1 of 4 sleeping with 2 required is not reached, so the vanilla skip is
        // cancelled and the night goes on.
        if (!result.isReached()) {
            event.setCancelled(true);
            debug("cancelled premature vanilla NIGHT_SKIP in " + world.getName() + " sleeping=" + sleeping
                    + " required=" + result.getRequired());
            return;
        }
        // The pending delayed check is dropped because the vanilla skip is doing the work now.
        cancelPendingSkip(world);
        handleAcceptedSkip(world);
    }

    private void scheduleSkipCheck(final World world) {
        if (world == null || isCooling(world)) return;
        if (this.pendingSkips.containsKey(world.getUID())) return;
        // Delay is in ticks, default 100; a negative setting becomes 0, so the check runs on the
        // next tick.
        long delay = Math.max(0L, this.plugin.getConfig().getLong("skip.delay-ticks", 100L));
        BukkitTask task = new BukkitRunnable() {
            public void run() {
                // Removing the entry first lets a later evaluation schedule a new check if this
                // one does not skip.
                pendingSkips.remove(world.getUID());
                evaluateSkipNow(world);
            }
        }.runTaskLater(this.plugin, delay);
        this.pendingSkips.put(world.getUID(), task);
    }

    private void scheduleSkip(final World world) {
        if (world == null || isCooling(world)) return;
        if (this.pendingSkips.containsKey(world.getUID())) return;
        scheduleSkipCheck(world);
    }

    final void evaluateSkipNow(final World world) {
        if (world == null || isCooling(world) || !isAllowedWorld(world) || !isSleepWindow(world)) return;
        // With doDaylightCycle set to false the time is left alone even when the requirement is
        // met.
        if (isDaylightCycleDisabled(world)) return;
        final List<Player> eligible = eligiblePlayers(isServerScope() ? null : world);
        final Set<UUID> sleepers = sleepingPlayers(isServerScope() ? null : world);
        final RequirementCalculator.Result result = requirement(eligible.size(), sleepers.size());
        if (!result.isReached()) return;
        // The count is taken again when the task runs, so sleepers who left during the delay are
        // not counted.
        performSkip(world, sleepers, result, eligible.size());
    }

    private void performSkip(final World world, final Set<UUID> sleepers, final RequirementCalculator.Result result, final int online) {
        // Stops a second skip when the vanilla skip or an earlier check already handled this
        // night.
        if (this.handledSkip.contains(world.getUID())) return;
        final long current = world.getTime();
        // Example: time 13000 and target 1000 give delta -12000, which becomes 12000; a time equal
        // to the target skips a full 24000.
        final long target = clamp(this.plugin.getConfig().getLong("skip.morning-time", 1000L));
        long delta = target - current;
        if (delta <= 0L) delta += 24000L;
        try {
            // Adding to the full time, not setting the time of day, keeps the world's day count
            // moving forward.
            world.setFullTime(world.getFullTime() + delta);
            // If the clock did not land on the target, nothing is marked or announced, and a later
            // check can try again.
            if (world.getTime() != target) return;
        } catch (Throwable ex) {
            debug("could not set daytime in " + world.getName() + ": " + ex.getMessage());
            return;
        }
        // Marked before waking players, because each wake fires bed-leave handling that runs the
        // checks again.
        this.handledSkip.add(world.getUID());
        wakeIfEnabled(sleepers);
        applyWeather(world);
        this.notifications.send("skip", placeholders(null, result.getSleeping(), result.getRequired(), online, world), world);
        // Announcements restart for the next night.
        this.announcedByScope.remove(isServerScope() ? GLOBAL : world.getUID());
    }

    private void handleAcceptedSkip(final World world) {
        // The mark is set at once, so handlers called again during this method return here.
        if (this.handledSkip.contains(world.getUID())) return;
        this.handledSkip.add(world.getUID());
        // Sleepers are taken from this world alone, even in server scope, while the counts for the
        // message follow the scope.
        final Set<UUID> sleepers = sleepingPlayers(world);
        final int sleeping = sleepingPlayers(isServerScope() ? null : world).size();
        final int online = eligiblePlayers(isServerScope() ? null : world).size();
        final RequirementCalculator.Result result = requirement(online, sleeping);
        wakeIfEnabled(sleepers);
        // The wake-ups recount while the world is still at night, which clears the mark in
        // isCooling, so it is set again.
        this.handledSkip.add(world.getUID());
        applyWeather(world);
        this.notifications.send("skip", placeholders(null, sleeping, result.getRequired(), online, world), world);
        this.announcedByScope.remove(isServerScope() ? GLOBAL : world.getUID());
        cancelPendingSkip(world);
    }

    private void wakeIfEnabled(final Set<UUID> ids) {
        if (!this.plugin.getConfig().getBoolean("skip.wake-players", true)) return;
        for (UUID id : ids) {
            Player player = Bukkit.getPlayer(id);
            if (player == null || !player.isOnline()) continue;
            try {
                // Passing false asks Bukkit not to set the bed as the player's spawn; a failure on
                // one player is ignored so the others still wake.
                if (player.isSleeping()) player.wakeup(false);
            } catch (Throwable ignored) {
            }
        }
    }

    private void applyWeather(final World world) {
        try {
            if (this.plugin.getConfig().getBoolean("skip.weather.clear-rain", false)) {
                world.setStorm(false);
                // Durations are set to 0 with the flags, as configured for rain and for thunder
                // separately.
                world.setWeatherDuration(0);
            }
            if (this.plugin.getConfig().getBoolean("skip.weather.clear-thunder", false)) {
                world.setThundering(false);
                world.setThunderDuration(0);
            }
        } catch (Throwable ignored) {
        }
    }

    private void retainCurrentSleepers(final UUID scope, final Set<UUID> sleepers) {
        final Set<UUID> set = this.announcedByScope.get(scope);
        // Only scopes that already have a set are trimmed; no empty set is created here.
        if (set != null) set.retainAll(sleepers);
    }

    /**
     * Returns the live set stored in the map, so changes made by the caller stay in
     * announcedByScope.
     */
    private Set<UUID> setFor(final UUID scope) {
        Set<UUID> set = this.announcedByScope.get(scope);
        if (set == null) {
            set = new HashSet<UUID>();
            this.announcedByScope.put(scope, set);
        }
        return set;
    }

    private Set<UUID> sleepingPlayers(final World world) {
        final Set<UUID> sleepers = new HashSet<UUID>();
        // A null world means all allowed worlds, matching eligiblePlayers.
        for (Player player : eligiblePlayers(world)) {
            if (player.isSleeping()) sleepers.add(player.getUniqueId());
        }
        return sleepers;
    }

    private List<Player> eligiblePlayers(final World world) {
        final List<Player> players = new ArrayList<Player>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!isEligible(player)) continue;
            // With a world given, only players in that world count; the allowed-world check is
            // then left to the callers.
            if (world != null && !world.equals(player.getWorld())) continue;
            if (world == null && !isAllowedWorld(player.getWorld())) continue;
            players.add(player);
        }
        return players;
    }

    private boolean isEligible(final Player player) {
        if (player == null || !player.isOnline()) return false;
        // Spectators are excluded by default; setting the option to false lets them count.
        if (this.plugin.getConfig().getBoolean("sleep.exclude-spectators", true) && player.getGameMode() == GameMode.SPECTATOR) return false;
        final String permission = this.plugin.getConfig().getString("sleep.ignore-permission", "nightrest.ignore");
        // A null or blank permission setting lets every player count; otherwise holders of the
        // trimmed permission are ignored.
        return permission == null || permission.trim().isEmpty() || !player.hasPermission(permission.trim());
    }

    private boolean isAllowedWorld(final World world) {
        if (world == null) return false;
        // By default only normal-environment worlds qualify, before the list mode is applied.
        if (this.plugin.getConfig().getBoolean("sleep.only-overworld", true) && world.getEnvironment() != World.Environment.NORMAL) return false;
        final String mode = this.plugin.getConfig().getString("worlds.mode", "all");
        final List<String> list = this.plugin.getConfig().getStringList("worlds.list");
        final boolean listed = list.contains(world.getName());
        // Modes match case-insensitively, but world names must match the list exactly; any other
        // mode allows every world.
        if ("whitelist".equalsIgnoreCase(mode)) return listed;
        if ("blacklist".equalsIgnoreCase(mode)) return !listed;
        return true;
    }

    private boolean isSleepWindow(final World world) {
        long time = world.getTime();
        long start = clamp(this.plugin.getConfig().getLong("sleep.night-start", 12500L));
        // Example: with the default 12500, time 13000 is inside the window, and time 6000 only
        // counts during thunder when that option is on.
        return time >= start || this.plugin.getConfig().getBoolean("sleep.allow-thunderstorm", true) && world.isThundering();
    }

    /**
     * Despite being a check, this also clears the mark once the world's time reaches the night
     * start, so the next night can be skipped.
     */
    private boolean isCooling(final World world) {
        if (!this.handledSkip.contains(world.getUID())) return false;
        long start = clamp(this.plugin.getConfig().getLong("sleep.night-start", 12500L));
        if (world.getTime() >= start) {
            this.handledSkip.remove(world.getUID());
            return false;
        }
        return true;
    }

    private boolean isDaylightCycleDisabled(final World world) {
        // The rule is read as a string; a missing or unreadable value counts as the cycle running.
        String rule = world.getGameRuleValue("doDaylightCycle");
        return rule != null && "false".equalsIgnoreCase(rule.trim());
    }

    private RequirementCalculator.Result requirement(final int online, final int sleeping) {
        return RequirementCalculator.calculate(this.plugin.getConfig(), online, sleeping);
    }

    private boolean isServerScope() {
        // Any value other than "server", in any case, means per-world counting; the default is
        // "world".
        return "server".equalsIgnoreCase(this.plugin.getConfig().getString("sleep.counting-scope", "world"));
    }

    private World firstSleepingWorld(final Set<UUID> sleepers) {
        for (UUID id : sleepers) {
            Player player = Bukkit.getPlayer(id);
            if (player != null && player.isOnline()) return player.getWorld();
        }
        return null;
    }

    private Map<String, String> placeholders(final Player player, final int sleeping, final int required, final int online, final World world) {
        final Map<String, String> values = new HashMap<String, String>();
        // A null player gives an empty name, as in skip messages that name no single sleeper.
        values.put("player", player == null ? "" : player.getName());
        values.put("sleeping", String.valueOf(Math.max(0, sleeping)));
        values.put("required", String.valueOf(Math.max(0, required)));
        // Example: 1 sleeping of 3 required gives 2 remaining; more sleepers than required gives
        // 0, not a negative.
        values.put("remaining", String.valueOf(Math.max(0, required - sleeping)));
        values.put("online", String.valueOf(Math.max(0, online)));
        // Example: 2 sleeping of 3 online is 66.67, rounded to 67; no online players gives 0 to
        // avoid dividing by zero.
        values.put("sleeping-percent", online <= 0 ? "0" : String.valueOf(Math.round(sleeping * 100.0D / online)));
        values.put("world", world == null ? "" : world.getName());
        return values;
    }

    @EventHandler
    public void onBedLeave(final PlayerBedLeaveEvent event) {
        removePlayer(event.getPlayer());
        // Each of these handlers re-checks at once instead of waiting up to 10 ticks for the
        // timer.
        reconcileSafely();
    }

    @EventHandler
    public void onQuit(final PlayerQuitEvent event) {
        removePlayer(event.getPlayer());
        reconcileSafely();
    }

    @EventHandler
    public void onJoin(final PlayerJoinEvent event) {
        reconcileSafely();
    }

    @EventHandler
    public void onWorldChange(final PlayerChangedWorldEvent event) {
        removePlayer(event.getPlayer());
        reconcileSafely();
    }

    @EventHandler
    public void onTeleport(final PlayerTeleportEvent event) {
        // Only a teleport that changes worlds removes the player; teleports within a world only
        // re-check.
        if (event.getFrom() != null && event.getTo() != null
                && event.getFrom().getWorld() != null && event.getTo().getWorld() != null
                && !event.getFrom().getWorld().equals(event.getTo().getWorld())) removePlayer(event.getPlayer());
        reconcileSafely();
    }

    @EventHandler
    public void onGameMode(final PlayerGameModeChangeEvent event) {
        removePlayer(event.getPlayer());
        reconcileSafely();
    }

    @EventHandler
    public void onRespawn(final PlayerRespawnEvent event) {
        removePlayer(event.getPlayer());
        reconcileSafely();
    }

    private void removePlayer(final Player player) {
        if (player == null) return;
        final UUID id = player.getUniqueId();
        // The player is dropped from every scope, since the old world is not known here.
        for (Set<UUID> set : this.announcedByScope.values()) set.remove(id);
        BukkitTask confirmation = this.pendingBedConfirmations.remove(id);
        if (confirmation != null) confirmation.cancel();
        // Uses the world the player is in at this moment; a delayed check cancelled here is
        // scheduled again by a later evaluation.
        cancelPendingSkip(player.getWorld());
    }

    private String safePlayerName(final Player player) {
        try {
            // Falls back to "unknown" so a failing name lookup cannot break the debug line.
            return player.getName();
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    private void cancelPendingSkip(final World world) {
        if (world == null) return;
        BukkitTask task = this.pendingSkips.remove(world.getUID());
        if (task != null) task.cancel();
    }

    private void clearRuntimeState() {
        // Pending tasks are not touched here; stop cancels them.
        this.announcedByScope.clear();
        this.handledSkip.clear();
    }

    /**
     * Keeps configured times inside one day: 30000 becomes 23999 and -5 becomes 0.
     */
    private long clamp(final long value) {
        return Math.max(0L, Math.min(23999L, value));
    }

    private void debug(final String message) {
        // Written only when the debug setting is on, with a fixed "[DEBUG]" prefix.
        if (this.plugin.getConfig().getBoolean("debug", false)) this.plugin.getLogger().info("[DEBUG] " + message);
    }
}
