// Stand-in for Paper's Player (stubs/): an offline-mode player with an inventory, a view, and messages printed as [Name] lines.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.net.InetSocketAddress;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.RayTraceResult;

public final class StandinPlayer implements Player {
    private final StandinServer server;
    private final String name;
    private final UUID id;
    private final StandinPlayerInventory inventory;
    private final StandinPdc pdc = new StandinPdc();
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private Inventory crafting;
    private String ip = "127.0.0.1";
    private Location location;
    private boolean online, op, sneaking;
    private Player killer;
    private InventoryView view;

    StandinPlayer(StandinServer server, String name) {
        this.server = server;
        this.name = name;
        this.id = StandinOfflinePlayer.offlineUuid(name);
        this.inventory = new StandinPlayerInventory(this);
        this.location = server.getWorlds().get(0).getSpawnLocation().clone();
    }

    // --- stand-in controls (console and tests) ---
    public void setOnline(boolean online) { this.online = online; }
    public void setIp(String ip) { this.ip = ip; }
    public void setOp(boolean op) { this.op = op; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public void setLocation(Location location) { this.location = location.clone(); }
    public void setKiller(Player killer) { this.killer = killer; }

    /** The open view, or the player's own inventory under a crafting grid when none is open. */
    public InventoryView getOpenInventory() {
        if (view != null) return view;
        if (crafting == null) crafting = new StandinCraftingInventory(this);
        return new StandinInventoryView(crafting, inventory, this, Component.text("Crafting"));
    }

    /** Whether a view other than the player's own inventory is open. */
    public boolean hasOpenView() { return view != null; }

    // --- identity ---
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return EntityType.PLAYER; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    /**
     * The port is always 0 here, unlike Paper, which gives the client's real port.
     */
    @Override public InetSocketAddress getAddress() { return new InetSocketAddress(ip, 0); }
    /**
     * Any permission follows the op flag alone here, whereas Paper also weighs permission defaults
     * and attachments, so a non-op may hold permissions there.
     */
    @Override public boolean hasPermission(String permission) { return op; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    @Override public EntityScheduler getScheduler() { return server.entityScheduler(this); }

    // --- place and body ---
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    /**
     * The eye height is fixed at 1.62 here, even while sneaking, when Paper's eye height is lower.
     */
    @Override public Location getEyeLocation() { return location.clone().add(0, 1.62, 0); }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public Player getKiller() { return killer; }
    @Override public PlayerInventory getInventory() { return inventory; }
    /**
     * Sounds are dropped here; Paper sends them to the client.
     */
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) {}

    /** The world's ray trace from the eyes along the look direction. */
    @Override
    public RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode fluidCollisionMode) {
        Location eye = getEyeLocation();
        return eye.getWorld().rayTraceBlocks(eye, eye.getDirection(), maxDistance, fluidCollisionMode);
    }

    @Override
    public boolean breakBlock(Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        server.print("[" + name + "] broke " + block.getType() + " at " + block.getX() + " " + block.getY() + " " + block.getZ());
        // The block just turns to air, with no drops or tool wear, unlike Paper's breakBlock.
        block.setType(Material.AIR);
        return true;
    }

    // --- inventory views ---
    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        Component title = top instanceof StandinInventory si ? si.title() : null;
        InventoryView opening = new StandinInventoryView(top, inventory, this, title);
        InventoryOpenEvent event = new InventoryOpenEvent(opening);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        view = opening;
        String shown = title != null ? plain(title)
                : top.getHolder() instanceof BlockState state ? state.getType().name() : "Inventory";
        server.print("[" + name + "] opened " + shown + " (" + top.getSize() + " slots)");
        return opening;
    }

    @Override
    public void closeInventory() {
        InventoryView closing = view;
        if (closing == null) return;
        view = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
    }

    // --- messages ---
    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n", -1)) server.print("[" + name + "] " + line);
    }

    @Override public void sendMessage(Component message) { sendMessage(plain(message)); }

    @Override
    public void sendActionBar(Component message) {
        server.print("[" + name + " actionbar] " + plain(message));
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (bossBars.add(bar)) {
            server.print("[" + name + " bossbar] " + plain(bar.name()) + " (" + Math.round(bar.progress() * 100) + "%)");
        }
    }

    @Override
    public void hideBossBar(BossBar bar) {
        if (bossBars.remove(bar)) server.print("[" + name + " bossbar] hidden: " + plain(bar.name()));
    }

    /** Forgets the shown boss bars (the client drops them when it leaves). */
    void clearBossBars() { bossBars.clear(); }

    private static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    @Override public String toString() { return "StandinPlayer{" + name + "}"; }
}
