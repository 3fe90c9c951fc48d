// Stand-in for Paper's org.bukkit.Material (stubs/).
package org.bukkit;

/**
 * The blocks and items the plug-in, its config and the console use, with Minecraft's own max stack
 * size, max durability and hardness. Constructors: (hardness[, stack]) a placeable block that is also
 * an item; (false, hardness) a block with no item form; () / (stack) / (stack, durability) an item.
 */
public enum Material {
    // Air and fluids
    AIR(false, 0f), CAVE_AIR(false, 0f), VOID_AIR(false, 0f),
    WATER(false, 100f), LAVA(false, 100f), BUBBLE_COLUMN(false, 0f),
    KELP(0f), KELP_PLANT(false, 0f), SEAGRASS(0f), TALL_SEAGRASS(false, 0f),

    // Stone, ores and mineral blocks
    STONE(1.5f), COBBLESTONE(2f), MOSSY_COBBLESTONE(2f), SMOOTH_STONE(2f), STONE_BRICKS(1.5f),
    GRANITE(1.5f), DIORITE(1.5f), ANDESITE(1.5f), TUFF(1.5f), CALCITE(0.75f), DRIPSTONE_BLOCK(1.5f),
    DEEPSLATE(3f), COBBLED_DEEPSLATE(3.5f), REINFORCED_DEEPSLATE(55f), BEDROCK(-1f), OBSIDIAN(50f),
    CRYING_OBSIDIAN(50f), NETHERRACK(0.4f), BASALT(1.25f), BLACKSTONE(1.5f), END_STONE(3f),
    SANDSTONE(0.8f), RED_SANDSTONE(0.8f), TERRACOTTA(1.25f), PRISMARINE(1.5f), BRICKS(2f),
    COAL_ORE(3f), DEEPSLATE_COAL_ORE(4.5f), IRON_ORE(3f), DEEPSLATE_IRON_ORE(4.5f),
    COPPER_ORE(3f), DEEPSLATE_COPPER_ORE(4.5f), GOLD_ORE(3f), DEEPSLATE_GOLD_ORE(4.5f),
    REDSTONE_ORE(3f), DEEPSLATE_REDSTONE_ORE(4.5f), LAPIS_ORE(3f), DEEPSLATE_LAPIS_ORE(4.5f),
    DIAMOND_ORE(3f), DEEPSLATE_DIAMOND_ORE(4.5f), EMERALD_ORE(3f), DEEPSLATE_EMERALD_ORE(4.5f),
    NETHER_GOLD_ORE(3f), NETHER_QUARTZ_ORE(3f), ANCIENT_DEBRIS(30f),
    COAL_BLOCK(5f), IRON_BLOCK(5f), COPPER_BLOCK(3f), GOLD_BLOCK(3f), REDSTONE_BLOCK(5f), LAPIS_BLOCK(3f),
    DIAMOND_BLOCK(5f), EMERALD_BLOCK(5f), NETHERITE_BLOCK(50f), QUARTZ_BLOCK(0.8f),
    RAW_IRON_BLOCK(5f), RAW_COPPER_BLOCK(5f), RAW_GOLD_BLOCK(5f),
    AMETHYST_BLOCK(1.5f), BUDDING_AMETHYST(1.5f), AMETHYST_CLUSTER(1.5f), LARGE_AMETHYST_BUD(1.5f),
    MEDIUM_AMETHYST_BUD(1.5f), SMALL_AMETHYST_BUD(1.5f), TINTED_GLASS(0.3f),

    // Dirt, sand and the like
    DIRT(0.5f), GRASS_BLOCK(0.6f), COARSE_DIRT(0.5f), PODZOL(0.5f), ROOTED_DIRT(0.5f), MYCELIUM(0.6f),
    MUD(0.5f), FARMLAND(0.6f), DIRT_PATH(0.65f), SAND(0.5f), RED_SAND(0.5f), GRAVEL(0.6f), CLAY(0.6f),
    SOUL_SAND(0.5f), SOUL_SOIL(0.5f), SNOW(0.1f), SNOW_BLOCK(0.2f), POWDER_SNOW(false, 0.25f),

