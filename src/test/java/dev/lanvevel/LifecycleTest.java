/*
 * Checks the plugin lifecycle on a scripted server. Enabling writes and merges its files and binds
 * its commands, and stopping saves all state to YAML that a restart restores without change. The
 * overview and help output differ by sender, reload applies edited files without losing player
 * data, and tab completion offers each command's words. Helpers derive offline UUIDs to read the
 * data file, and edit YAML files between steps.
 */
package dev.lanvevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** Jobs 1 (enable), 2 (disable and save, YAML round trip), 4 (overview), 5 (reload), 31 (tab completion). */
class LifecycleTest {

    @TempDir
    Path dir;

    /**
     * Builds the same name-based UUID that Bukkit gives a player in offline mode, so data-file
     * keys can be made from a name.
     */
    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Loads the file, sets one path and saves it, so files can be changed on disk before a reload.
     */
    private static void edit(File file, String path, Object value) throws Exception {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        yaml.set(path, value);
        yaml.save(file);
    }

    @Test
    void enableWritesFilesMergesKeysAndBindsCommands() throws Exception {
        // The given starting-shards value must survive while the missing defaults are merged in.
        try (TestServer s = TestServer.start(dir, "general:", "  starting-shards: 40")) {
            assertTrue(s.since(0).contains("[LanveVel] INFO LanveVel v1.2.0 enabled! Storage: YAML"));
            assertTrue(s.data("messages.yml").isFile());
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(s.data("config.yml"));
            assertEquals(40, cfg.getInt("general.starting-shards"));
            assertEquals(2.0, cfg.getDouble("market-pulse.flash-rush-multiplier"));
            assertEquals("YAML", cfg.getString("storage.type"));

            s.run("join Steve");
            assertTrue(s.run("Steve: /amethyst balance").contains("Your Shards: ✦40"));
            for (String cmd : new String[] {"lanvevel", "spulse", "amethyst", "shardshop", "market", "quicksell", "appraise", "orders", "radar", "bounty", "rift"}) {
                // Each command must answer Steve with some output.
                assertTrue(s.run("Steve: /" + cmd).contains("[Steve] "), cmd + " is not bound");
            }
        }
    }

