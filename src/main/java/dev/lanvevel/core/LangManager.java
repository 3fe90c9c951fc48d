package dev.lanvevel.core;

import dev.lanvevel.LanveVelPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * {@link #raw(String, String)} reads messages.yml.
 * {@link #formatRaw(String, String, Map)} replaces {@code {token}} placeholders in the loaded templates.
 */
public class LangManager {

    private final LanveVelPlugin plugin;
    private final File langFile;
    private volatile YamlConfiguration messages;

    public LangManager(LanveVelPlugin plugin) {
        this.plugin = plugin;
        this.langFile = new File(plugin.getDataFolder(), "messages.yml");
        reload();
    }

    public synchronized void reload() {
        if (!langFile.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(langFile);
        // Defaults ship inside the jar; merge any keys missing from the on-disk file into it
        // and save it when something was added.
        try (InputStream defStream = plugin.getResource("messages.yml")) {
            if (defStream != null) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defStream, StandardCharsets.UTF_8));
                boolean addedMissing = false;
                for (String key : defaults.getKeys(true)) {
                    if (defaults.isConfigurationSection(key)) continue;
                    if (!loaded.contains(key)) {
                        loaded.set(key, defaults.get(key));
                        addedMissing = true;
                    }
                }
                if (addedMissing) {
                    loaded.save(langFile);
                }
            }
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not merge missing default keys into messages.yml: " + ex.getMessage());
        }
        this.messages = loaded;
    }

    /** Raw lang string (MiniMessage), or {@code fallback} when the key is missing. */
    public String raw(String path, String fallback) {
        YamlConfiguration cfg = messages;
        if (cfg == null) {
            return fallback;
        }
        return cfg.getString(path, fallback);
    }

    /** Replaces {@code {name}} placeholders in lang templates. Missing tokens stay literal. */
    public String formatRaw(String path, String fallback, Map<String, String> placeholders) {
        String template = raw(path, fallback);
        return applyPlaceholders(template, placeholders);
    }

    public static String applyPlaceholders(String template, Map<String, String> placeholders) {
        if (template == null || template.isEmpty() || placeholders == null || placeholders.isEmpty()) {
            return template == null ? "" : template;
        }
        String result = template;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue() == null ? "" : entry.getValue());
        }
        return result;
    }

    /** MiniMessage component with {@code prefix} + {@code {name}} substitutions. */
    public Component msg(String path, String fallback, Map<String, String> placeholders) {
        return TextUtil.mm(plugin.prefix() + formatRaw(path, fallback, placeholders));
    }

    /** Same as {@link #msg} but without the prefix. */
    public Component unprefixed(String path, String fallback, Map<String, String> placeholders) {
        return TextUtil.mm(formatRaw(path, fallback, placeholders));
    }
}
