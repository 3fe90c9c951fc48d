// Stand-in server (stubs/): the plain Server behind Bukkit's API — plug-ins, players, commands, schedulers and ticks.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandinServer implements Server {
    private final File folder;
    private final Consumer<String> out;
    private final Logger logger = Logger.getLogger("Server");
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final StandinServicesManager servicesManager = new StandinServicesManager();
    private final StandinMainScheduler mainScheduler = new StandinMainScheduler(this);
    private final StandinAsyncScheduler asyncScheduler = new StandinAsyncScheduler(this);
    private final StandinConsoleSender console = new StandinConsoleSender(this);
    private final List<World> worlds = new ArrayList<>();
    private final Map<String, StandinPlayer> known = new LinkedHashMap<>();
    private final List<StandinPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final ItemFactory itemFactory = new StandinItemFactory();
    private volatile boolean stopping;

    public StandinServer(File serverFolder, Consumer<String> out) {
        this.folder = serverFolder;
        this.out = out;
        attachLog(logger);
        Bukkit.setServer(this);
        worlds.add(new StandinWorld("world"));
    }

    /** Sends one line to the output. */
    public void print(String line) {
        synchronized (out) {
            out.accept(line);
        }
    }

    // --- plug-ins ---

    /** Loads a plug-in jar in its own class loader (not yet enabled). */
    public Plugin loadPlugin(File jar) throws IOException, ReflectiveOperationException {
        Map<String, Object> yml;
        try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
            yml = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        return load(yml, loader);
    }

    /** Loads the plug-in whose plugin.yml and classes are on the current class path (how tests run it). */
    public Plugin loadPluginFromClasspath() throws IOException, ReflectiveOperationException {
        ClassLoader loader = getClass().getClassLoader();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("No plugin.yml on the class path");
            return load(new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8)), loader);
        }
    }

    private Plugin load(Map<String, Object> yml, ClassLoader loader) throws ReflectiveOperationException {
        // Hard and soft dependencies go into one list, and both only set the enable order: a
        // plug-in whose hard depend is not loaded is still enabled here, unlike Paper, which
        // refuses to load it.
        List<String> depends = new ArrayList<>(strings(yml.get("depend")));
        depends.addAll(strings(yml.get("softdepend")));
        StandinPluginMeta meta = new StandinPluginMeta(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")),
                String.valueOf(yml.get("main")), depends);
        logger.info("Loading " + meta.getName() + " v" + meta.getVersion());
        JavaPlugin plugin = Class.forName(meta.getMainClass(), true, loader).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, meta, new File(folder, "plugins/" + meta.getName()), loader);
        attachLog(plugin.getLogger());
        Object cmds = yml.get("commands");
        if (cmds instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Map<?, ?> info = e.getValue() instanceof Map<?, ?> m ? m : Map.of();
                PluginCommand cmd = new PluginCommand(String.valueOf(e.getKey()), plugin);
                cmd.setAliases(strings(info.get("aliases")));
                cmd.setUsage(info.get("usage") == null ? null : String.valueOf(info.get("usage")));
                commands.putIfAbsent(cmd.getName().toLowerCase(Locale.ROOT), cmd);
                for (String alias : cmd.getAliases()) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), cmd);
            }
        }
        pluginManager.add(plugin);
        return plugin;
    }

    private static List<String> strings(Object value) {
        if (value == null) return List.of();
        if (value instanceof List<?> list) return list.stream().map(String::valueOf).toList();
        return List.of(String.valueOf(value));
    }

    /** Adds the plug-in "Vault" and registers an in-memory Economy provider. */
    public void enableVault() {
        StandinHookPlugin vault = addHook("Vault");
        servicesManager.register(Economy.class, new StandinEconomy(), vault, ServicePriority.Normal);
    }

    /** Adds the plug-in "PlaceholderAPI" (the stand-in's PlaceholderAPI class fills placeholders). */
    public void enablePapi() { addHook("PlaceholderAPI"); }

    private StandinHookPlugin addHook(String name) {
        StandinHookPlugin hook = new StandinHookPlugin(this, name, new File(folder, "plugins/" + name));
        attachLog(hook.getLogger());
        pluginManager.add(hook);
        return hook;
    }

    /** Enables the loaded plug-ins, each after the loaded plug-ins it (soft)depends on. */
    public void enablePlugins() {
        List<Plugin> all = pluginManager.plugins();
        Set<Plugin> tried = new HashSet<>();
        boolean progress = true;
        while (tried.size() < all.size()) {
            // When a whole round enables nothing, as with a cycle of hard dependencies, the next
            // round skips the dependency check and enables every plug-in left, in load order;
            // Paper instead refuses plug-ins caught in such a cycle.
            boolean last = !progress;
            progress = false;
            for (Plugin p : all) {
                if (tried.contains(p) || !last && !dependenciesReady(p)) continue;
                tried.add(p);
                progress = true;
                enable(p);
            }
        }
    }

    private boolean dependenciesReady(Plugin p) {
        if (!(p.getPluginMeta() instanceof StandinPluginMeta meta)) return true;
        for (String name : meta.depends()) {
            Plugin dep = pluginManager.getPlugin(name);
            if (dep != null && !dep.isEnabled()) return false;
        }
        return true;
    }

    private void enable(Plugin p) {
        p.getLogger().info("Enabling " + p.getName() + " v" + p.getPluginMeta().getVersion());
        if (p instanceof StandinHookPlugin hook) {
            hook.enabled = true;
            return;
        }
        JavaPlugin jp = (JavaPlugin) p;
        try {
            jp.setEnabled(true);
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + p.getName(), ex);
            try {
                jp.setEnabled(false);
            } catch (Throwable ex2) {
                logger.log(Level.SEVERE, "Error occurred while disabling " + p.getName(), ex2);
            }
        }
    }

    /** Runs one tick: the global, region and entity tasks that are due, on the calling thread. */
    public void tick() { mainScheduler.tick(); }

    /** Disables the plug-ins in reverse load order, then lets queued async tasks finish briefly. */
    public void stop() {
        if (stopping) return;
        stopping = true;
        logger.info("Stopping the server");
        List<Plugin> all = pluginManager.plugins();
        for (int i = all.size() - 1; i >= 0; i--) {
            Plugin p = all.get(i);
            if (!p.isEnabled()) continue;
            p.getLogger().info("Disabling " + p.getName() + " v" + p.getPluginMeta().getVersion());
            try {
                if (p instanceof JavaPlugin jp) jp.setEnabled(false); else ((StandinHookPlugin) p).enabled = false;
            } catch (Throwable ex) {
                logger.log(Level.SEVERE, "Error occurred while disabling " + p.getName(), ex);
            }
            mainScheduler.cancelTasks(p);
            asyncScheduler.cancelTasks(p);
            pluginManager.unregisterAll(p);
        }
        asyncScheduler.shutdown();
    }

    // --- players ---

    /** The player of that name (online or not) that the server knows, made when first asked for. */
    public synchronized StandinPlayer knownPlayer(String name) {
        return known.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandinPlayer(this, name));
    }

    /** The online player of that name (any case), or null. */
    public StandinPlayer onlinePlayer(String name) {
        for (StandinPlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Brings the player online from the ip and fires PlayerJoinEvent. */
    public StandinPlayer join(String name, String ip) {
        StandinPlayer p = knownPlayer(name);
        if (p.isOnline()) return p;
        p.setIp(ip);
        p.setOnline(true);
        online.add(p);
        // Only PlayerJoinEvent is fired, none of the login events Paper fires before it, so a
        // listener cannot turn the join away.
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    /** Closes the player's view, fires PlayerQuitEvent and takes the player offline. */
    public void quit(StandinPlayer p) {
        if (!p.isOnline()) return;
        p.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(p));
        online.remove(p);
        p.setOnline(false);
        p.clearBossBars();
    }

    /** Whether the entity still exists: a player who is online, an entity in a world. */
    public boolean isValid(Entity e) {
        if (e instanceof StandinPlayer p) return p.isOnline();
        return e instanceof StandinEntity se && se.isValid();
    }

    public EntityScheduler entityScheduler(Entity e) { return new StandinEntityScheduler(this, mainScheduler, e); }

    // --- commands ---

    /** Runs "label args…" (no slash) as the sender; an unknown label is answered with "Unknown command". */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        PluginCommand cmd = commands.get(label);
        if (cmd == null) {
            sender.sendMessage("Unknown command: " + label);
            return false;
        }
        try {
            return cmd.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + cmd.getPlugin().getName(), ex);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** The completions for "label args…" (no slash); a trailing space starts a new, empty argument. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.stripLeading().split(" +", -1);
        String label = words[0].toLowerCase(Locale.ROOT);
        PluginCommand cmd = commands.get(label);
        if (cmd == null) return List.of();
        String[] args = words.length == 1 ? new String[] {""} : Arrays.copyOfRange(words, 1, words.length);
        return cmd.tabComplete(sender, label, args);
    }

    // --- Server ---

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public ServicesManager getServicesManager() { return servicesManager; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return mainScheduler; }
    @Override public RegionScheduler getRegionScheduler() { return mainScheduler; }
    @Override public AsyncScheduler getAsyncScheduler() { return asyncScheduler; }
    /**
     * This is a snapshot copy, so players who join or quit later do not show up in it, unlike
     * Paper's live unmodifiable view.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }

    @Override
    public Player getPlayer(UUID id) {
        for (StandinPlayer p : online) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override public Player getPlayerExact(String name) { return onlinePlayer(name); }

    @Override
    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        for (StandinPlayer k : known.values()) {
            if (k.getUniqueId().equals(id)) return new StandinOfflinePlayer(this, id, k.getName());
        }
        return new StandinOfflinePlayer(this, id, null);
    }

    @Override
    public synchronized OfflinePlayer getOfflinePlayer(String name) {
        Player p = onlinePlayer(name);
        if (p != null) return p;
        StandinPlayer k = known.get(name.toLowerCase(Locale.ROOT));
        if (k != null) return new StandinOfflinePlayer(this, k.getUniqueId(), k.getName());
        // A name the stub has never seen gets an offline-mode UUID straight away, with no profile
        // lookup of the kind Paper may make.
        return new StandinOfflinePlayer(this, StandinOfflinePlayer.offlineUuid(name), name);
    }

    @Override
    public World getWorld(String name) {
        // Names are matched case-sensitively here, unlike Paper, which looks worlds up by
        // lower-cased name.
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    @Override
    public World getWorld(UUID id) {
        for (World w : worlds) if (w.getUID().equals(id)) return w;
        return null;
    }

    @Override public List<World> getWorlds() { return List.copyOf(worlds); }

    @Override
    public int broadcast(Component message) {
        // Every online player gets the message, with no check of the broadcast permission that
        // Paper applies.
        List<StandinPlayer> players = List.copyOf(online);
        for (StandinPlayer p : players) p.sendMessage(message);
        console.sendMessage(message);
        return players.size();
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandinInventory(owner, size, title);
    }

    @Override public ItemFactory getItemFactory() { return itemFactory; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    @Override public Logger getLogger() { return logger; }
    /**
     * The version is fixed in this stub, unlike Paper, which reports the version of the running
     * game.
     */
    @Override public String getMinecraftVersion() { return "1.21.1"; }
    @Override public boolean isStopping() { return stopping; }

    // --- logging ---

    /** Prints the logger's records as "[name] LEVEL message" lines instead of the JDK's console format. */
    private void attachLog(Logger log) {
        for (Handler h : log.getHandlers()) if (h instanceof PrintHandler) log.removeHandler(h);
        log.addHandler(new PrintHandler());
        log.setUseParentHandlers(false);
    }

    private final class PrintHandler extends Handler {
        private final Formatter formatter = new Formatter() {
            @Override public String format(LogRecord record) { return formatMessage(record); }
        };

        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) return;
            // Lines take the form "[logger] LEVEL message", with no time stamp and not in Paper's
            // console layout.
            print("[" + record.getLoggerName() + "] " + record.getLevel().getName() + " " + formatter.format(record));
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                for (String line : trace.toString().split("\\R")) print(line);
            }
        }

        @Override public void flush() {}
        @Override public void close() {}
    }
}