    @Test
    void stopSavesEverythingAndRestartRestoresIt() throws Exception {
        Map<String, Object> first;
        try (TestServer s = TestServer.start(dir)) {
            // Builds state in every saved store: names, money, shards, stats, market volume,
            // bounties, a jammer, a decoy, a buy order and a rift.
            s.run("join Steve", "join Alex 127.0.0.2",
                    "/lanvevel eco set Steve 50000", "/lanvevel shards set Steve 777",
                    "give Steve DIAMOND 10", "Steve: /quicksell", "click Steve 0 shift bottom", "close Steve",
                    "Steve: /bounty add Alex 5000", "Alex: /bounty add Steve 1000",
                    "hit Steve Alex", "kill Alex Steve",
                    "setblock 3 60 3 CHEST DIAMOND:64", "Steve: /appraise", "close Steve",
                    "/lanvevel give Steve JAMMER", "place Steve 5 64 5",
                    "/lanvevel give Steve DECOY_BEACON", "place Steve 6 64 5",
                    "Steve: /orders create EMERALD 10 100",
                    "op Steve", "Steve: /rift here");
            // Stopping hides the rift bossbar and clears the rift block at 0 64 0.
            String out = s.run("stop");
            assertTrue(out.contains("[Steve bossbar] hidden"), out);
            assertEquals(Material.AIR, s.server.getWorlds().get(0).getBlockAt(0, 64, 0).getType());
        }
        File data = new File(dir.toFile(), "plugins/LanveVel/lanvevel-data.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(data);
        String steve = uuid("Steve").toString();
        String alex = uuid("Alex").toString();
        assertEquals("Steve", yaml.getString("names." + steve));
        assertEquals("Alex", yaml.getString("names." + alex));
        // 777 + 10 for the PvP kill.
        assertEquals(787, yaml.getLong("shards." + steve));
        // 50000, + 600 from 10 diamonds at 60, + 4600 for claiming his own 5000 bounty after tax,
        // − 5000 for placing it, − 250 for the appraisal, − 1020 for 10 × 100 emeralds plus the 2%
        // fee.
        assertEquals(50000 + 600 + 4600 - 5000 - 250 - 1020, yaml.getDouble("money." + steve), 0.001);
        assertEquals(600.0, yaml.getDouble("stats.market-earned." + steve), 0.001);
        assertEquals(4600.0, yaml.getDouble("stats.bounties-claimed." + steve), 0.001);
        assertTrue(yaml.getDouble("stats.best-stash." + steve) > 0);
        assertTrue(yaml.getDouble("market-volume.DIAMOND") > 9);
        // Alex's 1000 on Steve, less tax, remains; Steve's bounty on Alex was claimed and removed.
        assertEquals(920.0, yaml.getDouble("bounties." + steve + ".reward"), 0.001);
        assertFalse(yaml.contains("bounties." + alex));
        assertEquals(5, yaml.getInt("jammers.j0.x"));
        assertEquals(steve, yaml.getString("jammers.j0.owner-uuid"));
        assertEquals(6, yaml.getInt("decoys.d0.x"));
        String order = yaml.getConfigurationSection("orders").getKeys(false).iterator().next();
        assertEquals("EMERALD", yaml.getString("orders." + order + ".material"));
        assertEquals(10, yaml.getInt("orders." + order + ".requested"));
        // Parsed raw so the whole file can be compared after a second start and stop.
        first = new Yaml().load(Files.readString(data.toPath()));

        try (TestServer s = TestServer.start(dir)) {
            s.run("join Steve");
            // 48930 is shown as $48.93K.
            assertTrue(s.run("Steve: /amethyst balance").contains("Your Shards: ✦787 | Balance: $48.93K"));
            assertTrue(s.run("Steve: /bounty", "inv Steve").contains("PLAYER_HEAD x1 Steve | Total Bounty: $920"));
            assertTrue(s.run("Steve: /orders collect", "inv Steve").contains("Filled: 0 / 10"));
            s.run("close Steve", "quit Steve", "stop");
        }
        // A load and save with no changes must write an identical file.
        assertEquals(first, new Yaml().load(Files.readString(data.toPath())));

        try (TestServer s = TestServer.start(dir)) {
            // Puts blocks back at the saved device positions, so breaking them must return the
            // jammer and the decoy.
            s.run("join Steve", "setblock 5 64 5 SCULK_SHRIEKER", "setblock 6 64 5 SOUL_LANTERN");
            assertTrue(s.run("break Steve 5 64 5").contains("Sculk Signal Jammer retrieved."));
            assertTrue(s.run("break Steve 6 64 5").contains("Decoy Echo Beacon retrieved."));
        }
    }

    @Test
    void overviewShowsBalanceAndShards() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Steve");
            String player = s.run("Steve: /lanvevel");
            // Defaults are $1K and 25 shards, and the admin line appears only for operators.
            assertTrue(player.contains("[Steve]  • Balance: $1K | Shards: ✦25"), player);
            assertFalse(player.contains("/lanvevel admin"));
            s.run("op Steve");
            assertTrue(s.run("Steve: /spulse help").contains("[Steve]  • /lanvevel admin — Open Admin Control Panel GUI"));
            // The console sees the header but no balance line.
            String console = s.run("/lanvevel help");
            assertTrue(console.contains("[console]  ⚡ LANVEVEL v1.2.0"));
            assertFalse(console.contains("Balance:"));
        }
    }

    /**
     * Reads Steve's shards straight from the data file, to check that they were saved.
     */
    private static long shards(TestServer s) {
        return YamlConfiguration.loadConfiguration(s.data("lanvevel-data.yml")).getLong("shards." + uuid("Steve"));
    }

    @Test
    void reloadByCommandAndPanelButton() throws Exception {
        try (TestServer s = TestServer.start(dir, "--papi")) {
            s.run("join Steve", "op Steve", "/lanvevel shards set Steve 321");
            // The files are edited on disk after start, and reload must pick up both of them.
            edit(s.data("messages.yml"), "general.config-reloaded", "Reload one done");
            edit(s.data("config.yml"), "market-pulse.base-worth.DIAMOND", 99.0);
            assertTrue(s.run("/lanvevel reload").contains("[console] ʟᴀɴᴠᴇᴠᴇʟ » Reload one done"));
            assertTrue(s.run("papi Steve %lanvevel_price_DIAMOND%").contains("[papi] $99"));
            // The file still holds the value set before the reload, so player data was kept.
            assertEquals(321, shards(s));

            s.run("/lanvevel shards set Steve 654");
            edit(s.data("messages.yml"), "general.config-reloaded", "Reload two done");
            edit(s.data("config.yml"), "market-pulse.base-worth.DIAMOND", 120.0);
            // Slot 34 of the admin panel is the reload button.
            String out = s.run("Steve: /lanvevel admin", "click Steve 34");
            assertTrue(out.contains("[Steve] ʟᴀɴᴠᴇᴠᴇʟ » Reload two done"), out);
            assertTrue(s.run("papi Steve %lanvevel_price_DIAMOND%").contains("[papi] $120"));
            assertEquals(654, shards(s));
        }
    }

    private static String tab(TestServer s, String line) {
        // Returns the first "[tab] " line of output, or an empty string when there is none.
        Matcher m = Pattern.compile("(?m)^\\[tab] (.*)$").matcher(s.run("tab Steve " + line));
        return m.find() ? m.group(1) : "";
    }

    @Test
    void tabCompletionOffersEachCompletersWords() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Steve");
            // A non-operator gets only the player subcommands.
            assertEquals("top, tip, bal", tab(s, "/lanvevel "));
            assertEquals("shop, status, balance, help", tab(s, "/amethyst "));
            assertEquals("status", tab(s, "/rift "));
            assertEquals("create, collect", tab(s, "/orders "));
            assertEquals("DIAMOND_BLOCK, DIAMOND", tab(s, "/orders create DIA"));
            assertEquals("64, 320, 640, 1728", tab(s, "/orders create DIAMOND "));
            s.run("op Steve");
            // An operator also gets the admin subcommands, in this order.
            assertEquals("admin, top, tip, give, shards, eco, rush, rift, webhooktest, reload, bal", tab(s, "/lanvevel "));
            assertEquals("give, take, set", tab(s, "/lanvevel eco "));
            assertEquals("PERSONAL_BOOSTER", tab(s, "/lanvevel give Steve PER"));
            assertEquals("Steve", tab(s, "/lanvevel give S"));
            assertEquals("settime, setuses", tab(s, "/amethyst se"));
            assertEquals("DRILL", tab(s, "/amethyst give Steve D"));
            assertEquals("status, here, random, stop", tab(s, "/rift "));
        }
    }
}
