// Stand-in server (stubs/): the entry point — loads the plug-in jars, then ticks 20 times a second running console lines from stdin.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

public final class Main {
    private static final String END = new String("end of input");

    private Main() {}

    public static void main(String[] args) throws InterruptedException {
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandinServer server = new StandinServer(new File(System.getProperty("user.dir")), stdout::println);
        List<File> jars = new ArrayList<>();
        for (String arg : args) {
            if (arg.equals("--vault")) server.enableVault();
            else if (arg.equals("--papi")) server.enablePapi();
            else jars.add(new File(arg));
        }
        for (File jar : jars) {
            try {
                server.loadPlugin(jar);
            } catch (IOException | ReflectiveOperationException | RuntimeException ex) {
                server.getLogger().log(Level.SEVERE, "Could not load " + jar, ex);
            }
        }
        server.enablePlugins();
        server.getLogger().info("Done; reading console lines from standard input");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ex) {
                server.getLogger().log(Level.WARNING, "Console input failed", ex);
            }
            lines.add(END);
        }, "standin-console");
        reader.setDaemon(true);
        reader.start();

        // One console line (if any is waiting) between two ticks.
        Console console = new Console(server);
        long next = System.nanoTime();
        while (!server.isStopping()) {
            String line = lines.poll();
            if (line == END) server.stop();
            else if (line != null) console.run(line);
            if (server.isStopping()) break;
            server.tick();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            else next = System.nanoTime();
        }
        stdout.flush();
        System.exit(0);
    }
}
