// Stand-in for Bukkit's org.bukkit.configuration.ConfigurationSection API (stubs/).
package org.bukkit.configuration;

import java.util.Map;
import java.util.Set;

/**
 * Declares only part of Bukkit's ConfigurationSection; list getters such as getStringList and
 * checks such as isSet are not available against this stub.
 */
public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    boolean contains(String path, boolean ignoreDefault);

    Object get(String path);

    Object get(String path, Object def);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection createSection(String path, Map<?, ?> map);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);
}
