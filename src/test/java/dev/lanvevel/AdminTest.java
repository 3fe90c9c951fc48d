package dev.lanvevel;

import static dev.lanvevel.LifecycleTest.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6 (leaderboards), 7 (admin panel), 8 (admin economy), 9 (admin give), 10 (flash rush), 26 (Vault). */
class AdminTest {

    @TempDir
    Path dir;

    private static final String PANEL = "[Steve] opened ⚙ ʟᴀɴᴠᴇᴠᴇʟ ᴀᴅᴍɪɴ ᴘᴀɴᴇʟ (45 slots)";

    @Test
    void leaderboardTabsRankHeads() throws Exception {
        String steve = uuid("Steve").toString(), alex = uuid("Alex").toString(), notch = uuid("Notch").toString();
        Path data = dir.resolve("plugins/LanveVel/lanvevel-data.yml");
        Files.createDirectories(data.getParent());
        Files.writeString(data, String.join("\n", "names:", "  " + steve + ": Steve", "  " + alex + ": Alex", "  " + notch + ": Notch",
                "shards:", "  " + steve + ": 300", "  " + alex + ": 500", "  " + notch + ": 100",
                "stats:", "  market-earned:", "    " + steve + ": 900.0", "    " + alex + ": 100.0",
                "  bounties-claimed:", "    " + notch + ": 5000.0",
                "  best-stash:", "    " + steve + ": 2000000.0", "    " + alex + ": 3000000.0", "    " + notch + ": 1000000.0", ""));
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Steve");
            String shards = s.run("Steve: /lanvevel top", "inv Steve");
            assertTrue(shards.contains("[Steve] opened 🏆 ʟᴇᴀᴅᴇʀʙᴏᴀʀᴅꜱ: ꜱʜᴀʀᴅꜱ (45 slots)"));
            assertTrue(shards.contains("[inv] 13 PLAYER_HEAD x1 👑 #1 Alex | Category: ✦ Top Shards | Record: ✦500"));
            assertTrue(shards.contains("[inv] 21 PLAYER_HEAD x1 🥈 #2 Steve | Category: ✦ Top Shards | Record: ✦300"));
            assertTrue(shards.contains("[inv] 23 PLAYER_HEAD x1 🥉 #3 Notch"));

            String market = s.run("click Steve 3", "inv Steve");
            assertTrue(market.contains("ʟᴇᴀᴅᴇʀʙᴏᴀʀᴅꜱ: ᴍᴀʀᴋᴇᴛ (45 slots)"));
            assertTrue(market.contains("[inv] 13 PLAYER_HEAD x1 👑 #1 Steve | Category: 💰 Top Market Sellers | Record: $900"));
            assertTrue(market.contains("[inv] 21 PLAYER_HEAD x1 🥈 #2 Alex"));
            assertFalse(market.contains("[inv] 23 PLAYER_HEAD"));

            String bounty = s.run("click Steve 5", "inv Steve");
            assertTrue(bounty.contains("[inv] 13 PLAYER_HEAD x1 👑 #1 Notch | Category: 💀 Top Bounty Hunters | Record: $5K"));
            assertFalse(bounty.contains("[inv] 21 PLAYER_HEAD"));

            String stash = s.run("click Steve 6", "inv Steve");
            assertTrue(stash.contains("[inv] 13 PLAYER_HEAD x1 👑 #1 Alex | Category: 💎 Top Appraised Stashes | Record: $3M"));
            assertTrue(stash.contains("[inv] 21 PLAYER_HEAD x1 🥈 #2 Steve"));
            assertTrue(stash.contains("[inv] 23 PLAYER_HEAD x1 🥉 #3 Notch"));
            assertTrue(s.run("click Steve 2").contains("ʟᴇᴀᴅᴇʀʙᴏᴀʀᴅꜱ: ꜱʜᴀʀᴅꜱ (45 slots)"));
        }
    }

    @Test
    void adminPanelButtonsAndModuleToggles() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Steve");
            assertTrue(s.run("Steve: /lanvevel admin").contains("You lack permission (lanvevel.admin)!"));
            s.run("op Steve");
            for (String cmd : new String[] {"lanvevel admin", "amethyst admin", "market admin", "orders admin", "radar admin"}) {
                assertTrue(s.run("Steve: /" + cmd).contains(PANEL), cmd);
            }
            s.run("click Steve 28");
            String kit = s.run("inv Steve own");
            for (String m : new String[] {"NETHERITE_AXE", "NETHERITE_PICKAXE", "NETHERITE_SHOVEL", "DIAMOND_AXE", "BUCKET",
                    "ECHO_SHARD", "SOUL_LANTERN", "SCULK_SHRIEKER", "AMETHYST_CLUSTER", "NETHER_STAR"}) {
                assertTrue(kit.contains(" " + m + " x1 "), m);
            }
            assertTrue(s.run("Steve: /lanvevel admin", "click Steve 30").contains("[Steve] ʟᴀɴᴠᴇᴠᴇʟ » ⚡ FLASH MARKET RUSH!"));
            assertTrue(s.run("Steve: /lanvevel admin", "click Steve 31").contains("AMETHYST RIFT FALLEN! A locked supply cache landed at 0, 64, 0 (world)"));
            assertEquals(Material.RESPAWN_ANCHOR, s.server.getWorlds().get(0).getBlockAt(0, 64, 0).getType());
            assertTrue(s.run("Steve: /lanvevel admin", "click Steve 32").contains("Discord webhook is not configured"));
            String reload = s.run("Steve: /lanvevel admin", "click Steve 34");
            assertTrue(reload.indexOf(PANEL, reload.indexOf("reloaded successfully!")) > 0, reload);

            for (int slot : new int[] {10, 11, 12, 14, 15, 16}) s.run("click Steve " + slot);
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(s.data("config.yml"));
            for (String m : new String[] {"amethyst-arsenal", "market-pulse", "buy-orders", "stash-radar", "pvp-lootguard", "amethyst-rift"}) {
                assertFalse(cfg.getBoolean("modules." + m), m);
            }
            assertTrue(s.run("inv Steve").contains("[inv] 11 EMERALD x1 ✗ Live Market Pulse & Appraiser | State: DISABLED"));
            assertTrue(s.run("Steve: /market").contains("The Market Pulse module is currently disabled."));
            s.run("Steve: /lanvevel admin", "click Steve 11");
            assertTrue(YamlConfiguration.loadConfiguration(s.data("config.yml")).getBoolean("modules.market-pulse"));
            assertTrue(s.run("Steve: /market").contains("[Steve] opened"));
        }
    }

    @Test
    void adminEconomyChangesBalancesAndAudits() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Steve", "join Alex");
            assertTrue(s.run("Alex: /lanvevel shards give Alex 10").contains("You lack permission"));
            assertTrue(s.run("/lanvevel shards give Steve 10").contains("Updated Steve's Shards balance to: ✦35"));
            assertTrue(s.run("/lanvevel shards take Steve 5").contains("✦30"));
            assertTrue(s.run("/lanvevel shards set Steve 100").contains("✦100"));
            assertTrue(s.run("/lanvevel shards give Steve ten").contains("Amount must be a whole number!"));
            assertTrue(s.run("/lanvevel eco give Steve 500").contains("Updated Steve's balance to: $1.5K"));
            assertTrue(s.run("/lanvevel eco take Steve 200").contains("$1.3K"));
            assertTrue(s.run("/lanvevel eco set Steve 25000").contains("$25K"));
            assertTrue(s.run("/lanvevel eco give Notch 50").contains("Updated Notch's balance to: $1.05K"));
            assertTrue(s.run("Steve: /amethyst balance").contains("Your Shards: ✦100 | Balance: $25K"));
            String log = TestServer.awaitFile(s.data("logs/economy-audit.log"), "-> Notch");
            assertTrue(log.contains("[ADMIN_SHARDS] CONSOLE give 10 Shards -> Steve"), log);
            assertTrue(log.contains("[ADMIN_ECO] CONSOLE set $25000.0 -> Steve"));
        }
    }

    @Test
    void vaultCarriesMoney() throws Exception {
        try (TestServer s = TestServer.start(dir, "--vault")) {
            assertTrue(s.since(0).contains("Hooked into Vault Economy provider: StandinEconomy"));
            Economy vault = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
            s.run("join Steve", "join Alex");
            assertTrue(s.run("/lanvevel eco give Steve 500").contains("Updated Steve's balance to: $500"));
            assertTrue(s.run("/lanvevel eco take Steve 200").contains("$300"));
            assertTrue(s.run("/lanvevel eco set Steve 1000").contains("$1K"));
            assertTrue(s.run("/lanvevel eco set Steve 400").contains("$400"));
            assertEquals(400.0, vault.getBalance(Bukkit.getOfflinePlayer("Steve")));
            assertTrue(s.run("Steve: /bounty add Alex 1000").contains("Insufficient funds! You need $1K."));
            s.run("/lanvevel eco set Steve 2500", "Steve: /bounty add Alex 1000");
            assertEquals(1500.0, vault.getBalance(Bukkit.getOfflinePlayer("Steve")));
            assertTrue(s.run("Steve: /amethyst balance").contains("Balance: $1.5K"));
        }
    }

    @Test
    void adminGiveDropsWhenInventoryIsFull() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Steve");
            String out = s.run("/lanvevel give Steve DRILL");
            assertTrue(out.contains("Granted DRILL to Steve!") && out.contains("[Steve] ʟᴀɴᴠᴇᴠᴇʟ » You received a special artifact: DRILL!"));
            assertTrue(s.run("inv Steve own").contains("[inv] 0 NETHERITE_PICKAXE x1 ✦ ᴀᴍᴇᴛʜʏꜱᴛ 3x3 ᴅʀɪʟʟ"));
            assertTrue(s.run("/lanvevel give Steve FOO").contains("Unknown LanveVel item: FOO"));
            assertTrue(s.run("/lanvevel give Bob DRILL").contains("Target player must be online!"));
            s.run("give Steve STONE 2240");
            assertTrue(s.run("items").contains("[items] (none)"));
            s.run("/lanvevel give Steve RESONATOR");
            assertTrue(s.run("items").contains(" ECHO_SHARD x1 at world"));
            assertTrue(TestServer.awaitFile(s.data("logs/economy-audit.log"), "RESONATOR").contains("[ADMIN_GIVE] CONSOLE gave DRILL to Steve"));
        }
    }

    @Test
    void flashRushPicksTwoCommoditiesAtTheMultiplier() throws Exception {
        try (TestServer s = TestServer.start(dir, "--papi", "market-pulse:", "  flash-rush-multiplier: 3.0")) {
            s.run("join Steve");
            String out = s.run("/lanvevel rush");
            Matcher m = Pattern.compile("\\[Steve] ʟᴀɴᴠᴇᴠᴇʟ » ⚡ FLASH MARKET RUSH! Sell prices for (.+) & (.+) surged to 3\\.0x!").matcher(out);
            assertTrue(m.find(), out);
            assertTrue(out.contains("[console] ʟᴀɴᴠᴇᴠᴇʟ » Flash Market Rush manually triggered!"));
            assertTrue(s.run("papi Steve %lanvevel_rush_items%").contains(m.group(1) + " & " + m.group(2)));
            for (String name : new String[] {m.group(1), m.group(2)}) {
                String mat = name.toUpperCase(Locale.ROOT).replace(' ', '_');
                assertTrue(s.run("papi Steve %lanvevel_trend_" + mat + "%").contains("[papi] +200.0%"));
            }
        }
    }
}
