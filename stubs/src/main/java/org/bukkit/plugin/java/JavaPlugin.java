// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin (stubs/).
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Base of a plugin's main class; the server builds it with the no-argument constructor, then calls init. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private File configFile;
    private FileConfiguration config;
    private boolean enabled;

    protected JavaPlugin() {}

    /** Called once by the server before the plugin is enabled. */
    public final void init(Server server, PluginMeta meta, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = Logger.getLogger(meta.getName());
        this.configFile = new File(dataFolder, "config.yml");
    }

    @Override public void onEnable() {}
    @Override public void onDisable() {}

    /** Calls onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return meta.getName(); }
    @Override public final PluginMeta getPluginMeta() { return meta; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final Server getServer() { return server; }

    /** The command of that name from this plugin's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand cmd = server.getPluginCommand(name.toLowerCase(Locale.ROOT));
        return cmd != null && cmd.getPlugin() == this ? cmd : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder, with the config.yml in the jar as its defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not read the default config.yml", ex);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, ex);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    /** Copies a file of the jar into the data folder (not over an existing one unless replace). */
    public void saveResource(String resourcePath, boolean replace) {
        String path = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, ex);
        }
    }

    /** A file of the plugin's jar, or null. */
    public InputStream getResource(String filename) {
        try {
            URL url = classLoader.getResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }
}
