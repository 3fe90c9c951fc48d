/*
 * Checks a remote release endpoint for a newer plugin version and tells admins about it when they
 * join. checkAsync sends a non-blocking GET, strips quotes from the response body and compares the
 * result with the running version through isNewerVersion. A newer result is stored in
 * latestAvailableVersion, which onAdminJoin reads on the join event's thread. Joins trigger no
 * notice until a check has finished and found a newer version, so checkAsync has to run before
 * joins can notify anyone.
 */
package dev.lanvevel.core;

import dev.lanvevel.LanveVelPlugin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class UpdateChecker implements Listener {

    private final LanveVelPlugin plugin;
    private final HttpClient httpClient;
    /**
     * Volatile because the HTTP client's callback thread writes it while join handlers read it;
     * null means no newer version has been found yet.
     */
    private volatile String latestAvailableVersion = null;

    public UpdateChecker(LanveVelPlugin plugin) {
        this.plugin = plugin;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(6))
                .build();
    }

    /**
     * Executes an async background check for updates.
     */
    public void checkAsync() {
        if (!plugin.getConfig().getBoolean("update-checker.enabled", true)) return;

        String hangarPath = plugin.getConfig().getString("update-checker.hangar-project", "").trim();
        if (hangarPath.isEmpty()) return;

        String currentVersion = plugin.getPluginMeta().getVersion();
        // No separator is added between the base and the project path, so a configured base needs
        // its own trailing slash, as the default has.
        String apiUrl = plugin.getConfig().getString("update-checker.url", "https://hangar.papermc.io/api/v1/projects/") + hangarPath + "/latestrelease";

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(apiUrl))
                .timeout(Duration.ofSeconds(6))
                .header("User-Agent", "LanveVel/" + currentVersion)
                .GET()
                .build();

        httpClient.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    // A non-200 status, like any failure swallowed by exceptionally below, leaves
                    // latestAvailableVersion as it was, so nothing is logged or announced.
                    if (res.statusCode() != 200) return;

                    // Every double quote is removed, so a quoted body such as "1.4.0" becomes
                    // 1.4.0 before it is parsed.
                    String remote = res.body() == null ? "" : res.body().trim().replace("\"", "");
                    if (remote.isEmpty()) return;

                    if (isNewerVersion(currentVersion, remote)) {
                        this.latestAvailableVersion = remote;
                        plugin.getLogger().info("Update available! LanveVel v" + remote + " is out on Hangar & SpigotMC (currently running v" + currentVersion + ").");
                    }
                })
                .exceptionally(ex -> null); // Fail silently
    }

    @EventHandler
    public void onAdminJoin(PlayerJoinEvent event) {
        // Read once into a local so the null check and the delayed message both use the same
        // value, even if a later check replaces the field.
        String latest = latestAvailableVersion;
        if (latest == null) return;

        Player p = event.getPlayer();
        if (!p.hasPermission("lanvevel.admin")) return;
        if (!plugin.getConfig().getBoolean("update-checker.notify-ops-on-join", true)) return;

        // Notify after 2 seconds (40 ticks)
        p.getScheduler().runDelayed(plugin, task -> {
            p.sendMessage(TextUtil.mm(plugin.prefix() + "<#38bdf8>A new update (<#22c55e><bold>v" + latest + "</bold></#22c55e>) is available on Hangar & SpigotMC! Running: <white>v" + plugin.getPluginMeta().getVersion() + "</white>.</#38bdf8>"));
        }, null, 40L);
    }

    /**
     * Compares two semantic versions numerically.
     *
     * @param current the currently running plugin version
     * @param remote the remote release version
     * @return true if the remote version is newer
     */
    public static boolean isNewerVersion(String current, String remote) {
        int[] curParts = parseSemver(current);
        int[] remParts = parseSemver(remote);

        for (int i = 0; i < 3; i++) {
            if (remParts[i] > curParts[i]) return true;
            if (remParts[i] < curParts[i]) return false;
        }
        return false;
    }

    private static int[] parseSemver(String raw) {
        // Missing or unparsable components stay 0 and parts beyond the third are ignored, so "2"
        // gives {2,0,0} and "1.x.3" gives {1,0,3}.
        int[] out = {0, 0, 0};
        if (raw == null) return out;

        String clean = raw.trim();
        if (clean.startsWith("v") || clean.startsWith("V")) {
            clean = clean.substring(1);
        }

        // Remove any suffix like -BETA.1
        int dash = clean.indexOf('-');
        if (dash >= 0) {
            clean = clean.substring(0, dash);
        }

        String[] parts = clean.split("\\.");
        for (int i = 0; i < Math.min(3, parts.length); i++) {
            try {
                out[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }
}
