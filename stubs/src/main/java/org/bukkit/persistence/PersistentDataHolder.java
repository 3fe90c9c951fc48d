// Stand-in for Paper's org.bukkit.persistence.PersistentDataHolder (stubs/).
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
