// Stand-in for Bukkit's org.bukkit.configuration.file.FileConfiguration (stubs/).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.MemorySection;

/** A configuration that is read from and written to text (a file, a reader, a string). */
public abstract class FileConfiguration extends MemorySection implements Configuration {
    private Configuration defaults;

    @Override
    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    public abstract String saveToString();

    /** Replaces the contents with those read from the text. */
    public abstract void loadFromString(String contents);

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
        loadFromString(sb.toString());
    }
}
