// Stand-in for Paper's org.bukkit.plugin.Plugin (stubs/).
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

/**
 * Only part of Bukkit's Plugin interface.
 */
public interface Plugin {
    String getName();
    PluginMeta getPluginMeta();
    File getDataFolder();
    Logger getLogger();
    Server getServer();
    boolean isEnabled();
    void onEnable();
    void onDisable();
}
