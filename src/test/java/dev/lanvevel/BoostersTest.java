/*
 * Drives a scripted test server through one booster session: Steve's personal booster and Alex's
 * global booster raise diamond sale prices, a player tips the global booster's owner for money and
 * shards, and the global booster then expires. Market-pulse bounds of 1.0 hold prices flat, so
 * each sale price reflects only the booster multipliers.
 */
package dev.lanvevel;

import static dev.lanvevel.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 23: personal and global boosters, their cap, expiry and tips. Market prices are held flat. */
class BoostersTest {

    @TempDir
    Path dir;

    /**
     * Gives the player one diamond, opens the market and clicks slot 13, where the diamond listing
     * sits, so the diamond is sold; returns the captured output.
     */
    private static String sellDiamond(TestServer s, String name) {
        return s.run("give " + name + " DIAMOND 1", name + ": /market", "click " + name + " 13");
    }

    @Test
    void boostersMultiplySalesUpToTheCapAndGlobalOnesTakeTips() throws Exception {
        // The 2-second global duration lets the later "wait 3" outlast it, and the 3.0 cap limits
        // what stacked boosters can reach.
        try (TestServer s = TestServer.start(dir, "market-pulse:\n  min-multiplier: 1.0\n  max-multiplier: 1.0",
                "boosters:\n  personal-multiplier: 2.0\n  global-multiplier: 2.5\n  global-duration-seconds: 2\n  max-combined-multiplier: 3.0")) {
            s.run("join Steve", "join Alex", "/lanvevel give Steve PERSONAL_BOOSTER", "/lanvevel give Alex GLOBAL_BOOSTER");
            has(s.run("use Steve right"), "PERSONAL BOOSTER ACTIVATED! All your Market sales earn 2.0x for 30m!");
            // Base worth 60 × 2.0 personal = $120.
            has(sellDiamond(s, "Steve"), "Sold 1x Diamond for $120!");

            has(s.run("use Alex right"), "[Steve] ʟᴀɴᴠᴇᴠᴇʟ » 🌟 GLOBAL MARKET BOOSTER! Alex activated a server-wide 2.5x Sell Multiplier for 2s!",
                    "[Steve bossbar] 🌟 2.5x GLOBAL SELL BOOSTER by Alex (100%)", "[Alex bossbar] 🌟 2.5x GLOBAL SELL BOOSTER by Alex");
            // A player who joins while the booster runs is shown its bossbar too.
            has(s.run("join Bob"), "[Bob bossbar] 🌟 2.5x GLOBAL SELL BOOSTER by Alex");
            // Steve's 2.0x together with the 2.5x global exceeds the 3.0 cap, so 60 × 3.0 = $180;
            // Alex has only the global booster, so 60 × 2.5 = $150.
            has(sellDiamond(s, "Steve"), "Sold 1x Diamond for $180!");
            has(sellDiamond(s, "Alex"), "Sold 1x Diamond for $150!");

            has(s.run("Alex: /lanvevel tip"), "You cannot tip your own Global Booster!");
            has(s.run("Steve: /lanvevel tip"), "You tipped Alex ($500) and received +✦2!", "[Alex] ʟᴀɴᴠᴇᴠᴇʟ » Steve tipped you +$500 for your Global Booster!");
            has(s.run("Steve: /lanvevel tip"), "You already tipped Alex during this Global Booster!");
            // Alex: 1000 starting money + 150 from the sale + 500 tip = 1650; Steve: 25 starting
            // shards + 2 from tipping = 27.
            assertEquals(1650.0, s.plugin().data().getFallbackMoney(s.server.knownPlayer("Alex").getUniqueId()), 1e-6);
            assertEquals(27, s.plugin().data().getShards(s.server.knownPlayer("Steve").getUniqueId()));

            has(s.run("wait 3"), "The Global Market Booster activated by Alex has ended!", "[Steve bossbar] hidden: ");
            // Once the booster has ended there is nobody to tip.
            has(s.run("Bob: /lanvevel tip"), "There is no active Global Market Booster right now!");
        }
    }
}
