/*
 * Catalogues five special tool variants, each pairing a base vanilla item type with a
 * MiniMessage-formatted display title and a one-line ability summary; the enum only stores these
 * three values and hands them back through getters.
 */
package dev.lanvevel.modules.amethyst;

import org.bukkit.Material;

public enum AmethystToolType {
    SELL_AXE(Material.NETHERITE_AXE, "<#a855f7><bold>✦ AMETHYST SELL AXE</bold></#a855f7>", "Right-click any Chest or Barrel to instant-sell contents (+Bonus Multiplier)!"),
    DRILL(Material.NETHERITE_PICKAXE, "<#a855f7><bold>✦ AMETHYST 3x3 DRILL</bold></#a855f7>", "Mines a 3x3 plane aligned to the block face hit (Sneak = 1x1 precision)."),
    EXCAVATOR(Material.NETHERITE_SHOVEL, "<#a855f7><bold>✦ AMETHYST 3x3 EXCAVATOR</bold></#a855f7>", "Excavates a 3x3 area of dirt, sand, or gravel instantly (Sneak = 1x1)."),
    TREE_CHOPPER(Material.DIAMOND_AXE, "<#a855f7><bold>✦ AMETHYST TREE CHOPPER</bold></#a855f7>", "Fells entire connected tree trunks in a single swing!"),
    SPONGE_BUCKET(Material.BUCKET, "<#a855f7><bold>✦ AMETHYST DRAIN BUCKET</bold></#a855f7>", "Right-click to vaporize 27 blocks (3x3x3) of Water or Lava at once!");

    /**
     * Base item type the tool is built on; each constant uses a different material.
     */
    private final Material material;
    /**
     * Styled with MiniMessage colour and bold tags, so it must be parsed rather than shown as raw
     * text.
     */
    private final String displayName;
    private final String summary;

    AmethystToolType(Material material, String displayName, String summary) {
        this.material = material;
        this.displayName = displayName;
        this.summary = summary;
    }

    public Material getMaterial() { return material; }
    public String getDisplayName() { return displayName; }
    public String getSummary() { return summary; }
}
