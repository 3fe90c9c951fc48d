// Stand-in for Paper's org.bukkit.Tag (stubs/).
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

public interface Tag<T> {
    /**
     * Members are fixed once from this stub's Material constants by name and hardness tests;
     * Bukkit's tags come from server data and also expose a key and value set.
     */
    Tag<Material> LOGS = MaterialTag.matching(m -> m.name().endsWith("_LOG") || m.name().endsWith("_WOOD")
            || m.name().endsWith("_STEM") || m.name().endsWith("_HYPHAE"));

    Tag<Material> MINEABLE_SHOVEL = MaterialTag.matching(m -> Set.of("DIRT", "GRASS_BLOCK", "COARSE_DIRT", "PODZOL",
            "ROOTED_DIRT", "MYCELIUM", "MUD", "FARMLAND", "DIRT_PATH", "SAND", "RED_SAND", "GRAVEL", "CLAY", "SOUL_SAND",
            "SOUL_SOIL", "SNOW", "SNOW_BLOCK", "POWDER_SNOW").contains(m.name()));

    /** Stone, ores, mineral blocks, amethyst, shulker boxes and the metal or stone tile blocks. */
    Tag<Material> MINEABLE_PICKAXE = MaterialTag.matching(m -> m.isBlock() && m.getHardness() > 0
            && !MINEABLE_SHOVEL.isTagged(m) && m != Material.HAY_BLOCK && m != Material.KELP_BLOCK
            && m != Material.REINFORCED_DEEPSLATE
            && (m.name().matches(".*(STONE|ORE|DEEPSLATE|AMETHYST|SHULKER_BOX|BRICKS|_BLOCK).*")
                || Set.of("GRANITE", "DIORITE", "ANDESITE", "TUFF", "CALCITE", "OBSIDIAN", "CRYING_OBSIDIAN",
                    "NETHERRACK", "BASALT", "BLACKSTONE", "TERRACOTTA", "PRISMARINE", "ANCIENT_DEBRIS", "SPAWNER",
                    "TRIAL_SPAWNER", "VAULT", "RESPAWN_ANCHOR", "ENDER_CHEST", "HOPPER", "FURNACE", "BELL", "LANTERN",
                    "SOUL_LANTERN").contains(m.name())));

    boolean isTagged(T item);

    /** A tag of the materials that pass a test. */
    final class MaterialTag implements Tag<Material> {
        private final Set<Material> values = EnumSet.noneOf(Material.class);

        private MaterialTag() {}

        static MaterialTag matching(Predicate<Material> test) {
            MaterialTag tag = new MaterialTag();
            for (Material m : Material.values()) if (test.test(m)) tag.values.add(m);
            return tag;
        }

        @Override public boolean isTagged(Material item) { return values.contains(item); }
    }
}
