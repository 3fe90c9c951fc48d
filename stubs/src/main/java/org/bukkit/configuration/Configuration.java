// Stand-in for Bukkit's org.bukkit.configuration.Configuration API (stubs/).
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {

    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
