// Stand-in server (stubs/): the persistent data container of items, tile blocks and entities.
package standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandinPdc implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The value is stored as given, with no conversion through the type and no null checks,
        // unlike Paper, which stores its primitive form.
        values.put(key, value);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value != null ? value : defaultValue;
    }

    @Override
    public Set<NamespacedKey> getKeys() { return new HashSet<>(values.keySet()); }

    /** A copy holding the same (immutable) values. */
    public StandinPdc copy() {
        StandinPdc copy = new StandinPdc();
        copy.values.putAll(values);
        return copy;
    }

    @Override public boolean equals(Object o) { return o instanceof StandinPdc p && p.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }
}
