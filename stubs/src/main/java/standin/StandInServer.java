// Stand-in game server (not a real Minecraft server): it loads one plug-in as a server does and plays
// the game's part from console lines: worlds, players, beds, ticks and the game's own night skip.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.TimeSkipEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Acts as server, plug-in manager and scheduler at once, so every Bukkit call the plug-in makes
 * lands here: console lines change worlds and players and fire events to handlers found by
 * reflection, and tick advances time, runs due tasks and skips the night. Unlike a real server, it
 * holds a single plug-in, ignores the plug-in argument when scheduling, and matches events to
 * handlers by parameter type instead of by handler lists.
 */
public final class StandInServer implements Server, PluginManager, BukkitScheduler {

    private final File root;
    private final PrintStream out;
    private final List<World> worlds = new ArrayList<World>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<String, StandInPlayer>();
    private final List<Registered> handlers = new ArrayList<Registered>();
    private final List<Task> tasks = new ArrayList<Task>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            print("console", message);
        }

        public boolean hasPermission(String name) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };
    private JavaPlugin plugin;
    private long currentTick;

    /** root is the server's working directory; everything received is printed to out. */
    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        worlds.add(new StandInWorld("world", World.Environment.NORMAL));
        worlds.add(new StandInWorld("world_nether", World.Environment.NETHER));
        worlds.add(new StandInWorld("world_the_end", World.Environment.THE_END));
        Bukkit.setServer(this);
    }

    /** Usage: java -jar nightrest-standin.jar <plug-in jar>, then console lines on standard input. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !"stop".equals(line.trim()); line = in.readLine()) {
            server.out.println("> " + line);
            server.command(line);
        }
        server.plugin.onDisable();
    }

    /** Reads plugin.yml through the loader, creates the main class and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        final PluginDescriptionFile description;
        try (Reader reader = new InputStreamReader(loader.getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(reader);
        }
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                print(description.getName(), record.getLevel() + ": " + record.getMessage()
                        + (record.getThrown() == null ? "" : " " + record.getThrown()));
            }

            public void flush() {
            }

            public void close() {
            }
        });
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(root, "plugins/" + description.getName()), logger);
        plugin.onEnable();
        return plugin;
    }

    /** Runs one console line; see the README for the lines it takes. */
    public void command(String line) {
        String[] args = line.trim().split("\\s+");
        try {
            StandInPlayer player = args.length > 1 ? players.get(args[1]) : null;
            if ("join".equals(args[0])) {
                player = new StandInPlayer(this, args[1], world(args.length > 2 ? args[2] : "world"));
                players.put(args[1], player);
                callEvent(new PlayerJoinEvent(player));
            } else if ("quit".equals(args[0])) {
                callEvent(new PlayerQuitEvent(player));
                player.online = false;
                players.remove(args[1]);
            } else if ("sleep".equals(args[0])) {
                long time = player.world.getTime();
                PlayerBedEnterEvent event = new PlayerBedEnterEvent(player);
                // Unlike the real game, the bed works in any world and checks only the time of day
                // or thunder, so players can sleep in the Nether and the End, where beds explode
                // in the game.
                event.setCancelled(!(time >= 12542L && time <= 23459L || player.world.isThundering()));
                callEvent(event);
                player.sleeping = !event.isCancelled();
                player.sleepTicks = 0;
            } else if ("wake".equals(args[0])) {
                player.wakeup(false);
            } else if ("tp".equals(args[0])) {
                World from = player.world;
                World to = world(args[2]);
                callEvent(new PlayerTeleportEvent(player, player.getLocation(), new Location(to, 0, 64, 0)));
                player.sleeping = false;
                player.world = to;
                callEvent(new PlayerChangedWorldEvent(player, from));
            } else if ("gamemode".equals(args[0])) {
                GameMode mode = GameMode.valueOf(args[2].toUpperCase());
                callEvent(new PlayerGameModeChangeEvent(player));
                player.gameMode = mode;
            } else if ("perm".equals(args[0])) {
                player.permissions.add(args[2]);
            } else if ("as".equals(args[0])) {
                dispatch(player, Arrays.copyOfRange(args, 2, args.length));
            } else if ("time".equals(args[0])) {
                World world = world(args[1]);
                if (args.length > 2) {
                    world.setFullTime(Long.parseLong(args[2]));
                }
                print("server", world.getName() + " time " + world.getTime());
            } else if ("weather".equals(args[0])) {
                World world = world(args[1]);
                world.setStorm(!"clear".equals(args[2]));
                world.setThundering("thunder".equals(args[2]));
            } else if ("tick".equals(args[0])) {
                for (int i = Integer.parseInt(args[1]); i > 0; i--) {
                    tick();
                }
            } else if (!args[0].isEmpty()) {
                dispatch(console, args);
            }
        } catch (RuntimeException ex) {
            print("server", "could not run '" + line + "': " + ex);
        }
    }

    public StandInPlayer player(String name) {
        return players.get(name);
    }

    public World world(String name) {
        for (World world : worlds) {
            if (world.getName().equals(name)) {
                return world;
            }
        }
        throw new IllegalArgumentException("no world " + name);
    }

    private void dispatch(CommandSender sender, String[] args) {
        // Only declared command names match here; an alias from plugin.yml, which a real server
        // accepts, gives Unknown command.
        PluginCommand command = plugin.getCommand(args[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command.");
        } else {
            command.execute(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
        }
    }

    /**
     * One game tick: the time moves on, due tasks run, and a world whose non-spectator players
     * have all slept 100 ticks gets the game's own night skip to the next morning.
     */
    private void tick() {
        currentTick++;
        for (World world : worlds) {
            if (!"false".equals(world.getGameRuleValue("doDaylightCycle"))) {
                world.setFullTime(world.getFullTime() + 1);
            }
        }
        for (StandInPlayer player : players.values()) {
            if (player.sleeping) {
                player.sleepTicks++;
            }
        }
        for (Task task : new ArrayList<Task>(tasks)) {
            if (!task.cancelled && task.due <= currentTick) {
                task.due += task.period;
                task.cancelled = task.period == 0;
                try {
                    task.runnable.run();
                } catch (RuntimeException ex) {
                    print("server", "task failed: " + ex);
                }
            }
        }
        for (World world : worlds) {
            List<StandInPlayer> inWorld = new ArrayList<StandInPlayer>();
            boolean allSlept = true;
            for (StandInPlayer player : players.values()) {
                if (player.world == world && player.gameMode != GameMode.SPECTATOR) {
                    inWorld.add(player);
                    allSlept &= player.sleeping && player.sleepTicks >= 100;
                }
            }
            if (inWorld.isEmpty() || !allSlept) {
                continue;
            }
            TimeSkipEvent event = new TimeSkipEvent(world, TimeSkipEvent.SkipReason.NIGHT_SKIP);
            callEvent(event);
            if (!event.isCancelled()) {
                world.setFullTime(world.getFullTime() + 24000L - world.getTime());
                for (StandInPlayer player : inWorld) {
                    player.wakeup(false);
                }
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    void print(String to, String message) {
        out.println("[" + to + "] " + message.replaceAll("\u00A7[0-9a-fk-orx]", ""));
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<StandInPlayer>(players.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : players.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public List<World> getWorlds() {
        return worlds;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public int broadcastMessage(String message) {
        // Only players get the message, and all of them are counted; a real server also sends it
        // to the console and only to holders of the broadcast permission.
        for (StandInPlayer player : players.values()) {
            player.sendMessage(message);
        }
        return players.size();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods finds public methods only, so a non-public @EventHandler, which Bukkit would
        // register, is skipped here.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterTypes().length == 1) {
                handlers.add(new Registered(listener, method, handler));
            }
        }
        handlers.sort(Comparator.comparing((Registered registered) -> registered.handler.priority()));
    }

    /** Hands the event to each matching handler in priority order, as a server does. */
    @Override
    public void callEvent(Event event) {
        for (Registered registered : new ArrayList<Registered>(handlers)) {
            if (!registered.method.getParameterTypes()[0].isInstance(event)
                    || registered.handler.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                registered.method.invoke(registered.listener, event);
            } catch (InvocationTargetException ex) {
                print("server", "could not pass " + event.getClass().getSimpleName() + ": " + ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1L, period));
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, currentTick + Math.max(1L, delay), period);
        tasks.add(task);
        return task;
    }

    private static final class Task implements BukkitTask {

        private final Runnable runnable;
        private final long period;
        private long due;
        private boolean cancelled;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private static final class Registered {

        private final Listener listener;
        private final Method method;
        private final EventHandler handler;

        Registered(Listener listener, Method method, EventHandler handler) {
            this.listener = listener;
            this.method = method;
            this.handler = handler;
        }
    }
}
