package dev.lanvevel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 11 (/amethyst and /shardshop) and 12 (the Shard shop). */
class AmethystShopTest {

    @TempDir
    Path dir;

    private static final String SHOP = "[Steve] opened ✦ ᴀᴍᴇᴛʜʏꜱᴛ ꜱʜᴀʀᴅ ꜱʜᴏᴘ (36 slots)";

    @Test
    void amethystCommandAnswersPlayersAndAdmins() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Steve");
            String help = s.run("Steve: /amethyst");
            assertTrue(help.contains("[Steve]  • Your Shards: ✦25 (Alias: /shardshop)"));
            assertFalse(help.contains("Admin Shortcuts"));
            assertTrue(s.run("Steve: /amethyst balance").contains("Your Shards: ✦25 | Balance: $1K"));
            assertTrue(s.run("Steve: /amethyst status").contains("Hold an Amethyst Artifact in your main hand"));
            for (String cmd : new String[] {"give Steve DRILL", "settime 10", "setuses 3"}) {
                assertTrue(s.run("Steve: /amethyst " + cmd).contains("You lack permission (lanvevel.admin)!"), cmd);
            }
            assertTrue(s.run("Steve: /shardshop").contains(SHOP));
            assertTrue(s.run("/shardshop").contains("[console]  ✦ AMETHYST ARSENAL COMMANDS"));
            assertTrue(s.run("/amethyst balance").contains("Usage from console: /lanvevel shards"));

            s.run("op Steve");
            assertTrue(s.run("Steve: /amethyst help").contains("── Admin Shortcuts ──"));
            assertTrue(s.run("/amethyst give Steve HAMMER").contains("Unknown Amethyst tool!"));
            assertTrue(s.run("/amethyst give Steve drill 30").contains("Granted ✦ AMETHYST 3x3 DRILL (00:30) to Steve!"));
            String status = s.run("Steve: /amethyst status");
            assertTrue(status.contains("UNSEALED (DORMANT)") && status.contains("Full Lifespan: 00:30"), status);
            assertTrue(status.contains("Durability: 1500 / 1500 uses"));
            assertTrue(s.run("Steve: /amethyst settime 100").contains("Updated held tool countdown to 01:40!"));
            assertTrue(s.run("Steve: /amethyst setuses 3").contains("Updated held tool durability to 3 uses remaining!"));
            status = s.run("Steve: /amethyst status");
            assertTrue(status.contains("Expires In: 01:40") && status.contains("Durability: 3 / 1500 uses"), status);
        }
    }

    @Test
    void shopSellsEachItemForShards() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Steve", "/lanvevel shards set Steve 1360", "Steve: /amethyst shop");
            for (int slot : new int[] {11, 12, 13, 14, 15, 28, 30, 32, 34}) {
                assertTrue(s.run("click Steve " + slot).contains(SHOP), "slot " + slot);
            }
            String inv = s.run("inv Steve own");
            String[] bought = {"NETHERITE_AXE", "NETHERITE_PICKAXE", "NETHERITE_SHOVEL", "DIAMOND_AXE", "BUCKET",
                    "ECHO_SHARD", "AMETHYST_CLUSTER", "NETHER_STAR", "SCULK_SHRIEKER"};
            for (int i = 0; i < bought.length; i++) assertTrue(inv.contains("[inv] " + i + " " + bought[i] + " x1"), inv);
            assertTrue(s.run("Steve: /amethyst balance").contains("Your Shards: ✦0"));

            assertTrue(s.run("click Steve 11").contains("[Steve] ʟᴀɴᴠᴇᴠᴇʟ » Not enough Shards! You need ✦100."));
            assertTrue(s.run("click Steve 34").contains("[Steve] ʟᴀɴᴠᴇᴠᴇʟ » Not enough Shards! You need ✦200."));
            assertFalse(s.run("inv Steve own").contains("[inv] 9 "));
            assertTrue(s.run("Steve: /amethyst shop", "inv Steve").contains("✦ Cost: ✦100 |  | ✗ Not enough Shards!"));
        }
    }
}