    // Wood
    OAK_LOG(2f), SPRUCE_LOG(2f), BIRCH_LOG(2f), JUNGLE_LOG(2f), ACACIA_LOG(2f), DARK_OAK_LOG(2f),
    MANGROVE_LOG(2f), CHERRY_LOG(2f), PALE_OAK_LOG(2f), CRIMSON_STEM(2f), WARPED_STEM(2f),
    STRIPPED_OAK_LOG(2f), STRIPPED_SPRUCE_LOG(2f), STRIPPED_BIRCH_LOG(2f), STRIPPED_JUNGLE_LOG(2f),
    STRIPPED_ACACIA_LOG(2f), STRIPPED_DARK_OAK_LOG(2f), STRIPPED_MANGROVE_LOG(2f), STRIPPED_CHERRY_LOG(2f),
    STRIPPED_PALE_OAK_LOG(2f), STRIPPED_CRIMSON_STEM(2f), STRIPPED_WARPED_STEM(2f),
    OAK_WOOD(2f), SPRUCE_WOOD(2f), BIRCH_WOOD(2f), JUNGLE_WOOD(2f), ACACIA_WOOD(2f), DARK_OAK_WOOD(2f),
    MANGROVE_WOOD(2f), CHERRY_WOOD(2f), PALE_OAK_WOOD(2f), CRIMSON_HYPHAE(2f), WARPED_HYPHAE(2f),
    STRIPPED_OAK_WOOD(2f), STRIPPED_SPRUCE_WOOD(2f), STRIPPED_BIRCH_WOOD(2f), STRIPPED_JUNGLE_WOOD(2f),
    STRIPPED_ACACIA_WOOD(2f), STRIPPED_DARK_OAK_WOOD(2f), STRIPPED_MANGROVE_WOOD(2f), STRIPPED_CHERRY_WOOD(2f),
    STRIPPED_PALE_OAK_WOOD(2f), STRIPPED_CRIMSON_HYPHAE(2f), STRIPPED_WARPED_HYPHAE(2f),
    OAK_PLANKS(2f), SPRUCE_PLANKS(2f), BIRCH_PLANKS(2f), OAK_LEAVES(0.2f), BIRCH_LEAVES(0.2f), SPRUCE_LEAVES(0.2f),

    // Crops and plants
    WHEAT(), WHEAT_SEEDS(), CARROT(), POTATO(), BAKED_POTATO(), BEETROOT(), BEETROOT_SEEDS(), MELON_SLICE(),
    MELON(1f), PUMPKIN(1f), HAY_BLOCK(0.5f), SUGAR_CANE(0f), CACTUS(0.4f), BAMBOO(1f), NETHER_WART(0f),
    COCOA_BEANS(), SWEET_BERRIES(), GLOW_BERRIES(), APPLE(), BREAD(), KELP_BLOCK(0.5f), DRIED_KELP(),

    // Mob drops
    ROTTEN_FLESH(), BONE(), BONE_MEAL(), STRING(), SPIDER_EYE(), GUNPOWDER(), ENDER_PEARL(16), SLIME_BALL(),
    BLAZE_ROD(), BLAZE_POWDER(), GHAST_TEAR(), MAGMA_CREAM(), LEATHER(), FEATHER(), RABBIT_HIDE(),
    PHANTOM_MEMBRANE(), PRISMARINE_SHARD(), PRISMARINE_CRYSTALS(), SHULKER_SHELL(), INK_SAC(), GLOW_INK_SAC(),
    NETHER_STAR(), DRAGON_BREATH(), TOTEM_OF_UNDYING(1), BEEF(), PORKCHOP(), CHICKEN(), MUTTON(), COD(), SALMON(),
    COOKED_BEEF(), COOKED_PORKCHOP(), COOKED_CHICKEN(), EGG(16), WHITE_WOOL(0.8f),

    // Ingots, gems and the like
    COAL(), CHARCOAL(), RAW_IRON(), RAW_COPPER(), RAW_GOLD(), IRON_INGOT(), COPPER_INGOT(), GOLD_INGOT(),
    IRON_NUGGET(), GOLD_NUGGET(), NETHERITE_SCRAP(), NETHERITE_INGOT(), DIAMOND(), EMERALD(), LAPIS_LAZULI(),
    REDSTONE(), QUARTZ(), AMETHYST_SHARD(), ECHO_SHARD(), GLOWSTONE_DUST(), FLINT(), CLAY_BALL(),

    // Containers and tile blocks
    CHEST(2.5f), TRAPPED_CHEST(2.5f), BARREL(2.5f), ENDER_CHEST(22.5f), HOPPER(3f), FURNACE(3.5f),
    SPAWNER(5f), TRIAL_SPAWNER(50f), VAULT(50f), RESPAWN_ANCHOR(50f), BEACON(3f), BELL(5f), BOOKSHELF(1.5f),
    SCULK_SHRIEKER(3f), SCULK_SENSOR(1.5f), SCULK_CATALYST(3f), SOUL_LANTERN(3.5f), LANTERN(3.5f),
    BARRIER(-1f), PLAYER_HEAD(1f), SKELETON_SKULL(1f), OAK_SIGN(1f, 16),
    SHULKER_BOX(2f, 1), WHITE_SHULKER_BOX(2f, 1), ORANGE_SHULKER_BOX(2f, 1), MAGENTA_SHULKER_BOX(2f, 1),
    LIGHT_BLUE_SHULKER_BOX(2f, 1), YELLOW_SHULKER_BOX(2f, 1), LIME_SHULKER_BOX(2f, 1), PINK_SHULKER_BOX(2f, 1),
    GRAY_SHULKER_BOX(2f, 1), LIGHT_GRAY_SHULKER_BOX(2f, 1), CYAN_SHULKER_BOX(2f, 1), PURPLE_SHULKER_BOX(2f, 1),
    BLUE_SHULKER_BOX(2f, 1), BROWN_SHULKER_BOX(2f, 1), GREEN_SHULKER_BOX(2f, 1), RED_SHULKER_BOX(2f, 1),
    BLACK_SHULKER_BOX(2f, 1),
    GLASS(0.3f), GLASS_PANE(0.3f), BLACK_STAINED_GLASS_PANE(0.3f), CYAN_STAINED_GLASS_PANE(0.3f),
    GRAY_STAINED_GLASS_PANE(0.3f), PURPLE_STAINED_GLASS_PANE(0.3f), RED_STAINED_GLASS_PANE(0.3f),
    LIME_STAINED_GLASS_PANE(0.3f),

