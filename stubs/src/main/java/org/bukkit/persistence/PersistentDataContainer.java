// Stand-in for Paper's org.bukkit.persistence.PersistentDataContainer (stubs/).
package org.bukkit.persistence;

import java.util.Set;
import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** The value under the key, or null when there is none or it is of another type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue);

    Set<NamespacedKey> getKeys();
}
