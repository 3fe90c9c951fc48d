// Stand-in for Paper's org.bukkit.NamespacedKey (stubs/).
package org.bukkit;

import java.util.Locale;
import java.util.Objects;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    /**
     * Only lowercases both parts; Bukkit's constructor instead rejects characters outside its
     * allowed set with IllegalArgumentException.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName(), key);
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }

    @Override public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }
    @Override public int hashCode() { return Objects.hash(namespace, key); }
    @Override public String toString() { return namespace + ":" + key; }
}
