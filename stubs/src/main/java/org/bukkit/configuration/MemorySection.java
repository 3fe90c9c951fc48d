// Stand-in for Bukkit's org.bukkit.configuration.MemorySection (stubs/).
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A section held in memory: keys in insertion order, dotted paths reach into child sections. */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;

    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    /**
     * Defaults never add keys here; Bukkit's getKeys also lists the default section's keys when
     * the root's copyDefaults option is on.
     */
    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection) {
                for (String sub : ((MemorySection) e.getValue()).getKeys(true)) keys.add(e.getKey() + "." + sub);
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? local(path) : get(path)) != null;
    }

    @Override
    public Object get(String path) {
        // An empty path looks up the key "" here and so gives null or a default, while Bukkit
        // returns the section itself.
        Object val = local(path);
        return val != null ? val : defaultValue(path);
    }

    @Override
    public Object get(String path, Object def) {
        Object val = local(path);
        return val != null ? val : def;
    }

    @Override
    public void set(String path, Object value) {
        // Always splits on '.'; Bukkit reads the separator from the root's options.
        String[] parts = path.split("\\.");
        MemorySection sec = parentOf(parts, value != null);
        if (sec == null) return;
        String key = parts[parts.length - 1];
        if (value == null) {
            sec.map.remove(key);
        } else if (value instanceof Map) {
            sec.fill(key, (Map<?, ?>) value);
        } else {
            sec.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        return createSection(path, Map.of());
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        String[] parts = path.split("\\.");
        return parentOf(parts, true).fill(parts[parts.length - 1], values);
    }

    /** Puts a new child section under this key (no path splitting), filled from the map. */
    protected MemorySection fill(String key, Map<?, ?> values) {
        MemorySection sec = new MemorySection(this, key);
        map.put(key, sec);
        sec.putAll(values);
        return sec;
    }

    /** Adds the map's entries under their keys as they are; nested maps become sections. */
    protected void putAll(Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String k = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map) {
                fill(k, (Map<?, ?>) e.getValue());
            } else if (e.getValue() != null) {
                map.put(k, e.getValue());
            }
        }
    }

    /** This section as plain nested maps (for writing out). */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            out.put(e.getKey(), v instanceof MemorySection ? ((MemorySection) v).toMap() : v);
        }
        return out;
    }

    protected void clear() {
        map.clear();
    }

    @Override
    public String getString(String path) {
        Object val = get(path);
        return val instanceof ConfigurationSection || val == null ? null : val.toString();
    }

    @Override
    public String getString(String path, String def) {
        Object val = get(path, def);
        return val instanceof ConfigurationSection || val == null ? def : val.toString();
    }

    @Override
    public int getInt(String path) {
        // A local value of another type hides the default here and gives 0; Bukkit falls back to a
        // numeric default, and getLong, getDouble and getBoolean here act the same way.
        Object val = get(path);
        return val instanceof Number ? ((Number) val).intValue() : 0;
    }

    @Override
    public int getInt(String path, int def) {
        Object val = local(path);
        return val instanceof Number ? ((Number) val).intValue() : def;
    }

    @Override
    public long getLong(String path) {
        Object val = get(path);
        return val instanceof Number ? ((Number) val).longValue() : 0L;
    }

    @Override
    public long getLong(String path, long def) {
        Object val = local(path);
        return val instanceof Number ? ((Number) val).longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        Object val = get(path);
        return val instanceof Number ? ((Number) val).doubleValue() : 0.0;
    }

    @Override
    public double getDouble(String path, double def) {
        Object val = local(path);
        return val instanceof Number ? ((Number) val).doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        Object val = get(path);
        return val instanceof Boolean ? (Boolean) val : false;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object val = local(path);
        return val instanceof Boolean ? (Boolean) val : def;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path);
        return val instanceof ConfigurationSection ? (ConfigurationSection) val : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** The value held here at the path, ignoring defaults; null when absent. */
    private Object local(String path) {
        String[] parts = path.split("\\.");
        MemorySection sec = parentOf(parts, false);
        return sec == null ? null : sec.map.get(parts[parts.length - 1]);
    }

    /** The section holding the path's last key; missing (or non-section) steps are made when create is true. */
    private MemorySection parentOf(String[] parts, boolean create) {
        MemorySection sec = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = sec.map.get(parts[i]);
            if (!(child instanceof MemorySection)) {
                if (!create) return null;
                child = new MemorySection(sec, parts[i]);
                sec.map.put(parts[i], child);
            }
            sec = (MemorySection) child;
        }
        return sec;
    }

    private Object defaultValue(String path) {
        if (!(root instanceof Configuration)) return null;
        Configuration defaults = ((Configuration) root).getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }
}
