// Stand-in server (stubs/): block states — a plain snapshot, tile states, containers, shulker boxes, spawners.
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.TileState;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

public class StandinBlockState implements BlockState {
    private final Material type;
    private final World world;
    private final int x, y, z;

    /** A state at a block; world null for a state inside an item. */
    public StandinBlockState(Material type, World world, int x, int y, int z) {
        this.type = type;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A fresh tile state for a tile block of that material, or null when it is no tile block. */
    public static StandinBlockState tile(Material type, World world, int x, int y, int z) {
        if (type.name().endsWith("SHULKER_BOX")) return new Shulker(type, world, x, y, z);
        return switch (type) {
            case CHEST, TRAPPED_CHEST, BARREL -> new Box(type, world, x, y, z);
            case SPAWNER -> new Spawner(type, world, x, y, z);
            // Of the signs only OAK_SIGN gets a tile state; other signs and unlisted tile blocks
            // get none, while in Bukkit every sign's state is a TileState.
            case HOPPER, FURNACE, ENDER_CHEST, TRIAL_SPAWNER, VAULT, BEACON, BELL, SCULK_SHRIEKER, SCULK_SENSOR, SCULK_CATALYST,
                 PLAYER_HEAD, SKELETON_SKULL, OAK_SIGN -> new Tile(type, world, x, y, z);
            default -> null;
        };
    }

    @Override public Material getType() { return type; }
    @Override public Location getLocation() { return world == null ? null : new Location(world, x, y, z); }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }

    public World getWorld() { return world; }

    public static class Tile extends StandinBlockState implements TileState {
        private final StandinPdc pdc = new StandinPdc();

        Tile(Material type, World world, int x, int y, int z) { super(type, world, x, y, z); }

        @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    }

    /** A chest, barrel or shulker box: its inventory is the block's live one. */
    public static class Box extends Tile implements Container {
        private final StandinInventory inventory;

        Box(Material type, World world, int x, int y, int z) {
            super(type, world, x, y, z);
            inventory = new StandinInventory(this, 27, Component.text(title(type)));
        }

        @Override public Inventory getInventory() { return inventory; }

        private static String title(Material type) {
            if (type.name().endsWith("SHULKER_BOX")) return "Shulker Box";
            String n = type.name().replace('_', ' ').toLowerCase();
            StringBuilder title = new StringBuilder();
            for (String word : n.split(" ")) title.append(title.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            return title.toString();
        }
    }

    public static class Shulker extends Box implements ShulkerBox {
        Shulker(Material type, World world, int x, int y, int z) { super(type, world, x, y, z); }

        /** An empty shulker box state inside an item. */
        public Shulker(Material type) { this(type, null, 0, 0, 0); }

        /** A detached copy with copies of the stacks. */
        public Shulker copy() {
            Shulker copy = new Shulker(getType());
            for (int i = 0; i < 27; i++) {
                ItemStack stack = getInventory().getItem(i);
                copy.getInventory().setItem(i, stack);
            }
            return copy;
        }
    }

    public static class Spawner extends Tile implements CreatureSpawner {
        Spawner(Material type, World world, int x, int y, int z) { super(type, world, x, y, z); }
    }
}
