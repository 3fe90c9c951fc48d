package dev.lanvevel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import standin.Console;
import standin.StandinServer;

/**
 * Test helper: the stand-in server (stubs/) with the plug-in loaded from the test class path as the
 * server loads a jar, driven by console lines as a user drives it. One tick runs after each line.
 */
public final class TestServer implements AutoCloseable {

    public final File folder;
    public final StandinServer server;
    private final Console console;
    private final List<String> output = new ArrayList<>();

    private TestServer(File folder, boolean vault, boolean papi) throws Exception {
        this.folder = folder;
        this.server = new StandinServer(folder, line -> {
            synchronized (output) {
                output.add(line);
            }
        });
        if (vault) server.enableVault();
        if (papi) server.enablePapi();
        server.loadPluginFromClasspath();
        server.enablePlugins();
        this.console = new Console(server);
    }

    /** Starts a server in dir; "--vault"/"--papi" add the stand-in plug-ins, other args are config.yml lines. */
    public static TestServer start(Path dir, String... args) throws Exception {
        List<String> config = new ArrayList<>();
        boolean vault = false;
        boolean papi = false;
        for (String arg : args) {
            if (arg.equals("--vault")) vault = true;
            else if (arg.equals("--papi")) papi = true;
            else config.add(arg);
        }
        if (!config.isEmpty()) {
            Path cfg = dir.resolve("plugins/LanveVel/config.yml");
            Files.createDirectories(cfg.getParent());
            Files.writeString(cfg, String.join("\n", config) + "\n", StandardCharsets.UTF_8);
        }
        return new TestServer(dir.toFile(), vault, papi);
    }

    /** Runs console lines, one tick after each, and returns everything printed meanwhile as one text. */
    public String run(String... lines) {
        int from = mark();
        for (String line : lines) {
            console.run(line);
            server.tick();
        }
        return since(from);
    }

    public int mark() {
        synchronized (output) {
            return output.size();
        }
    }

    public String since(int from) {
        synchronized (output) {
            return String.join("\n", output.subList(from, output.size()));
        }
    }

    public LanveVelPlugin plugin() {
        return (LanveVelPlugin) Bukkit.getPluginManager().getPlugin("LanveVel");
    }

    public double money(String player) {
        return plugin().data().getFallbackMoney(server.knownPlayer(player).getUniqueId());
    }

    public long shards(String player) {
        return plugin().data().getShards(server.knownPlayer(player).getUniqueId());
    }

    /** Fails unless out contains every part. */
    public static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), () -> "missing \"" + part + "\" in:\n" + out);
    }

    /** An HTTP listener on 127.0.0.1 at an ephemeral port. */
    public static HttpServer listen(String path, HttpHandler handler) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(path, handler);
        http.start();
        return http;
    }

    public File data(String name) {
        return new File(folder, "plugins/LanveVel/" + name);
    }

    /** Waits up to 5 s for a file written off the main thread to contain the text; returns its content. */
    public static String awaitFile(File file, String text) throws IOException, InterruptedException {
        String content = "";
        for (int i = 0; i < 100; i++) {
            if (file.exists()) {
                content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
                if (content.contains(text)) break;
            }
            Thread.sleep(50);
        }
        return content;
    }

    @Override
    public void close() {
        server.stop();
    }
}
