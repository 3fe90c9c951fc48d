// Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfiguration (stubs/).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** A configuration kept as YAML through SnakeYAML, written in block style. */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        Map<String, Object> values = toMap();
        if (values.isEmpty()) return "";
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(4096);
        return new Yaml(options).dump(values);
    }

    @Override
    public void loadFromString(String contents) {
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        // A top level that is not a map throws SnakeYAML's unchecked YAMLException here, unlike
        // Bukkit, which throws its checked InvalidConfigurationException.
        if (data != null && !(data instanceof Map)) throw new YAMLException("top level is not a map");
        clear();
        if (data != null) putAll((Map<?, ?>) data);
    }

    /** Reads the file; a missing file gives an empty configuration, an unreadable one is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) return config;
        try {
            config.load(file);
        } catch (IOException | YAMLException ex) {
            Logger.getLogger("YamlConfiguration").log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | YAMLException ex) {
            Logger.getLogger("YamlConfiguration").log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }
}
