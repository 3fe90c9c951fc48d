/*
 * Tests the market on a scripted server. It covers the paged ticker, which sells a whole commodity
 * at once and shifts prices, and the pure price-curve function. It also covers the quick-sell box,
 * which sells drops, including shulker contents, and returns the rest, and chunk appraisal with
 * its cost, cooldown and webhook flex. Prices are read back through placeholders and GUI lore.
 */
package dev.lanvevel;

import static dev.lanvevel.TestServer.has;
import static dev.lanvevel.modules.market.MarketPulseManager.calculateMultiplier;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 14 (market ticker), 15 (quick-sell box), 16 (appraisal and flex), and the price curve. */
class MarketTest {

    /**
     * Turns off small caps, so the menu titles in the output match the plain text expected below.
     */
    private static final String PLAIN_TITLES = "general:\n  use-small-caps: false";

    @TempDir
    Path dir;

    @Test
    void tickerSellsAllOfACommodityAndMovesPrices() throws Exception {
        // A volume sensitivity of 50 lets one 70-item sale shift prices.
        try (TestServer s = TestServer.start(dir, "--papi", PLAIN_TITLES, "market-pulse:\n  volume-sensitivity: 50")) {
            s.run("join Steve", "give Steve DIAMOND 70", "give Steve DIRT 1");
            has(s.run("Steve: /market"), "[Steve] opened 📈 MARKET PULSE (1/2) (54 slots)");
            // Slot 53 pages forward, and slot 45 pages back.
            has(s.run("click Steve 53"), "opened 📈 MARKET PULSE (2/2)");
            has(s.run("click Steve 45", "inv Steve"), "opened 📈 MARKET PULSE (1/2)",
                    "[inv] 13 DIAMOND x1 Diamond | Dynamic Commodity Index |  | Base Worth: $60 | Live Worth: $60 / unit");

            // Clicking the listing sells every diamond: 70 × 60 = 4200, and 1000 + 4200 = 5200;
            // the dirt is left alone.
            has(s.run("click Steve 13"), "Sold 70x Diamond for $4.2K!", "opened 📈 MARKET PULSE (1/2)");
            assertEquals(5200.0, s.money("Steve"), 1e-6);
            String own = s.run("inv Steve own");
            assertFalse(own.contains("DIAMOND"), own);
            has(own, "DIRT x1");
            // Selling with no diamonds left changes nothing.
            has(s.run("click Steve 13"), "You do not have any Diamond in your inventory!");
            assertEquals(5200.0, s.money("Steve"), 1e-6);

            // 70 sold of a 33-item catalog: Diamond oversupplied, every other commodity a little scarcer.
            has(s.run("papi Steve %lanvevel_price_DIAMOND% %lanvevel_trend_DIAMOND% %lanvevel_price_COAL% %lanvevel_trend_COAL%"),
                    "[papi] $38.85 -35.2% $2.03 +1.3%");
            has(s.run("inv Steve"), "Live Worth: $38.85 / unit | Stack (64x): $2.49K | Market Trend: ▼ -35.2% (Oversupplied)");
        }
    }

    @Test
    void priceCurveStaysWithinBoundsAndRushMultiplies() {
        // An input of zero gives a neutral 1.0.
        assertEquals(1.0, calculateMultiplier(0, 2500, 0.6, 1.65, false, 2.0), 1e-12);
        // A huge positive input settles at the 0.6 floor, and a huge negative one at the 1.65
        // ceiling.
        assertEquals(0.6, calculateMultiplier(1e9, 2500, 0.6, 1.65, false, 2.0), 1e-9);
        assertEquals(1.65, calculateMultiplier(-1e9, 2500, 0.6, 1.65, false, 2.0), 1e-9);
        // Between those limits the curve follows tanh of input over sensitivity: 1250 / 2500 = 0.5
        // scales the 0.4 drop below 1 or the 0.65 rise above it.
        assertEquals(1 - 0.4 * Math.tanh(0.5), calculateMultiplier(1250, 2500, 0.6, 1.65, false, 2.0), 1e-12);
        assertEquals(1 + 0.65 * Math.tanh(0.5), calculateMultiplier(-1250, 2500, 0.6, 1.65, false, 2.0), 1e-12);
        // Sensitivity 1 must give exactly the same value as 50 for this input.
        assertEquals(calculateMultiplier(100, 50, 0.6, 1.65, false, 2.0), calculateMultiplier(100, 1, 0.6, 1.65, false, 2.0));
        // The rush doubles the 1.65 ceiling to 3.3, while a rush factor of 0.5 leaves a neutral
        // price at 1.0.
        assertEquals(3.3, calculateMultiplier(-1e9, 2500, 0.6, 1.65, true, 2.0), 1e-9);
        assertEquals(1.0, calculateMultiplier(0, 2500, 0.6, 1.65, true, 0.5), 1e-12);
    }