    // Tools, weapons and armour
    WOODEN_PICKAXE(1, 59), WOODEN_AXE(1, 59), WOODEN_SHOVEL(1, 59), WOODEN_SWORD(1, 59), WOODEN_HOE(1, 59),
    STONE_PICKAXE(1, 131), STONE_AXE(1, 131), STONE_SHOVEL(1, 131), STONE_SWORD(1, 131), STONE_HOE(1, 131),
    IRON_PICKAXE(1, 250), IRON_AXE(1, 250), IRON_SHOVEL(1, 250), IRON_SWORD(1, 250), IRON_HOE(1, 250),
    GOLDEN_PICKAXE(1, 32), GOLDEN_AXE(1, 32), GOLDEN_SHOVEL(1, 32), GOLDEN_SWORD(1, 32), GOLDEN_HOE(1, 32),
    DIAMOND_PICKAXE(1, 1561), DIAMOND_AXE(1, 1561), DIAMOND_SHOVEL(1, 1561), DIAMOND_SWORD(1, 1561), DIAMOND_HOE(1, 1561),
    NETHERITE_PICKAXE(1, 2031), NETHERITE_AXE(1, 2031), NETHERITE_SHOVEL(1, 2031), NETHERITE_SWORD(1, 2031),
    NETHERITE_HOE(1, 2031),
    IRON_HELMET(1, 165), IRON_CHESTPLATE(1, 240), IRON_LEGGINGS(1, 225), IRON_BOOTS(1, 195),
    DIAMOND_HELMET(1, 363), DIAMOND_CHESTPLATE(1, 528), DIAMOND_LEGGINGS(1, 495), DIAMOND_BOOTS(1, 429),
    NETHERITE_HELMET(1, 407), NETHERITE_CHESTPLATE(1, 592), NETHERITE_LEGGINGS(1, 555), NETHERITE_BOOTS(1, 481),
    BOW(1, 384), CROSSBOW(1, 465), TRIDENT(1, 250), MACE(1, 500), SHIELD(1, 336), ELYTRA(1, 432),
    FISHING_ROD(1, 64), SHEARS(1, 238), FLINT_AND_STEEL(1, 64), ARROW(),

    // Other items
    BUCKET(16), WATER_BUCKET(1), LAVA_BUCKET(1), END_CRYSTAL(), GOLDEN_APPLE(), ENCHANTED_GOLDEN_APPLE(),
    GOLDEN_CARROT(), EXPERIENCE_BOTTLE(), CHEST_MINECART(1), GOAT_HORN(1), GRAY_DYE(), PURPLE_DYE(), BOOK(),
    ENCHANTED_BOOK(1), WRITABLE_BOOK(1), KNOWLEDGE_BOOK(1), PAPER(), NAME_TAG(), SPYGLASS(1), COMPASS(), CLOCK();

    /**
     * Only the constants listed here exist, so valueOf throws IllegalArgumentException and Tag
     * finds nothing for any other Bukkit material name.
     */
    private final boolean block;
    private final boolean item;
    private final int maxStackSize;
    private final short maxDurability;
    /**
     * Items get 0 here from getHardness, whereas Bukkit's getHardness throws
     * IllegalArgumentException for a material that is not a block.
     */
    private final float hardness;

    Material(float hardness) { this(true, true, 64, 0, hardness); }
    Material(float hardness, int stack) { this(true, true, stack, 0, hardness); }
    Material(boolean item, float hardness) { this(true, item, 64, 0, hardness); }
    Material() { this(false, true, 64, 0, 0f); }
    Material(int stack) { this(false, true, stack, 0, 0f); }
    Material(int stack, int durability) { this(false, true, stack, durability, 0f); }

    Material(boolean block, boolean item, int stack, int durability, float hardness) {
        this.block = block;
        this.item = item;
        this.maxStackSize = stack;
        this.maxDurability = (short) durability;
        this.hardness = hardness;
    }

    public boolean isBlock() { return block; }
    public boolean isItem() { return item; }
    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }
    public int getMaxStackSize() { return maxStackSize; }
    public short getMaxDurability() { return maxDurability; }
    /** How hard the block is to break; negative for unbreakable blocks, 0 for items. */
    public float getHardness() { return hardness; }
}
