/*
 * Exercises the Amethyst rift with its lock countdown cut to 10 s in config.yml: admin-only
 * placement, replacement of an active rift, the sealed phase, breaching by the first player only,
 * and the status, random and stop commands. Block types in the first world are read directly to
 * check where the respawn anchor stands.
 */
package dev.lanvevel;

import static dev.lanvevel.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 24: the Amethyst rift (its despawn takes at least 5 minutes of real time and is left out). */
class RiftTest {

    @TempDir
    Path dir;

    /**
     * /rift here run by Steve at 5 64 5 puts the rift anchor at this spot, so its type shows
     * whether the rift stands.
     */
    private static Material anchor(TestServer s) {
        return s.server.getWorlds().get(0).getBlockAt(5, 64, 5).getType();
    }

    @Test
    void riftUnlocksAndPaysTheFirstClaimOnly() throws Exception {
        try (TestServer s = TestServer.start(dir, "amethyst-rift:\n  lock-countdown-seconds: 10")) {
            // Alex is refused for lacking lanvevel.admin. Steve places a rift at 9 64 9 and then
            // another at 5 64 5, and the second replaces the first.
            String out = s.run("join Steve", "join Alex", "op Steve", "tp Steve 9 64 9", "/rift", "Alex: /rift here",
                    "Steve: /rift here", "tp Steve 5 64 5", "Steve: /rift here", "/rift status");
            has(out, "No Amethyst Rift is active right now.", "You lack permission (lanvevel.admin)!", "AMETHYST RIFT FALLEN!",
                    "[Alex bossbar] ☄ AMETHYST RIFT @ 5, 64, 5 • Unlocks in 00:10 (100%)", "Active Amethyst Rift: 5, 64, 5 (world)");
            assertEquals(Material.RESPAWN_ANCHOR, anchor(s));
            assertEquals(Material.AIR, s.server.getWorlds().get(0).getBlockAt(9, 64, 9).getType()); // the replaced rift's anchor

            // While sealed, using the anchor only shows the countdown, and breaking it is
            // cancelled, so the anchor must remain.
            out = s.run("use Alex right 5 64 5", "break Alex 5 64 5");
            has(out, "[Alex actionbar] 🔒 RIFT SEALED — Unlocks in", "Right-click the Amethyst Rift once unlocked to breach it!",
                    "break cancelled");
            assertEquals(Material.RESPAWN_ANCHOR, anchor(s));

            // Waiting 11 s passes the 10 s countdown. Alex uses the anchor first and breaches it,
            // and Steve's later use must pay nothing.
            out = s.run("wait 11", "use Alex right 5 64 5", "use Steve right 5 64 5", "inv Alex own");
            has(out, "AMETHYST RIFT UNLOCKED!", "RIFT BREACHED! Alex captured the Amethyst Rift", "[Alex bossbar] hidden:",
                    "AMETHYST_CLUSTER x1", "ENCHANTED_GOLDEN_APPLE x2");
            // The breach gives exactly one of these five tools, in a single-digit inventory slot.
            assertTrue(out.matches("(?s).*\\[inv] \\d (NETHERITE_AXE|NETHERITE_PICKAXE|NETHERITE_SHOVEL|DIAMOND_AXE|BUCKET) x1.*"), out);
            assertFalse(out.contains("RIFT BREACHED! Steve"), out);
            // Steve's 25 is untouched by any breach, while Alex's 175 includes the breach reward.
            assertEquals(175, s.shards("Alex"));
            assertEquals(25, s.shards("Steve"));
            assertEquals(Material.AIR, anchor(s));

            out = s.run("Steve: /rift random", "/rift status", "/rift stop", "Steve: /lanvevel rift", "/lanvevel rift stop", "/rift");
            has(out, "Dispatched a random Amethyst Rift supply drop!", "Active Amethyst Rift: ", "Active Amethyst Rift cleared.",
                    "[Steve bossbar] ☄ AMETHYST RIFT @ 5, 64, 5", "No Amethyst Rift is active right now.");
            // After the stop commands, no anchor is left at the spot the boss bar named.
            assertEquals(Material.AIR, anchor(s));
        }
    }
}
