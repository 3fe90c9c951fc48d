// Stand-in server (stubs/): the plug-ins "Vault" and "PlaceholderAPI" that --vault / --papi bring, with no jar.
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.util.List;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

final class StandinHookPlugin implements Plugin {
    private final StandinServer server;
    private final StandinPluginMeta meta;
    private final File dataFolder;
    private final Logger logger;
    boolean enabled;

    StandinHookPlugin(StandinServer server, String name, File dataFolder) {
        this.server = server;
        this.meta = new StandinPluginMeta(name, "standin", null, List.of());
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
    }

    @Override public String getName() { return meta.getName(); }
    @Override public PluginMeta getPluginMeta() { return meta; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public Server getServer() { return server; }
    @Override public boolean isEnabled() { return enabled; }
    /**
     * Enabling and disabling do nothing here, while the real Vault and PlaceholderAPI set up their
     * services and commands at these points.
     */
    @Override public void onEnable() {}
    @Override public void onDisable() {}
}
