// Stand-in for Paper's org.bukkit.plugin.ServicePriority (stubs/).
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