    @Test
    void quickSellBoxSellsNestedShulkersAndReturnsTheRest() throws Exception {
        // Tool and booster materials priced in the catalog: only their custom data keeps them unsold.
        try (TestServer s = TestServer.start(dir, PLAIN_TITLES, "market-pulse:\n  base-worth:\n    COAL: 2.0\n    DIAMOND: 60.0"
                + "\n    NETHERITE_AXE: 100.0\n    AMETHYST_CLUSTER: 50.0")) {
            // The shulker holds 2 diamonds and 1 dirt.
            s.run("join Steve", "give Steve COAL 10", "give Steve DIRT 4", "give Steve SHULKER_BOX 1 DIAMOND:2,DIRT:1",
                    "/amethyst give Steve SELL_AXE", "/lanvevel give Steve PERSONAL_BOOSTER");
            has(s.run("Steve: /quicksell"), "[Steve] opened 📦 DROP ITEMS — CLOSE TO SELL (36 slots)");
            s.run("click Steve 0 shift bottom", "click Steve 1 shift bottom", "click Steve 2 shift bottom",
                    "click Steve 3 shift bottom", "click Steve 4 shift bottom");
            // 10 coal × 2 + 2 diamonds × 60 = 140 for 12 items.
            has(s.run("close Steve"), "SOLD! 12 items sold at live market rates for $140!", "[Steve actionbar] + $140 (12 items sold)");
            assertEquals(1140.0, s.money("Steve"), 1e-6);
            String own = s.run("inv Steve own");
            // The dirt, the shulker with its diamonds removed, the sell axe and the booster come
            // back, and the coal is gone.
            has(own, "[inv] 0 DIRT x4", "[inv] 1 SHULKER_BOX x1", "[inv] 2 NETHERITE_AXE x1", "[inv] 3 AMETHYST_CLUSTER x1");
            assertFalse(own.contains("COAL"), own);

            // The shulker's diamonds were taken; what is left in it does not sell.
            has(s.run("Steve: /market", "click Steve 47"), "opened 📦 DROP ITEMS — CLOSE TO SELL");
            // Dropping in the shulker that now holds only dirt sells nothing.
            String out = s.run("click Steve 1 shift bottom", "close Steve", "inv Steve own");
            has(out, "Unsellable items & Shulker Boxes were safely returned to your inventory.", "[inv] 1 SHULKER_BOX x1");
            assertFalse(out.contains("SOLD!"), out);
            assertEquals(1140.0, s.money("Steve"), 1e-6);
            // The sell subcommand opens the same box.
            has(s.run("Steve: /market sell"), "opened 📦 DROP ITEMS — CLOSE TO SELL");
        }
    }

    @Test
    void appraisalValuesTheChunkAndFlexPostsToTheWebhook() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        HttpServer http = TestServer.listen("/hook", ex -> {
            posts.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/hook";
        try (TestServer s = TestServer.start(dir, PLAIN_TITLES, "discord-webhook:\n  enabled: true\n  url: " + url)) {
            // The chest at 2,2, the barrel at 3,3 and the spawner lie in chunk 0,0, while the
            // chest at 20,20 lies in another chunk and is not counted.
            s.run("join Steve", "setblock 2 64 2 CHEST DIAMOND:10", "setblock 3 60 3 BARREL COAL:5", "setblock 4 64 4 SPAWNER",
                    "setblock 20 64 20 CHEST DIAMOND:64");
            // 10 × 60 + 5 × 2 = 610 across 15 items, plus 250K for the spawner.
            has(s.run("Steve: /appraise", "inv Steve"), "[Steve] opened 💎 STASH APPRAISAL REPORT (36 slots)",
                    "TOTAL STASH NET WORTH: $250.61K | Live valuation of this 16x16 chunk: |  | • Commodity Value: $610 (15 items)"
                            + " | • Spawner Estimate (1x): $250K | • Containers Scanned: 2 blocks",
                    "[inv] 10 DIAMOND x1 Diamond | Chunk Holdings Value: | $600", "[inv] 11 COAL x1 Coal | Chunk Holdings Value: | $10");
            // Appraising costs 250 of the 1000.
            assertEquals(750.0, s.money("Steve"), 1e-6);

            String flex = "[💎 VERIFIED STASH] Steve appraised a chunk worth $250.61K (2 containers, 1 spawners)!";
            // Slot 31 broadcasts the flex to players and to the console.
            has(s.run("click Steve 31"), "[Steve] ʟᴀɴᴠᴇᴠᴇʟ » " + flex, "[console] ʟᴀɴᴠᴇᴠᴇʟ » " + flex);
            String post = posts.poll(5, TimeUnit.SECONDS);
            assertEquals("{\"embeds\":[{\"title\":\"💎 Verified Stash\",\"description\":\"**Steve** appraised a chunk worth **$250.61K**"
                    + " (2 containers, 1 spawners)!\",\"color\":11032055}]}", post);

            // Slot 51 asks for another scan, but the cooldown refuses it and no fee is charged.
            has(s.run("Steve: /market", "click Steve 51"), "before scanning another chunk!");
            assertEquals(750.0, s.money("Steve"), 1e-6);
        } finally {
            http.stop(0);
        }
    }
}
