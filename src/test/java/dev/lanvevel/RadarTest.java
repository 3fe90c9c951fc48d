/*
 * Boots a fresh test server per test, feeds it console lines and checks the printed text and shard
 * balances for the radar guide shop, resonator scans against jammers and decoys, and jammer fuel
 * and retrieval. Each run call returns only what was printed during that call, so every has(...)
 * checks the latest batch alone. The try-with-resources block stops the server even when an
 * assertion fails.
 */
package dev.lanvevel;

import static dev.lanvevel.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 18-20: radar guide, seismic scan, jammers and decoys. */
class RadarTest {

    /**
     * JUnit gives each test its own empty folder, so every server starts without an earlier config
     * or saved data.
     */
    @TempDir
    Path dir;

    /** Fuel shown by the jammer GUI: the full hours, or a second less when a millisecond went by. */
    private static void fuel(String out, String full, String lessASecond) {
        // Either form passes, and on failure the whole output is shown so the real fuel text can
        // be seen.
        assertTrue(out.contains("Status: CLOAKING ACTIVE (" + full + ")") || out.contains("Status: CLOAKING ACTIVE (" + lessASecond + ")"), out);
    }

    @Test
    void guideSellsRadarItemsForShards() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            // A newly joined player cannot afford the item in slot 11, so the first click only
            // prints the ✦35 price.
            String out = s.run("join Steve", "Steve: /radar", "click Steve 11");
            has(out, "[Steve] opened", "(27 slots)", "Not enough Shards! You need ✦35.");
            out = s.run("/lanvevel shards set Steve 310", "click Steve 11", "click Steve 13", "click Steve 15", "inv Steve own");
            has(out, "Purchased an Echo Seismic Resonator!", "Purchased a Decoy Echo Beacon!", "Purchased a Sculk Signal Jammer Core!",
                    "ECHO_SHARD x1", "SOUL_LANTERN x1", "SCULK_SHRIEKER x1");
            // Exactly ✦310 was set, and nothing is left after the three purchases, so their prices
            // sum to ✦310, with ✦35 of it for slot 11.
            assertEquals(0, s.shards("Steve"));
        }
    }

    @Test
    void scanFindsStashesAndIsFooledByJammersAndDecoys() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            // The spawner is the stash being scanned for. The first use spends a pulse, leaving
            // the 4 that the inventory listing shows. The second use comes right after, so it hits
            // the cooldown and only prints the recalibrating action bar.
            String out = s.run("join Steve", "join Alex", "setblock 40 20 8 SPAWNER", "/lanvevel give Steve RESONATOR",
                    "use Steve right", "inv Steve own", "use Steve right");
            has(out, "WARM SIGNAL (ACTIVE BASE) » Bearing: East (+X) | Range: Near (~16-48m)", "Remaining Pulses: 4x Charges",
                    "[Steve actionbar] Resonator recalibrating (");

            // An admin skips the cooldown; Alex's jammer cloaks the spawner's chunk and alerts Alex.
            out = s.run("op Steve", "/lanvevel give Alex JAMMER", "place Alex 40 21 8", "use Steve right", "wait 0.1");
            has(out, "SIGNAL JAMMER DEPLOYED!", "COLD — No uncloaked stash anomalies detected nearby.", "SIGNAL JAMMER ALERT!");
            assertFalse(out.contains("WARM SIGNAL"), out);

            out = s.run("/lanvevel give Alex DECOY_BEACON", "place Alex -60 20 8", "use Steve right", "wait 0.1");
            // The decoy at x -60 gives a false strongest reading to the west, while the real
            // spawner stays cloaked.
            has(out, "DECOY ECHO BEACON ARMED!", "CRITICAL ANOMALY (MEGA STASH!) » Bearing: West (-X) | Range: Medium (~50m+)");
        }
    }

    @Test
    void jammerFuelAndRetrieval() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            String out = s.run("join Alex", "/lanvevel shards set Alex 100", "/lanvevel give Alex JAMMER", "place Alex 5 60 5",
                    "use Alex right 5 60 5", "inv Alex");
            has(out, "SIGNAL JAMMER DEPLOYED!", "SILENT RAID ALERTS: ON");
            // A freshly deployed jammer shows two hours of fuel.
            fuel(out, "2h", "1h 59m 59s");

            // Slots 11 and 15 refuel, and slot 22 turns raid alerts off. Together the two refuels
            // cost ✦60 and raise the fuel from 2h to 32h (1d 8h).
            out = s.run("click Alex 11", "click Alex 15", "click Alex 22", "inv Alex");
            has(out, "Refueled Signal Jammer (+✦10)!", "Refueled Signal Jammer (+✦50)!", "SILENT RAID ALERTS: OFF");
            fuel(out, "1d 8h", "1d 7h 59m 59s");
            // 100 − 10 − 50 = 40.
            assertEquals(40, s.shards("Alex"));

            // Lowering jammer-max-hours under the fuel left fills the tank: refuel refused, nothing charged.
            Path cfg = dir.resolve("plugins/LanveVel/config.yml");
            // The replace only works while the generated config holds exactly "jammer-max-hours:
            // 168". Otherwise the file is unchanged and the refusal check below fails.
            Files.writeString(cfg, Files.readString(cfg).replace("jammer-max-hours: 168", "jammer-max-hours: 1"));
            has(s.run("/lanvevel reload", "click Alex 11"), "fuel tank is already at maximum capacity!");
            assertEquals(40, s.shards("Alex"));

            // Breaking the jammer while its GUI is open leaves a stale menu, so the later click
            // must report that the jammer is gone. The listing must then show both returned
            // blocks.
            out = s.run("break Alex 5 60 5", "click Alex 11", "/lanvevel give Alex DECOY_BEACON", "place Alex 7 60 5",
                    "break Alex 7 60 5", "items");
            has(out, "Sculk Signal Jammer retrieved.", "This Signal Jammer no longer exists.", "DECOY ECHO BEACON ARMED!",
                    "Decoy Echo Beacon retrieved.", "SCULK_SHRIEKER x1", "SOUL_LANTERN x1");
        }
    }
}
