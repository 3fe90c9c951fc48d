/*
 * Records economy and event lines to logs/economy-audit.log without blocking the caller.
 * logEconomy and logEvent check the config switch, and enqueue builds a timestamped line on a
 * shared concurrent queue and schedules an async task. flushSync then drains the whole queue into
 * the file in append mode. Config values are reread on each call, so changes apply without a
 * restart.
 */
package dev.lanvevel.core;

import dev.lanvevel.LanveVelPlugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Bukkit;

/**
 * Asynchronous economy and event audit log.
 * Appends timestamped, categorized lines to logs/economy-audit.log.
 */
public class AuditLogger {

    private static final DateTimeFormatter TS_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final LanveVelPlugin plugin;
    private final File logFile;
    private final Queue<String> pendingLines = new ConcurrentLinkedQueue<>();

    public AuditLogger(LanveVelPlugin plugin) {
        this.plugin = plugin;
        File logDir = new File(plugin.getDataFolder(), "logs");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        this.logFile = new File(logDir, "economy-audit.log");
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("audit-log.enabled", true);
    }

    public double getMinMoneyThreshold() {
        return plugin.getConfig().getDouble("audit-log.min-money-threshold", 10000.0);
    }

    /**
     * Logs a monetary transaction unless it is a positive amount below the configured threshold.
     */
    public void logEconomy(String category, String actor, double moneyAmount, String details) {
        if (!isEnabled()) return;
        // Only small positive amounts are dropped; with the default threshold 10000, 9999.99 is
        // skipped while 10000, 0 and -50 are all logged.
        if (moneyAmount > 0 && moneyAmount < getMinMoneyThreshold()) return; // Ignored as per settings
        
        String line = actor + " | $" + String.format("%.2f", moneyAmount) + " | " + details;
        enqueue(category, line);
    }

    /**
     * Directly logs a game event without any threshold check.
     */
    public void logEvent(String category, String details) {
        if (!isEnabled()) return;
        enqueue(category, details);
    }

    private void enqueue(String category, String message) {
        // The timestamp is taken at enqueue time, so it reflects when the event happened, not when
        // the line reached disk.
        String ts = LocalDateTime.now().format(TS_FMT);
        String line = "[" + ts + "] [" + category + "] " + message;
        pendingLines.add(line);

        // Offload writing to the async scheduler
        Bukkit.getAsyncScheduler().runNow(plugin, task -> {
            flushSync();
        });
    }

    /**
     * synchronized keeps concurrent async tasks from writing interleaved batches to the file.
     */
    public synchronized void flushSync() {
        if (pendingLines.isEmpty()) return;
        try {
            if (!logFile.getParentFile().exists()) {
                logFile.getParentFile().mkdirs();
            }
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, StandardCharsets.UTF_8, true))) {
                String entry;
                // Polling until null also picks up lines added while the write is in progress; on
                // an IOException, lines not yet polled stay queued for the next flush.
                while ((entry = pendingLines.poll()) != null) {
                    writer.write(entry);
                    writer.newLine();
                }
            }
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to write economy-audit.log: " + ex.getMessage());
        }
    }
}
