/*
 * Turns player actions into radar-module operations. Right-clicking a registered Sculk Shrieker
 * jammer opens its fuel GUI, and using the resonator item starts a seismic scan. Placing jammer or
 * decoy items registers them with RadarManager, and breaking a registered block unregisters it and
 * returns the custom item in place of vanilla drops. Clicks in the jammer fuel GUI buy fuel time
 * with shards or toggle raid alerts, while clicks in the guide GUI sell the three radar items. Any
 * change to a jammer node's fields is followed by dataStore.markDirty() so that it gets persisted.
 */
package dev.lanvevel.modules.radar;

import dev.lanvevel.LanveVelPlugin;
import dev.lanvevel.core.DataStore;
import dev.lanvevel.core.EconomyBridge;
import dev.lanvevel.core.PulseGuiHolder;
import dev.lanvevel.core.TextUtil;
import dev.lanvevel.modules.ModuleManager;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class RadarListener implements Listener {

    private final LanveVelPlugin plugin;
    private final RadarManager radar;
    private final EconomyBridge economy;
    private final DataStore dataStore;

    public RadarListener(LanveVelPlugin plugin, RadarManager radar, EconomyBridge economy, DataStore dataStore) {
        this.plugin = plugin;
        this.radar = radar;
        this.economy = economy;
        this.dataStore = dataStore;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        // Off-hand copies of the event are ignored, so each click is handled once.
        if (event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();

        // Handle interaction with registered Sculk Jammers
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null) {
            Block b = event.getClickedBlock();
            if (b.getType() == Material.SCULK_SHRIEKER) {
                RadarManager.JammerNode node = radar.getJammerAt(b.getLocation());
                // Sneaking bypasses the GUI, so the block can still be interacted with normally.
                if (node != null && !player.isSneaking()) {
                    event.setCancelled(true);
                    // The key is stored in the GUI so that later clicks can find the node again
                    // through getJammerByKey.
                    String key = RadarManager.blockKey(b.getWorld().getUID(), b.getX(), b.getY(), b.getZ());
                    radar.openJammerFuelGui(player, node, key);
                    return;
                }
            }
        }

        // Handle usage of the Seismic Resonator item
        ItemStack hand = player.getInventory().getItemInMainHand();
        String kind = radar.getRadarItemKind(hand);

        // The jammer check above runs first, so right-clicking a jammer while holding a resonator
        // opens the GUI and does not scan.
        if ("RESONATOR".equals(kind) && (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK)) {
            event.setCancelled(true);

            // The event is cancelled before the module check, so the item's vanilla use stays
            // blocked even while the module is disabled.
            if (!plugin.getModuleManager().isEnabled(ModuleManager.PulseModule.STASH_RADAR)) {
                player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>The Seismic Radar module is currently disabled.</#ef4444>"));
                return;
            }

            radar.triggerSeismicScan(player, hand);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlaceJammer(BlockPlaceEvent event) {
        ItemStack inHand = event.getItemInHand();
        String kind = radar.getRadarItemKind(inHand);

        // Only the two custom placeable kinds are handled here; any other placement passes through
        // untouched.
        if (!"JAMMER".equals(kind) && !"DECOY_BEACON".equals(kind)) return;

        Player player = event.getPlayer();
        // Cancelling keeps the custom item from being placed as an ordinary block while the module
        // is off.
        if (!plugin.getModuleManager().isEnabled(ModuleManager.PulseModule.STASH_RADAR)) {
            event.setCancelled(true);
            player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>The Seismic Radar module is currently disabled.</#ef4444>"));
            return;
        }

        if ("DECOY_BEACON".equals(kind)) {
            radar.registerDecoy(event.getBlockPlaced().getLocation(), player);
            player.sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b><bold>🎭 DECOY ECHO BEACON ARMED!</bold></#f59e0b> <gray>Broadcasting a fake Critical Mega-Stash signature to enemy Raiders!</gray>"));
            player.playSound(event.getBlockPlaced().getLocation(), Sound.BLOCK_SCULK_CATALYST_BLOOM, 1.0f, 0.85f);
            return;
        }

        radar.registerJammer(event.getBlockPlaced().getLocation(), player);
        player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ec4899><bold>🛡 SIGNAL JAMMER DEPLOYED!</bold></#ec4899> <gray>Cloaking online with 2 hours of starter fuel. Right-click the Jammer to refuel with Shards!</gray>"));
        player.playSound(event.getBlockPlaced().getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.9f, 1.3f);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreakJammer(BlockBreakEvent event) {
        Block b = event.getBlock();

        // Decoys are Soul Lanterns. Every Soul Lantern returns here, but only registered ones get
        // the custom drop.
        if (b.getType() == Material.SOUL_LANTERN) {
            RadarManager.DecoyNode remDecoy = radar.removeDecoyAt(b.getLocation());
            if (remDecoy != null) {
                // Vanilla drops and XP are suppressed so the player gets only the custom item
                // back, not an extra plain block.
                event.setDropItems(false);
                event.setExpToDrop(0);
                b.getWorld().dropItemNaturally(b.getLocation().add(0.5, 0.5, 0.5), radar.createDecoyBeaconItem());
                event.getPlayer().sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b>Decoy Echo Beacon retrieved.</#f59e0b>"));
            }
            return;
        }

        if (b.getType() != Material.SCULK_SHRIEKER) return;

        RadarManager.JammerNode removed = radar.removeJammerAt(b.getLocation());
        // An unregistered shrieker breaks normally with vanilla drops.
        if (removed == null) return;

        event.setDropItems(false);
        event.setExpToDrop(0);
        b.getWorld().dropItemNaturally(b.getLocation().add(0.5, 0.5, 0.5), radar.createJammerItem());
        event.getPlayer().sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b>Sculk Signal Jammer retrieved.</#f59e0b>"));
    }

    // ── GUI Interaction Handlers ──────────────────────────────────────────────
    @EventHandler
    public void onGuiClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof PulseGuiHolder holder)) return;

        if (holder.getGuiType() == PulseGuiHolder.GuiType.JAMMER_FUEL) {
            event.setCancelled(true);
            // Clicks in the player's own inventory stay cancelled but trigger nothing.
            if (event.getClickedInventory() != top) return;

            RadarManager.JammerNode node = radar.getJammerByKey(holder.getContextKey());
            // The jammer may have been broken while this GUI was open, so the stale menu is
            // closed.
            if (node == null) {
                player.closeInventory();
                player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>This Signal Jammer no longer exists.</#ef4444>"));
                return;
            }

            int slot = event.getSlot();
            if (slot == 11 || slot == 15) {
                // Slot 11 buys 10 shards' worth of fuel and slot 15 buys 50.
                long shardsCost = (slot == 11) ? 10 : 50;
                long minPerShard = plugin.getConfig().getLong("stash-radar.jammer-minutes-per-shard", 30);
                long maxHours = plugin.getConfig().getLong("stash-radar.jammer-max-hours", 168);

                long now = System.currentTimeMillis();
                // Fuel stacks onto the existing expiry, but on an expired jammer it starts from
                // now.
                long currentBase = Math.max(now, node.fuelExpiresAt);
                // The cap is measured from now and not from the old expiry. With the default of
                // 168 h, the tank can hold at most a week ahead.
                long maxCapAt = now + (maxHours * 3_600_000L);

                // The cap check comes before the withdrawal, so a full tank costs nothing.
                if (currentBase >= maxCapAt) {
                    player.sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b>This Jammer's fuel tank is already at maximum capacity!</#f59e0b>"));
                    return;
                }

                if (!economy.withdrawShards(player.getUniqueId(), shardsCost)) {
                    player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Not enough Shards! You need " + economy.formatShards(shardsCost) + ".</#ef4444>"));
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.8f);
                    return;
                }

                // With the default 30 minutes per shard, 10 shards add 300 minutes, which is
                // 18,000,000 ms.
                long addMs = shardsCost * minPerShard * 60_000L;
                // Any time beyond the cap is discarded, while the full price has already been
                // withdrawn.
                node.fuelExpiresAt = Math.min(maxCapAt, currentBase + addMs);
                dataStore.markDirty();

                player.sendMessage(TextUtil.mm(plugin.prefix() + "<#22c55e>Refueled Signal Jammer (+" + economy.formatShards(shardsCost) + ")!</#22c55e>"));
                player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.3f);

                // Reopening the GUI redraws it with the new expiry.
                radar.openJammerFuelGui(player, node, holder.getContextKey());
            } else if (slot == 22) {
                // Any player may refuel, but only the owner or a holder of lanvevel.admin can
                // toggle alerts.
                if (!node.ownerUuid.equals(player.getUniqueId()) && !player.hasPermission("lanvevel.admin")) {
                    player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Only the Jammer owner can toggle raid alerts!</#ef4444>"));
                    return;
                }
                node.alertsEnabled = !node.alertsEnabled;
                dataStore.markDirty();
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 1.2f);
                radar.openJammerFuelGui(player, node, holder.getContextKey());
            }
        } else if (holder.getGuiType() == PulseGuiHolder.GuiType.RADAR_GUIDE) {
            event.setCancelled(true);
            if (event.getClickedInventory() != top) return;

            int slot = event.getSlot();
            if (slot == 11) {
                long price = plugin.getConfig().getLong("stash-radar.resonator-shard-price", 35);
                // Shards are withdrawn before the item is created, and a failed withdrawal gives
                // nothing. Slots 11, 13 and 15 follow the same pattern with their own configured
                // prices.
                if (!economy.withdrawShards(player.getUniqueId(), price)) {
                    player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Not enough Shards! You need " + economy.formatShards(price) + ".</#ef4444>"));
                    return;
                }
                giveOrDrop(player, radar.createResonatorItem());
                player.sendMessage(TextUtil.mm(plugin.prefix() + "<#38bdf8>Purchased an Echo Seismic Resonator!</#38bdf8>"));
                player.playSound(player.getLocation(), Sound.BLOCK_SCULK_SENSOR_CLICKING, 1.0f, 1.2f);
            } else if (slot == 13) {
                long price = plugin.getConfig().getLong("stash-radar.decoy-shard-price", 75);
                if (!economy.withdrawShards(player.getUniqueId(), price)) {
                    player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Not enough Shards! You need " + economy.formatShards(price) + ".</#ef4444>"));
                    return;
                }
                giveOrDrop(player, radar.createDecoyBeaconItem());
                player.sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b>Purchased a Decoy Echo Beacon!</#f59e0b>"));
                player.playSound(player.getLocation(), Sound.BLOCK_SCULK_CATALYST_BLOOM, 1.0f, 0.9f);
            } else if (slot == 15) {
                long price = plugin.getConfig().getLong("stash-radar.jammer-shard-price", 200);
                if (!economy.withdrawShards(player.getUniqueId(), price)) {
                    player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Not enough Shards! You need " + economy.formatShards(price) + ".</#ef4444>"));
                    return;
                }
                giveOrDrop(player, radar.createJammerItem());
                player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ec4899>Purchased a Sculk Signal Jammer Core!</#ec4899>"));
                player.playSound(player.getLocation(), Sound.BLOCK_SCULK_SHRIEKER_SHRIEK, 0.7f, 1.3f);
            }
        }
    }

    private void giveOrDrop(Player player, ItemStack item) {
        // addItem returns whatever did not fit, keyed by argument index, and that map is empty
        // when everything fits. The leftovers are dropped at the player's feet.
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
        for (ItemStack left : overflow.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
    }
}
