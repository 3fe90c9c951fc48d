/*
 * Covers the integrations: PlaceholderAPI placeholders, Discord webhook embeds for a test button
 * and for game events, the economy audit log and its money threshold, and the update check against
 * a release endpoint. Each test starts a scripted server from config lines. The HTTP tests run a
 * local server that captures requests and is stopped in finally. Version comparison is tested
 * directly on the static method.
 */
package dev.lanvevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import dev.lanvevel.core.UpdateChecker;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 27 (PlaceholderAPI), 28 (Discord webhook), 29 (audit log), 30 (update notice). */
class HooksTest {

    @TempDir
    Path dir;

    @Test
    void placeholdersAnswer() throws Exception {
        try (TestServer s = TestServer.start(dir, "--papi")) {
            s.run("join Steve", "join Alex", "/lanvevel shards set Steve 300", "Alex: /bounty add Steve 1000");
            String out = s.run("papi Steve %lanvevel_shards% %lanvevel_money% %lanvevel_price_DIAMOND% %lanvevel_trend_DIAMOND%"
                    + " %lanvevel_top_shards_1_name% %lanvevel_top_shards_1_value% %lanvevel_top_market_1_name% %lanvevel_top_market_1_value%"
                    + " %lanvevel_bounty% %lanvevel_active_booster% %lanvevel_rush_items% %lanvevel_price_NOPE% %lanvevel_trend_STONE%");
            // Steve has 300 shards and the default 1000 money, diamond is unchanged at $60, he
            // leads the shard board while the market board is empty ("---", 0), and he carries a
            // 920 bounty (Alex's 1000 less tax) with no booster and no rush; the unknown material
            // and STONE both give N/A.
            assertTrue(out.contains("[papi] 300 1000.00 $60 +0.0% Steve ✦300 --- 0 920.00 1.00x None N/A N/A"), out);
            // Alex spent his whole 1000 on the bounty and has no bounty on himself.
            assertTrue(s.run("papi Alex %lanvevel_bounty% %lanvevel_money%").contains("[papi] 0.00 0.00"));
        }
    }

