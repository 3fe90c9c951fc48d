/*
 * Exercises bounties end to end: placing them with validation, tax, escrow and a webhook post,
 * then PvP kills that pay the bounty, award shards and lock the victim's drops to the killer. A
 * scripted test server runs commands, and the assertions check its captured output and stored
 * balances. A local HTTP server receives the webhook posts.
 */
package dev.lanvevel;

import static dev.lanvevel.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 21-22: bounties, PvP kills with loot-guard. */
class BountyTest {

    @TempDir
    Path dir;

    /** The id printed before the material, e.g. "[items] 1a2b3c4d DIAMOND x5 …" or "[console] crystal 1a2b3c4d". */
    private static String id(String out, String before, String after) {
        // Requires exactly eight word characters between the quoted markers; if none match, the
        // test fails and the whole output is shown.
        Matcher m = Pattern.compile(Pattern.quote(before) + "(\\w{8})" + Pattern.quote(after)).matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void bountyIsEscrowedLessTaxAndPosted() throws Exception {
        List<String> posts = new CopyOnWriteArrayList<>();
        // Records each posted body and answers 204 with no response body.
        HttpServer hook = TestServer.listen("/hook", ex -> {
            posts.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        String url = "http://127.0.0.1:" + hook.getAddress().getPort() + "/hook";
        try (TestServer s = TestServer.start(dir, "discord-webhook:\n  enabled: true\n  url: \"" + url + "\"")) {
            // Order matters: the self-bounty is refused, 999 is below the $1K minimum, the first
            // 1000 is placed, and the last 1000 fails because Steve's money is gone.
            String out = s.run("join Steve", "join Alex", "Steve: /bounty add Steve 1000", "Steve: /bounty add Alex 999",
                    "Steve: /bounty add Alex 1000", "Steve: /bounty add Alex 1000", "Steve: /bounty", "inv Steve");
            // The $1000 placed, less tax, leaves $920 on Alex.
            has(out, "You cannot place a bounty on yourself!", "Minimum bounty amount is $1K!",
                    "BLOOD BOUNTY! Steve placed $920 on Alex (Total: $920)!", "Insufficient funds! You need $1K.",
                    "(54 slots)", "PLAYER_HEAD x1 Alex | Total Bounty: $920");
            assertEquals(0.0, s.money("Steve"));
            // Polls up to 100 × 50 ms for the post to arrive.
            for (int i = 0; i < 100 && posts.isEmpty(); i++) Thread.sleep(50);
            assertEquals(1, posts.size(), posts::toString);
            has(posts.get(0), "Blood Bounty Placed", "**Steve** placed **$920** on **Alex**");
        } finally {
            hook.stop(0);
        }
    }

    @Test
    void pvpKillPaysBountyAndLocksLoot() throws Exception {
        // Everyone starts with 5000, and the loot lock lasts 1 second.
        try (TestServer s = TestServer.start(dir, "general:\n  starting-fallback-money: 5000.0", "pvp-lootguard:\n  loot-lock-seconds: 1")) {
            String out = s.run("join Steve 127.0.0.2", "join Alex 127.0.0.3", "join Bob 127.0.0.2", "Bob: /bounty add Alex 2000",
                    "give Alex DIAMOND 5", "hit Steve Alex", "kill Alex", "items");
            has(out, "BOUNTY CLAIMED! Steve eliminated Alex and claimed $1.84K!", "[Steve actionbar] + ✦10 (PvP Elimination)",
                    "Alex's drops are locked exclusively to you for 1s!");
            // 5000 + 1840 (Bob's 2000 less tax) = 6840, and shards go from 25 + 10 = 35.
            assertEquals(6840.0, s.money("Steve"));
            assertEquals(35, s.shards("Steve"));

            String gem = id(out, "[items] ", " DIAMOND x5");
            String skull = id(out, "[items] ", " PLAYER_HEAD x1");
            out = s.run("pickup Bob " + gem, "pickup hopper " + gem, "pickup Steve " + skull, "inv Steve own");
            has(out, "[Bob actionbar] 🔒 PvP Loot locked to Steve", "[Steve] picked up PLAYER_HEAD x1",
                    "TROPHY: Alex | LanveVel PvP Combat Trophy |  | Eliminated by: Steve | Weapon / Cause: Unarmed | Bounty Claimed: $1.84K");
            // Counts the "pickup cancelled" lines for Bob's and the hopper's attempts on the
            // locked diamonds; the -1 limit keeps trailing empty parts, so the count is exact.
            assertEquals(2, out.split("pickup cancelled", -1).length - 1, out);
            // After the 1-second lock has passed, Bob can pick up the diamonds.
            has(s.run("wait 1.1", "pickup Bob " + gem), "[Bob] picked up DIAMOND x5");

            // Inside the pair cooldown the same killer gets shards but no bounty; a killer on the victim's IP gets none either.
            out = s.run("Bob: /bounty add Alex 2000", "hit Steve Alex", "kill Alex", "join Carl 127.0.0.3", "hit Carl Alex", "kill Alex");
            has(out, "Pair claim cooldown is still active for this target.", "Bounties cannot be claimed from an identical IP address!");
            assertEquals(6840.0, s.money("Steve"));
            // The second kill adds 10 shards (45) but no money, and Carl's kill from Alex's IP
            // leaves his 5000 untouched.
            assertEquals(45, s.shards("Steve"));
            assertEquals(5000.0, s.money("Carl"));

            // An end crystal Steve set off kills Bob: the kill is Steve's.
            out = s.run("crystal 0 64 2");
            out = s.run("hit Steve crystal:" + id(out, "crystal ", ""), "kill Bob");
            has(out, "exploded", "Bob's drops are locked exclusively to you for 1s!");
            assertEquals(55, s.shards("Steve"));
        }
    }
}
