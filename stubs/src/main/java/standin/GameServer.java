// Stand-in for the game server that loads the plug-in (the host's part, nothing more): reads
// plugin.yml, enables its main class, runs the scheduler at 20 ticks a second, starts the stand-in
// Discord first, and acts on console lines (see README). What a player is sent is printed.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.*;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class GameServer implements Server, PluginManager, BukkitScheduler {
    private static final long TICK_MILLIS = 50;
    private static final World WORLD = () -> "world";

    public final Discord discord;
    public final JavaPlugin plugin;
    private final Map<String, Object> commands;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
    /**
     * Async tasks share two threads, unlike Bukkit's unbounded pool, so two long tasks can delay
     * the rest.
     */
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2);
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /** Every player that has joined since the start, online or not. */
    private final Map<UUID, StandinPlayer> players = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public GameServer(File root) throws Exception {
        discord = new Discord();
        System.setProperty("discord.gateway", discord.gatewayUrl());
        System.setProperty("discord.api", discord.apiUrl());
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream in = GameServer.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        commands = (Map<String, Object>) description.get("commands");
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(root, "plugins/" + name));
        main.submit(plugin::onEnable).get();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        GameServer server = new GameServer(new File("run"));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop");)
            server.run(line);
        server.stop();
    }

    /** Handles one console line on the main thread and waits for it. */
    public void run(String line) throws Exception {
        String[] words = line.trim().split(" +", 4);
        main.submit(() -> {
            try {
                if (words[0].equals("discord"))
                    discord.console(line.trim().split(" +", 2)[1]);
                else
                    handle(words);
            } catch (RuntimeException e) {
                System.out.println("Cannot run '" + line + "': " + e);
            }
        }).get();
    }

    private void handle(String[] words) {
        if (words[0].equals("join"))
            players.computeIfAbsent(uuid(words[1]), id -> new StandinPlayer(words[1], id)).online = true;
        StandinPlayer player = (StandinPlayer) getPlayer(uuid(words[1]));
        if (player == null)
            throw new IllegalArgumentException(words[1] + " is not online");
        switch (words[0]) {
            case "join" -> call(new PlayerJoinEvent(player));
            case "quit" -> {
                call(new PlayerQuitEvent(player));
                player.online = false;
            }
            case "chat" -> {
                String text = words[2] + (words.length > 3 ? " " + words[3] : "");
                // Chat is fired on the main thread here, while Bukkit fires it for player chat off
                // that thread; the line goes to every online player, not to the event's recipients
                // in its format.
                if (!call(new AsyncPlayerChatEvent(player, text)).isCancelled())
                    broadcastMessage("<" + player.getName() + "> " + text);
            }
            case "move" -> {
                Location to = new Location(WORLD, Double.parseDouble(words[2]), 64, Double.parseDouble(words[3]));
                if (!call(new PlayerMoveEvent(player, player.location, to)).isCancelled())
                    player.location = to;
            }
            case "use" -> call(new PlayerInteractEvent(player));
            case "die" -> broadcastMessage(call(new PlayerDeathEvent(player, player.getName() + " died")).getDeathMessage());
            case "cmd" -> {
                if (commands == null || !commands.containsKey(words[2]))
                    player.sendMessage("Unknown command.");
                else
                    plugin.onCommand(player, new Command(words[2]), words[2], words.length > 3 ? words[3].split(" ") : new String[0]);
            }
            case "click" -> {
                if (player.view != null)
                    call(new InventoryClickEvent(player, player.view, Integer.parseInt(words[2])));
            }
            default -> throw new IllegalArgumentException("unknown console line");
        }
    }

    /** Calls each listener's handlers for the event, in the order the listeners were registered. */
    private <T extends Event> T call(T event) {
        // Unlike Bukkit, handler priority and ignoreCancelled are not honored, and only public
        // methods are found.
        for (Listener listener : listeners)
            for (Method method : listener.getClass().getMethods())
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event))
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        e.getCause().printStackTrace();
                    }
        if (event instanceof Cancellable cancellable && cancellable.isCancelled())
            System.out.println("(" + event.getClass().getSimpleName() + " cancelled)");
        return event;
    }

    public void stop() throws Exception {
        main.submit(plugin::onDisable).get();
        main.shutdownNow();
        async.shutdownNow();
        discord.stop();
    }

    public StandinPlayer player(String name) {
        return players.get(uuid(name));
    }

    /** The UUID an offline-mode server gives a player name. */
    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    @Override
    public List<StandinPlayer> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        StandinPlayer player = players.get(id);
        return player != null && player.online ? player : null;
    }

    @Override
    public StandinPlayer getOfflinePlayer(UUID id) {
        return players.getOrDefault(id, new StandinPlayer(null, id));
    }

    @Override
    public int broadcastMessage(String message) {
        String text = ChatColor.stripColor(message);
        System.out.println("[broadcast] " + text);
        List<StandinPlayer> online = getOnlinePlayers();
        online.forEach(p -> p.seen.add(text));
        return online.size();
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner is dropped, unlike Bukkit, which keeps it as the inventory's holder.
        return new Inventory(size, title);
    }

    private BukkitTask schedule(ScheduledExecutorService on, Runnable task, long delay, long period) {
        Runnable guarded = () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        };
        // Delays run as wall-clock milliseconds, 50 a tick, so a zero delay runs as soon as the
        // thread is free instead of on the next tick.
        ScheduledFuture<?> future = period > 0
                ? on.scheduleAtFixedRate(guarded, delay * TICK_MILLIS, period * TICK_MILLIS, TimeUnit.MILLISECONDS)
                : on.schedule(guarded, delay * TICK_MILLIS, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(main, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(main, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(main, task, delay, period);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(async, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(async, task, delay, period);
    }

    /** A player on this server; what it is sent is printed and kept in seen. */
    public static class StandinPlayer implements Player {
        public final List<String> seen = new CopyOnWriteArrayList<>();
        private final String name;
        private final UUID id;
        private boolean online;
        private Location location = new Location(WORLD, 0, 64, 0);
        private InventoryView view;

        StandinPlayer(String name, UUID id) {
            this.name = name;
            this.id = id;
        }

        private void show(String text) {
            seen.add(text);
            System.out.println("[to " + name + "] " + text);
        }

        @Override
        public void sendMessage(String message) {
            show(ChatColor.stripColor(message));
        }

        @Override
        public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
            show("title: " + ChatColor.stripColor(title + " / " + subtitle));
        }

        @Override
        public InventoryView openInventory(Inventory inventory) {
            // Unlike Bukkit, an inventory already open is replaced without an InventoryCloseEvent.
            view = new InventoryView(inventory);
            StringBuilder items = new StringBuilder("inventory: " + view.getTitle());
            for (int i = 0; i < inventory.getSize(); i++)
                if (inventory.getItem(i) != null)
                    items.append(" | ").append(i).append(' ').append(inventory.getItem(i).getItemMeta().getDisplayName());
            show(ChatColor.stripColor(items.toString()));
            return view;
        }

        @Override
        public void closeInventory() {
            // No InventoryCloseEvent is fired here, unlike Bukkit.
            view = null;
            show("inventory closed");
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public World getWorld() {
            return WORLD;
        }
    }
}
