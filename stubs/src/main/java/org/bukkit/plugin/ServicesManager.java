// Stand-in for Paper's org.bukkit.plugin.ServicesManager (stubs/).
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The highest-priority provider of the service, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
