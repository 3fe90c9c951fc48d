package dev.lanvevel;

import static dev.lanvevel.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import dev.lanvevel.modules.amethyst.AmethystManager;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 13: the Amethyst tools at work, and their seal, wear, expiry and shattering. */
class AmethystToolsTest {

    @TempDir
    Path dir;

    private static int count(String out, String part) {
        return out.split(Pattern.quote(part), -1).length - 1;
    }

    /** setblock lines for a 3x3 square: fixed coordinate at index fixed (0 x, 1 y, 2 z), the others from a and b. */
    private static List<String> square(int fixed, int a, int b, int at, String mat) {
        List<String> lines = new ArrayList<>();
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                int[] p = fixed == 1 ? new int[] {a + i, at, b + j} : new int[] {a + i, b + j, at};
                lines.add("setblock " + p[0] + " " + p[1] + " " + p[2] + " " + mat);
            }
        }
        return lines;
    }

    /** The tool states the Amethyst manager holds in memory. */
    private static Map<?, ?> liveToolStates(TestServer s) throws ReflectiveOperationException {
        Field manager = LanveVelPlugin.class.getDeclaredField("amethystManager");
        manager.setAccessible(true);
        Field states = AmethystManager.class.getDeclaredField("runtimeStates");
        states.setAccessible(true);
        return (Map<?, ?>) states.get(manager.get(s.plugin()));
    }

    private static Material type(TestServer s, int x, int y, int z) {
        return s.server.getWorlds().get(0).getBlockAt(x, y, z).getType();
    }

    @Test
    void toolsSellBreakChopAndDrain() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Steve", "setblock 5 64 5 CHEST DIAMOND:2,COAL:10,DIRT:3", "/amethyst give Steve SELL_AXE");
            String out = s.run("use Steve right 5 64 5");
            has(out, "[Steve actionbar] ✦ SELL AXE » +$161 (12 items)", "Amethyst Seal broken!");
            assertFalse(out.contains("opened"), out);
            assertEquals(1161.0, s.plugin().data().getFallbackMoney(s.server.knownPlayer("Steve").getUniqueId()), 1e-6);
            has(s.run("wait 0.3", "use Steve right 5 64 5"), "No sellable market commodities found inside this container.");
            has(s.run("Steve: /amethyst status"), "Durability: 499 / 500 uses");
            out = s.run("hold Steve 8", "use Steve right 5 64 5", "inv Steve");
            has(out, "opened Chest (27 slots)", "[inv] 2 DIRT x3");
            assertFalse(out.contains("DIAMOND") || out.contains("COAL"), out);

            s.run(square(2, 0, 65, 10, "STONE").toArray(String[]::new));
            s.run("setblock 0 65 11 STONE", "/amethyst give Steve DRILL", "hold Steve 1");
            out = s.run("break Steve 0 65 10");
            assertEquals(9, count(out, "[Steve] broke STONE"), out);
            assertEquals(Material.STONE, type(s, 0, 65, 11));
            has(s.run("Steve: /amethyst status"), "Durability: 1499 / 1500 uses");

            s.run(square(1, 11, 11, 60, "DIRT").toArray(String[]::new));
            s.run("setblock 12 60 12 STONE", "/amethyst give Steve EXCAVATOR", "hold Steve 2", "use Steve left 11 60 11 up");
            out = s.run("break Steve 11 60 11");
            assertEquals(8, count(out, "[Steve] broke DIRT"), out);
            assertEquals(Material.STONE, type(s, 12, 60, 12));

            s.run("setblock 20 63 20 OAK_LOG", "setblock 20 64 20 OAK_LOG", "setblock 20 65 20 OAK_LOG", "setblock 21 66 20 OAK_LOG",
                    "setblock 23 66 20 OAK_LOG", "/amethyst give Steve TREE_CHOPPER", "hold Steve 3");
            out = s.run("break Steve 20 64 20");
            assertEquals(3, count(out, "[Steve] broke OAK_LOG"), out);
            has(out, "broke OAK_LOG at 21 66 20");
            assertEquals(Material.OAK_LOG, type(s, 20, 63, 20));
            assertEquals(Material.OAK_LOG, type(s, 23, 66, 20));

            // Steve stands at 0 64 0 looking south: the ray meets the water at 0 65 2, the centre of the sweep.
            s.run("setblock 0 65 2 WATER", "setblock 1 65 2 LAVA", "setblock -1 64 1 WATER", "setblock 0 66 3 WATER",
                    "setblock 0 65 4 WATER", "/amethyst give Steve SPONGE_BUCKET", "hold Steve 4");
            has(s.run("use Steve right"), "[Steve actionbar] 💧 VAPORIZED 4 FLUID BLOCKS!");
            assertEquals(Material.AIR, type(s, 1, 65, 2));
            assertEquals(Material.WATER, type(s, 0, 65, 4));
            has(s.run("use Steve right"), "Drain Bucket cooldown: 4s");
        }
    }

    @Test
    void sealWearExpiryAndShatter() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Steve", "op Steve", "/amethyst give Steve DRILL", "/amethyst give Steve SPONGE_BUCKET");
            has(s.run("wait 1"), "[Steve actionbar] ✦ AMETHYST 3x3 DRILL  •  🔒 UNSEALED (1d 00:00:00 | 1500 uses) — Use to activate!");
            has(s.run("wear Steve", "prepare Steve anvil", "prepare Steve grindstone", "prepare Steve craft"),
                    "[console] wear cancelled", "[console] anvil no result", "[console] grindstone no result", "[console] craft cancelled");
            has(s.run("Steve: /amethyst status"), "UNSEALED (DORMANT)", "Durability: 1500 / 1500 uses");
            has(s.run("hold Steve 1", "setblock 0 64 3 WATER", "bucket Steve fill 0 64 3"), "[console] bucket fill cancelled");

            String out = s.run("hold Steve 0", "setblock 0 64 5 STONE", "break Steve 0 64 5");
            has(out, "Amethyst Seal broken! Self-Destruct timer started: 1d 00:00:00 (1500 max uses)", "⛏ 1499/1500");
            has(s.run("Steve: /amethyst status"), "Expires In: 1d 00:00:00", "Durability: 1499 / 1500 uses");

            s.run("Steve: /amethyst setuses 1");
            has(s.run("wait 1"), "[Steve actionbar] ⚠ AMETHYST SELF-DESTRUCTS IN ", "(1 uses left)!");
            out = s.run("setblock 0 64 5 STONE", "break Steve 0 64 5", "inv Steve own");
            has(out, "TOOL SHATTERED! Your ✦ AMETHYST 3x3 DRILL ran out of durability", "[console] break cancelled",
                    "[inv] 0 AMETHYST_SHARD x2");
            assertEquals(Material.STONE, type(s, 0, 64, 5));

            // An expired tool stored in a chest shatters when the chest is opened.
            s.run("hold Steve 1", "Steve: /amethyst settime 1", "hold Steve 2", "setblock 3 64 3 CHEST", "use Steve right 3 64 3",
                    "click Steve 1 shift bottom", "close Steve", "wait 2");
            out = s.run("use Steve right 3 64 3", "inv Steve");
            has(out, "SELF-DESTRUCTED! Your ✦ AMETHYST DRAIN BUCKET expired", "[inv] 0 AMETHYST_SHARD x2");
            assertFalse(out.contains("BUCKET x1"), out);

            // Neither the shattered tools nor the shop's previews stay in memory.
            s.run("close Steve", "Steve: /amethyst shop", "close Steve");
            assertEquals(0, liveToolStates(s).size());
        }
    }
}
