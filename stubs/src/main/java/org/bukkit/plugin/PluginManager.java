// Stand-in for Paper's org.bukkit.plugin.PluginManager (stubs/).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** The plugin of that name (enabled or not), or null. */
    Plugin getPlugin(String name);

    /** Registers every @EventHandler method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls the handlers by priority, then registration order, and returns when they are done. */
    void callEvent(Event event);
}