    @Test
    void webhookPostsEmbedsForTestAndEvents() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        HttpServer http = TestServer.listen("/hook", ex -> {
            posts.add(ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/hook";
        // The 10-second lock countdown pairs with the "wait 10" before the rift capture below.
        try (TestServer s = TestServer.start(dir, "discord-webhook:", "  enabled: true", "  url: " + url,
                "amethyst-rift:", "  lock-countdown-seconds: 10")) {
            s.run("join Steve", "join Alex 127.0.0.2", "op Steve");
            assertTrue(s.run("Steve: /lanvevel admin", "inv Steve").contains("Discord Webhook: Active"));
            // Slot 32 of the admin panel sends the test embed.
            s.run("click Steve 32");
            assertEquals("POST {\"embeds\":[{\"title\":\"🔔 LanveVel Webhook Test\",\"description\":\"Test embed sent by **Steve**."
                    + " The webhook is working!\",\"color\":3718648}]}", posts.poll(5, TimeUnit.SECONDS));
            String out = "";
            // Waits up to 50 × 0.1 s for the delivery confirmation, collecting all output along
            // the way.
            for (int i = 0; i < 50 && !out.contains("webhook test embed delivered!"); i++) out += s.run("wait 0.1");
            assertTrue(out.contains("[Steve] ʟᴀɴᴠᴇᴠᴇʟ » Discord webhook test embed delivered!"));

            // Each row lists the commands to run, then, as its last element, the text the
            // resulting embed must contain.
            String[][] events = {
                    {"/lanvevel rush", "⚡ Flash Market Rush!"},
                    {"Steve: /bounty add Alex 1000", "placed **$920** on **Alex** (Total: $920)!"},
                    {"hit Steve Alex", "kill Alex Steve", "**Steve** eliminated **Alex**"},
                    {"Steve: /rift here", "A locked supply cache landed at **0, 64, 0 (world)**"},
                    {"setblock 1 60 1 CHEST DIAMOND:64", "Steve: /appraise", "click Steve 31", "💎 Verified Stash"},
                    {"wait 10", "use Steve right 0 64 0", "**Steve** captured the Amethyst Rift and won **+✦150**!"}};
            for (String[] e : events) {
                // Runs every element except the last, which is the expected text.
                s.run(Arrays.copyOf(e, e.length - 1));
                String post = posts.poll(5, TimeUnit.SECONDS);
                assertTrue(post != null && post.startsWith("POST {\"embeds\":[{\"title\":") && post.contains(e[e.length - 1]), e[0] + ": " + post);
            }
        } finally {
            http.stop(0);
        }
    }

    @Test
    void auditLogLeavesOutMoneyUnderTheThreshold() throws Exception {
        try (TestServer s = TestServer.start(dir, "audit-log:", "  min-money-threshold: 5000")) {
            // The diamond order escrows 10 × 100 = 1000, under the 5000 threshold, so it is not
            // logged; the emerald order escrows 10000, which is logged.
            s.run("join Steve", "/lanvevel eco set Steve 100000",
                    "Steve: /orders create DIAMOND 10 100", "Steve: /orders create EMERALD 100 100");
            // Waits until the log contains the emerald entry before reading it.
            String log = TestServer.awaitFile(s.data("logs/economy-audit.log"), "EMERALD");
            // The first entry must be the admin set, with a timestamp prefix.
            assertTrue(log.matches("(?s)\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] \\[ADMIN_ECO] CONSOLE set \\$100000\\.0 -> Steve\n.*"), log);
            assertTrue(log.contains("] [BUY_ORDER_CREATE] Steve | $10000.00 | Ordered 100x EMERALD @ $100.0\n"));
            assertFalse(log.contains("DIAMOND"));
        }
    }

    @Test
    void updateNoticeForNewerVersionOnly() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // Held in an array so the handler sees the later change; the first value is JSON-quoted
        // and the second is bare.
        String[] latest = {"\"1.3.0\""};
        HttpServer http = TestServer.listen("/api/lanvevel/latestrelease", ex -> {
            byte[] body = latest[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
            hits.incrementAndGet();
        });
        String[] config = {"update-checker:", "  hangar-project: lanvevel", "  url: http://127.0.0.1:" + http.getAddress().getPort() + "/api/"};
        try {
            try (TestServer s = TestServer.start(dir, config)) {
                // Polls up to 5 s for the console notice.
                for (int i = 0; i < 100 && !s.since(0).contains("Update available!"); i++) Thread.sleep(50);
                assertTrue(s.since(0).contains("Update available! LanveVel v1.3.0 is out on Hangar & SpigotMC (currently running v1.2.0)."));
                // Only the operator is told about the update after joining.
                String out = s.run("op Steve", "join Steve", "join Alex", "wait 2.1");
                assertTrue(out.contains("[Steve] ʟᴀɴᴠᴇᴠᴇʟ » A new update (v1.3.0) is available"), out);
                assertFalse(out.contains("[Alex] ʟᴀɴᴠᴇᴠᴇʟ » A new update"));
            }
            latest[0] = "1.1.0";
            // A fresh data directory, and 1.1.0 is older than the running v1.2.0.
            try (TestServer s = TestServer.start(dir.resolve("older"), config)) {
                for (int i = 0; i < 100 && hits.get() < 2; i++) Thread.sleep(50);
                String out = s.run("op Steve", "join Steve", "wait 2.1");
                // Two hits show that the second server also checked.
                assertEquals(2, hits.get());
                assertFalse(s.since(0).contains("Update available"));
                assertFalse(out.contains("A new update"));
            }
        } finally {
            http.stop(0);
        }
    }

    @Test
    void versionComparison() {
        assertTrue(UpdateChecker.isNewerVersion("1.2.0", "1.3.0"));
        assertTrue(UpdateChecker.isNewerVersion("1.2.0", "1.2.1"));
        // Segments compare as numbers, so 10 is greater than 2.
        assertTrue(UpdateChecker.isNewerVersion("1.2.0", "1.10.0"));
        assertFalse(UpdateChecker.isNewerVersion("1.2.0", "1.1.9"));
        assertFalse(UpdateChecker.isNewerVersion("1.2.0", "1.2.0"));
        // A leading v in either case is ignored, so v1.2.0 counts as equal to 1.2.0.
        assertFalse(UpdateChecker.isNewerVersion("1.2.0", "v1.2.0"));
        assertTrue(UpdateChecker.isNewerVersion("V1.2.0", "v1.2.1"));
        // A pre-release suffix on the same numbers does not count as newer.
        assertFalse(UpdateChecker.isNewerVersion("1.2.0", "1.2.0-BETA.3"));
        assertTrue(UpdateChecker.isNewerVersion("1.2.0-BETA", "1.3.0-BETA"));
    }
}
