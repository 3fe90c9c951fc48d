package dev.lanvevel;

import static dev.lanvevel.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 25: background tasks. The per-second task (tool sweep, booster tick; the rift tick is in RiftTest) runs in
 * real time; the minute tasks count server ticks, so a minute of ticks is run at once. The 2-minute data save runs
 * on the async scheduler by wall clock and is left out.
 */
class TasksTest {

    @TempDir
    Path dir;

    @Test
    void tasksSweepToolsEndBoostersPayShardsAndDecayVolumes() throws Exception {
        try (TestServer s = TestServer.start(dir, "general:\n  passive-shards-interval-minutes: 1",
                "market-pulse:\n  recovery-interval-minutes: 1", "boosters:\n  global-duration-seconds: 1")) {
            String out = s.run("join Steve", "op Steve", "give Steve DIAMOND 64", "Steve: /quicksell", "click Steve 0 shift bottom",
                    "close Steve", "/lanvevel give Steve GLOBAL_BOOSTER", "use Steve right", "/lanvevel give Steve DRILL",
                    "Steve: /amethyst settime 1", "wait 2", "inv Steve own");
            has(out, "SOLD!", "GLOBAL MARKET BOOSTER!", "SELF-DESTRUCTED!", "has ended!", "AMETHYST_SHARD x2");
            double volume = s.plugin().data().getMarketNetVolumeMap().get("DIAMOND");
            assertTrue(volume > 1.0, "volume " + volume);

            int from = s.mark();
            for (int i = 0; i < 1200; i++) s.server.tick();
            has(s.since(from), "You earned +✦5 for active playtime!");
            UUID steve = s.server.knownPlayer("Steve").getUniqueId();
            assertEquals(30, s.plugin().data().getShards(steve));
            assertEquals(volume * 0.82, s.plugin().data().getMarketNetVolumeMap().get("DIAMOND"), 1e-9);
        }
    }
}
