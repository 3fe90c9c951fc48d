/*
 * Turns special Amethyst tools into area actions and runs a Shards shop inside the plugin's GUI.
 * Interact and break handlers look up the held tool type through AmethystManager, stop if the
 * arsenal module is off, validate wear with a zero-cost call, do the work, and charge one use only
 * when something happened. The activeMultiBreak set is shared state: a player is in it around
 * every nested break or protection probe, so the break handler ignores events this class causes
 * itself. Other handlers cancel vanilla durability, buckets, anvils, grindstones and crafting for
 * these tools, and call flushToolStateToItem when a tool changes slot, is dropped, clicked, or its
 * holder quits or opens an inventory.
 */
package dev.lanvevel.modules.amethyst;

import dev.lanvevel.LanveVelPlugin;
import dev.lanvevel.core.EconomyBridge;
import dev.lanvevel.core.PulseGuiHolder;
import dev.lanvevel.core.TextUtil;
import dev.lanvevel.modules.ModuleManager;
import dev.lanvevel.modules.boosters.BoosterManager;
import dev.lanvevel.modules.market.MarketPulseManager;
import dev.lanvevel.modules.radar.RadarManager;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareGrindstoneEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;

public class AmethystListener implements Listener {

    private final LanveVelPlugin plugin;
    private final AmethystManager amethyst;
    private final MarketPulseManager market;
    private final RadarManager radar;
    private final BoosterManager boosters;
    private final EconomyBridge economy;

    /**
     * Last block face each player left-clicked, read by the drill to choose which 3x3 plane to
     * mine; players who never left-clicked fall back to NORTH.
     */
    private final Map<UUID, BlockFace> lastHitFace = new ConcurrentHashMap<>();
    /**
     * Players whose nested breaks or synthetic break events are in progress; onBlockBreak returns
     * at once for them, which stops recursion and double wear charges.
     */
    private final Set<UUID> activeMultiBreak = ConcurrentHashMap.newKeySet();
    /**
     * Epoch millisecond at which each player's sponge bucket may be used again, not the time of
     * last use; missing means ready.
     */
    private final Map<UUID, Long> bucketCooldowns = new ConcurrentHashMap<>();
    /**
     * Time of each player's last accepted or rejected sell-axe click, used by debounce.
     */
    private final Map<UUID, Long> interactDebounce = new ConcurrentHashMap<>();

    public AmethystListener(LanveVelPlugin plugin, AmethystManager amethyst, MarketPulseManager market,
                            RadarManager radar, BoosterManager boosters, EconomyBridge economy) {
        this.plugin = plugin;
        this.amethyst = amethyst;
        this.market = market;
        this.radar = radar;
        this.boosters = boosters;
        this.economy = economy;
    }

    // =========================================================
    // 1. INTERACTION HANDLER (Active Ops, Logistics, Fluid Drainage)
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();

        // Track hit grid side face for orientation
        if (event.getAction() == Action.LEFT_CLICK_BLOCK && event.getBlockFace() != null) {
            lastHitFace.put(player.getUniqueId(), event.getBlockFace());
        }

        // Interact fires once per hand; only the main-hand event goes on, so one click never runs
        // a tool twice.
        if (event.getHand() != EquipmentSlot.HAND) return;

        ItemStack hand = player.getInventory().getItemInMainHand();
        AmethystToolType type = amethyst.getToolType(hand);
        if (type == null) return;

        // --- MODULE GUARD ---
        if (!plugin.getModuleManager().isEnabled(ModuleManager.PulseModule.AMETHYST_ARSENAL)) {
            player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>The Amethyst Arsenal module is currently disabled.</#ef4444>"));
            event.setCancelled(true);
            return;
        }

        // --- THE SELL AXE LOGISTICS STATION ---
        if (type == AmethystToolType.SELL_AXE && event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            Block clicked = event.getClickedBlock();
            if (clicked == null) return;
            // Respects an earlier handler that denied use of the block, so the axe never sells
            // from a container that could not be opened.
            if (event.useInteractedBlock() == Event.Result.DENY) return;

            BlockState state = clicked.getState();
            if (state instanceof Container container) {
                // Cancelled so the container GUI does not open while its contents are being sold.
                event.setCancelled(true);

                // Clicks closer than 250 ms to the previous click are dropped after the container
                // is already cancelled, so a double click neither opens it nor sells twice.
                if (!debounce(player.getUniqueId(), 250L)) return;

                // Wear calculation block
                if (!amethyst.consumeUseAndValidate(player, hand, 0)) return;

                // Sell the container's contents at the configured multiplier
                boolean nested = plugin.getConfig().getBoolean("amethyst-arsenal.sell-axe-nested-shulkers", true);
                double mult = plugin.getConfig().getDouble("amethyst-arsenal.sell-axe-multiplier", 1.15);

                MarketPulseManager.SellBatchResult res = market.sellInventoryContents(
                        player, container.getInventory(), nested, mult
                );

                // Nothing sold means no wear is charged; the HUD is held back for 2 s so this
                // warning stays visible on the action bar.
                if (res.itemsSold() <= 0) {
                    amethyst.suppressActionBarHud(player.getUniqueId(), 2000L);
                    player.sendActionBar(TextUtil.mm("<#f59e0b>No sellable market commodities found inside this container.</#f59e0b>"));
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 0.7f, 0.9f);
                    return;
                }

                // Successful transaction, run final durability wear deduction
                amethyst.consumeUseAndValidate(player, hand, 1);

                // Suppression is set before sending, so the tool HUD does not overwrite the payout
                // line for 2.5 s.
                amethyst.suppressActionBarHud(player.getUniqueId(), 2500L);
                player.sendActionBar(TextUtil.mm(
                        "<#a855f7><bold>✦ SELL AXE</bold></#a855f7> <dark_gray>»</dark_gray> " +
                                "<#22c55e><bold>+" + economy.formatMoney(res.totalPayout()) + "</bold></#22c55e> " +
                                "<gray>(" + res.itemsSold() + " items)</gray>"
                ));

                player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.35f);
                clicked.getWorld().spawnParticle(Particle.WITCH, clicked.getLocation().add(0.5, 0.85, 0.5), 14, 0.3, 0.3, 0.3, 0.02);
                return;
            }
        }

        // --- THE SPONGE BUCKET VACUUM ---
        if (type == AmethystToolType.SPONGE_BUCKET && (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK)) {
            // Cancelled for both air and block clicks up front, so the item never behaves as a
            // vanilla bucket even when the cooldown or wear check stops it.
            event.setCancelled(true);

            long now = System.currentTimeMillis();
            long ready = bucketCooldowns.getOrDefault(player.getUniqueId(), 0L);
            if (now < ready) {
                // Rounds the remaining time up to whole seconds: 1500 ms left gives
                // (1500+999)/1000 = 2 s, and 1 ms left still shows 1 s rather than 0.
                long rem = (ready - now + 999L) / 1000L;
                amethyst.suppressActionBarHud(player.getUniqueId(), 1500L);
                player.sendActionBar(TextUtil.mm("<#ef4444>Drain Bucket cooldown: " + rem + "s</#ef4444>"));
                return;
            }

            if (!amethyst.consumeUseAndValidate(player, hand, 0)) return;

            // Fluids count as hits here, so aiming at a lake surface centres the sweep on the
            // water itself; with no hit within 6 blocks the block at the player's feet is used.
            RayTraceResult trace = player.rayTraceBlocks(6.0, FluidCollisionMode.ALWAYS);
            Block center = (trace != null && trace.getHitBlock() != null) ? trace.getHitBlock() : player.getLocation().getBlock();

            // Execute 3x3x3 Block Matrix Suction drain sweep
            int drained;
            // canAlter fires a BlockBreakEvent per block; while the player is in this set
            // onBlockBreak ignores those probes, otherwise each one would charge the sponge bucket
            // a use.
            activeMultiBreak.add(player.getUniqueId());
            try {
                drained = drainFluids3x3x3(center, player);
            } finally {
                activeMultiBreak.remove(player.getUniqueId());
            }
            // An empty sweep starts no cooldown and costs no wear, so the player can retry
            // immediately.
            if (drained <= 0) {
                amethyst.suppressActionBarHud(player.getUniqueId(), 2000L);
                player.sendActionBar(TextUtil.mm("<gray>No Water or Lava found within a 3x3x3 radius.</gray>"));
                return;
            }

            amethyst.consumeUseAndValidate(player, hand, 1);

            long cd = plugin.getConfig().getLong("amethyst-arsenal.sponge-bucket-cooldown-seconds", 4L);
            // The cooldown is counted from the click time captured before the sweep; with the
            // default 4 s, a drain at time T allows the next use at T + 4000 ms.
            bucketCooldowns.put(player.getUniqueId(), now + (cd * 1000L));

            amethyst.suppressActionBarHud(player.getUniqueId(), 2500L);
            player.sendActionBar(TextUtil.mm("<#38bdf8><bold>💧 VAPORIZED " + drained + " FLUID BLOCKS!</bold></#38bdf8>"));
            player.playSound(player.getLocation(), Sound.ITEM_BUCKET_FILL, 1.0f, 1.3f);
            center.getWorld().spawnParticle(Particle.SPLASH, center.getLocation().add(0.5, 0.5, 0.5), 25, 1.0, 1.0, 1.0, 0.1);
        }
    }

    // =========================================================
    // 2. BLOCK BREAK HANDLER (3x3 Drill & Treecapitator)
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        // Breaks started by this class (drill neighbours, chopped logs, drain probes) land here
        // and return, so only the block the player actually mined charges wear.
        if (activeMultiBreak.contains(player.getUniqueId())) return;

        ItemStack hand = player.getInventory().getItemInMainHand();
        AmethystToolType type = amethyst.getToolType(hand);
        if (type == null) return;

        if (!plugin.getModuleManager().isEnabled(ModuleManager.PulseModule.AMETHYST_ARSENAL)) {
            event.setCancelled(true);
            player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>The Amethyst Arsenal module is currently disabled.</#ef4444>"));
            return;
        }

        // Process standard integer wear checks
        if (!amethyst.consumeUseAndValidate(player, hand, 1)) {
            event.setCancelled(true);
            return;
        }

        // Sneaking breaks only the single block
        if (player.isSneaking()) return;

        Block origin = event.getBlock();

        // --- MODE 1: DRILL & EXCAVATOR ---
        if (type == AmethystToolType.DRILL || type == AmethystToolType.EXCAVATOR) {
            boolean isDrill = (type == AmethystToolType.DRILL);
            // The origin must suit the tool: a drill only spreads from pickaxe blocks and an
            // excavator only from shovel blocks, otherwise just the origin breaks.
            if (isDrill && !Tag.MINEABLE_PICKAXE.isTagged(origin.getType())) return;
            if (!isDrill && !Tag.MINEABLE_SHOVEL.isTagged(origin.getType())) return;

            // The hit face picks the plane: clicking the top of a block mines a flat 3x3 floor,
            // clicking a side mines a vertical 3x3 wall.
            BlockFace face = lastHitFace.getOrDefault(player.getUniqueId(), BlockFace.NORTH);
            activeMultiBreak.add(player.getUniqueId());
            try {
                for (int a = -1; a <= 1; a++) {
                    for (int b = -1; b <= 1; b++) {
                        // The centre is skipped because the current event already breaks the
                        // origin; the eight other offsets are tried.
                        if (a == 0 && b == 0) continue;
                        Block neighbor = resolvePlaneOffset(origin, face, a, b);
                        if (canMultiMine(neighbor, isDrill)) {
                            // Nested breakBlock calls run full break logic, including protection
                            // plugins and this handler, which is why the player sits in
                            // activeMultiBreak during the loop.
                            player.breakBlock(neighbor);
                        }
                    }
                }
            } finally {
                activeMultiBreak.remove(player.getUniqueId());
            }
            return;
        }

        // --- MODE 2: THE TREECAPITATOR BREADTH-FIRST SWEEP ---
        if (type == AmethystToolType.TREE_CHOPPER) {
            if (!Tag.LOGS.isTagged(origin.getType())) return;

            // A configured value below 4 is raised to 4, so the chopper always reaches at least a
            // few logs; the default is 64.
            int maxLogs = Math.max(4, plugin.getConfig().getInt("amethyst-arsenal.tree-chopper-max-logs", 64));
            activeMultiBreak.add(player.getUniqueId());
            try {
                chopConnectedLogs(player, origin, maxLogs);
            } finally {
                activeMultiBreak.remove(player.getUniqueId());
            }
        }
    }

    // =========================================================
    // 3. WEAR COMPENSATION & SLOT CHANGES
    // =========================================================

    @EventHandler(ignoreCancelled = true)
    public void onItemDamage(PlayerItemDamageEvent event) {
        // Vanilla durability loss is cancelled for every Amethyst tool because their wear is
        // counted through consumeUseAndValidate instead.
        if (amethyst.getToolType(event.getItem()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onHotbarSwitch(PlayerItemHeldEvent event) {
        // The previous slot is read because the event fires before the switch, so this is the tool
        // the player is letting go of.
        ItemStack prev = event.getPlayer().getInventory().getItem(event.getPreviousSlot());
        if (amethyst.getToolType(prev) != null) {
            amethyst.flushToolStateToItem(prev);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDropTool(PlayerDropItemEvent event) {
        ItemStack dropped = event.getItemDrop().getItemStack();
        if (amethyst.getToolType(dropped) != null) {
            amethyst.flushToolStateToItem(dropped);
            // The flushed stack is set back on the dropped entity, so the item on the ground
            // carries whatever flushToolStateToItem changed.
            event.getItemDrop().setItemStack(dropped);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        amethyst.flushPlayerInventory(event.getPlayer().getInventory());
    }

    // =========================================================
    // 4. INVENTORY SWEEPER & BUCKET BLOCKER
    // =========================================================

    @EventHandler(ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        // Blocks vanilla bucket fills while the sponge bucket is in either hand, so a right click
        // cannot both drain and scoop.
        if (amethyst.getToolType(event.getPlayer().getInventory().getItemInMainHand()) == AmethystToolType.SPONGE_BUCKET
                || amethyst.getToolType(event.getPlayer().getInventory().getItemInOffHand()) == AmethystToolType.SPONGE_BUCKET) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // Same hand check as filling, so the sponge bucket can never place fluid either.
        if (amethyst.getToolType(event.getPlayer().getInventory().getItemInMainHand()) == AmethystToolType.SPONGE_BUCKET
                || amethyst.getToolType(event.getPlayer().getInventory().getItemInOffHand()) == AmethystToolType.SPONGE_BUCKET) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        // The plugin's own GUIs are skipped, so shop screens are not swept.
        if (event.getInventory().getHolder() instanceof PulseGuiHolder) return;
        // Only players have an inventory flushed; for other viewers sweepInventory runs with a
        // null viewer.
        Player viewer = event.getPlayer() instanceof Player p ? p : null;
        if (viewer != null) amethyst.flushPlayerInventory(viewer.getInventory());
        amethyst.sweepInventory(event.getInventory(), viewer);
    }

    // =========================================================
    // 5. ARSENAL SHOP CHECKOUT PROCESSOR
    // =========================================================

    @EventHandler
    public void onShopAndBypassClick(InventoryClickEvent event) {
        // Runs even on cancelled clicks, so a clicked tool is flushed in any inventory before the
        // shop check.
        if (!(event.getWhoClicked() instanceof Player player)) return;

        // Flush the clicked tool's state to the item
        if (amethyst.getToolType(event.getCurrentItem()) != null) {
            amethyst.flushToolStateToItem(event.getCurrentItem());
        }

        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof PulseGuiHolder holder) || holder.getGuiType() != PulseGuiHolder.GuiType.AMETHYST_SHOP) return;

        // Every click is cancelled while the shop is the top inventory, including clicks in the
        // player's own inventory, so no items can be moved in or out.
        event.setCancelled(true);
        if (event.getClickedInventory() != top) return;

        int slot = event.getSlot();
        AmethystToolType[] types = AmethystToolType.values();

        // Slots 11 to 15 map in order to the first five AmethystToolType constants: slot 13 sells
        // values()[2]; the enum must keep at least five constants in that order.
        if (slot >= 11 && slot <= 15) {
            AmethystToolType chosen = types[slot - 11];
            long price = amethyst.getShardPrice(chosen);

            // Shards are taken before the item is made, so a failed withdrawal returns without
            // giving anything.
            if (!economy.withdrawShards(player.getUniqueId(), price)) {
                player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Not enough Shards! You need " + economy.formatShards(price) + ".</#ef4444>"));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.8f);
                return;
            }

            ItemStack tool = amethyst.createTool(chosen, amethyst.getDefaultDurationSeconds());
            giveOrDrop(player, tool);

            player.sendMessage(TextUtil.mm(plugin.prefix() + "<#22c55e>Purchased </#22c55e>" + chosen.getDisplayName() + "<#22c55e>!</#22c55e>"));
            player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.25f);
            // The shop is reopened after each purchase so it redraws after the Shards balance
            // changed.
            amethyst.openAmethystShop(player);
        } else if (slot == 28) {
            // Echo Seismic Resonator
            long price = plugin.getConfig().getLong("stash-radar.resonator-shard-price", 35L);
            if (!economy.withdrawShards(player.getUniqueId(), price)) {
                player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Not enough Shards! You need " + economy.formatShards(price) + ".</#ef4444>"));
                return;
            }
            giveOrDrop(player, radar.createResonatorItem());
            player.sendMessage(TextUtil.mm(plugin.prefix() + "<#38bdf8>Purchased an Echo Seismic Resonator!</#38bdf8>"));
            player.playSound(player.getLocation(), Sound.BLOCK_SCULK_SENSOR_CLICKING, 1.0f, 1.2f);
            amethyst.openAmethystShop(player);
        } else if (slot == 30) {
            // Personal Booster Token
            long price = plugin.getConfig().getLong("boosters.personal-shard-price", 175L);
            if (!economy.withdrawShards(player.getUniqueId(), price)) {
                player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Not enough Shards! You need " + economy.formatShards(price) + ".</#ef4444>"));
                return;
            }
            giveOrDrop(player, boosters.createPersonalBoosterItem());
            player.sendMessage(TextUtil.mm(plugin.prefix() + "<#38bdf8>Purchased an Unsealed Personal Sell Booster!</#38bdf8>"));
            player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.3f);
            amethyst.openAmethystShop(player);
        } else if (slot == 32) {
            // Global Booster Token
            long price = plugin.getConfig().getLong("boosters.global-shard-price", 450L);
            if (!economy.withdrawShards(player.getUniqueId(), price)) {
                player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Not enough Shards! You need " + economy.formatShards(price) + ".</#ef4444>"));
                return;
            }
            giveOrDrop(player, boosters.createGlobalBoosterItem());
            player.sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b>Purchased an Unsealed Global Market Booster!</#f59e0b>"));
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.3f);
            amethyst.openAmethystShop(player);
        } else if (slot == 34) {
            // Sculk Signal Jammer Core
            long price = plugin.getConfig().getLong("stash-radar.jammer-shard-price", 200L);
            if (!economy.withdrawShards(player.getUniqueId(), price)) {
                player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Not enough Shards! You need " + economy.formatShards(price) + ".</#ef4444>"));
                return;
            }
            giveOrDrop(player, radar.createJammerItem());
            player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ec4899>Purchased a Sculk Signal Jammer Core!</#ec4899>"));
            player.playSound(player.getLocation(), Sound.BLOCK_SCULK_SHRIEKER_SHRIEK, 0.7f, 1.3f);
            amethyst.openAmethystShop(player);
        }
    }

    // =========================================================
    // 6. ANVIL / GRINDSTONE / CRAFTING BYPASS
    // =========================================================

    @EventHandler
    public void onAnvil(PrepareAnvilEvent event) {
        // Any tool in any anvil slot clears the output, so tools can be neither repaired, renamed
        // nor combined.
        for (ItemStack item : event.getInventory().getContents()) {
            if (amethyst.getToolType(item) != null) {
                event.setResult(null);
                return;
            }
        }
    }

    @EventHandler
    public void onGrindstone(PrepareGrindstoneEvent event) {
        // Any tool in the grindstone clears the output, so its enchantments or wear cannot be
        // stripped.
        for (ItemStack item : event.getInventory().getContents()) {
            if (amethyst.getToolType(item) != null) {
                event.setResult(null);
                return;
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        // The whole crafting matrix is checked, so a tool in any cell blocks the recipe.
        for (ItemStack item : event.getInventory().getMatrix()) {
            if (amethyst.getToolType(item) != null) {
                event.setCancelled(true);
                return;
            }
        }
    }

    // =========================================================
    // 7. MATRIX HANDLERS & GRID UTILS
    // =========================================================

    private void giveOrDrop(Player player, ItemStack item) {
        // addItem returns the stacks that did not fit, keyed by argument index; an empty map means
        // everything fit and nothing is dropped.
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
        for (ItemStack left : overflow.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
    }

    private Block resolvePlaneOffset(Block origin, BlockFace face, int a, int b) {
        // Offsets a and b span the plane facing the clicked face: UP or DOWN use x and z, EAST or
        // WEST use y and z, and any other face uses x and y. Hitting the top of a block at
        // (10,64,10) with a=1, b=-1 gives (11,64,9).
        return switch (face) {
            case UP, DOWN -> origin.getRelative(a, 0, b);
            case EAST, WEST -> origin.getRelative(0, a, b);
            default -> origin.getRelative(a, b, 0);
        };
    }

    private boolean canMultiMine(Block block, boolean isDrill) {
        Material m = block.getType();
        // Negative hardness marks unbreakable blocks such as bedrock; they and air are never part
        // of an area break.
        if (m.isAir() || m.getHardness() < 0) return false;
        if (m == Material.SPAWNER || m == Material.TRIAL_SPAWNER || m == Material.VAULT || m == Material.REINFORCED_DEEPSLATE) return false;
        // Any block with a tile state, such as chests or signs, is left alone so its contents or
        // data are not broken by a side effect.
        if (block.getState() instanceof TileState) return false;
        // The neighbour must match the same tool tag as the origin, so a drill never takes
        // shovel-only blocks next to stone.
        return isDrill ? Tag.MINEABLE_PICKAXE.isTagged(m) : Tag.MINEABLE_SHOVEL.isTagged(m);
    }

    /**
     * Breadth-first search from the origin over touching logs, breaking up to maxLogs extra logs;
     * the origin is left to the event already in progress.
     */
    private void chopConnectedLogs(Player player, Block origin, int maxLogs) {
        Queue<Block> queue = new ArrayDeque<>();
        Set<Location> visited = new HashSet<>();

        queue.add(origin);
        visited.add(origin.getLocation());

        int broken = 0;
        while (!queue.isEmpty() && broken < maxLogs) {
            Block current = queue.poll();
            // The origin is only expanded, never counted, so with maxLogs 64 up to 65 logs fall
            // including the one the player hit.
            if (current.equals(origin)) {
                // Log is already broken
            } else {
                // A queued log is checked again when polled because an earlier break or another
                // plugin may have changed it; a denied break skips its neighbours too.
                if (!Tag.LOGS.isTagged(current.getType())) continue;
                if (!player.breakBlock(current)) continue;
                broken++;
            }

            for (int dx = -1; dx <= 1; dx++) {
                // dy starts at 0, so the search never reaches a log below the current one; logs
                // under the cut point are kept.
                for (int dy = 0; dy <= 1; dy++) { // Chop upwards/sideways plane only
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        Block next = current.getRelative(dx, dy, dz);

                        // Cap maximum structural scan grid volume for performance safety
                        if (visited.size() < maxLogs * 3 && Tag.LOGS.isTagged(next.getType())) {
                            // visited stores Locations so each position is queued once even when
                            // several logs touch it.
                            if (visited.add(next.getLocation())) {
                                queue.add(next);
                            }
                        }
                    }
                }
            }
        }
    }

    private int drainFluids3x3x3(Block center) {
        // Passes no player, so canAlter allows every block and no protection probe is fired.
        return drainFluids3x3x3(center, null);
    }

    private boolean canAlter(Player player, Block block) {
        if (player == null) return true;
        // Probes protection by firing a BlockBreakEvent that nothing acts on afterwards; any
        // listener that cancels it vetoes the change, and drops are turned off on the probe.
        BlockBreakEvent check = new BlockBreakEvent(block, player);
        check.setDropItems(false);
        Bukkit.getPluginManager().callEvent(check);
        return !check.isCancelled();
    }

    /**
     * Sweeps all 27 blocks of the cube around center, including center, and returns how many were
     * changed; each one needs its own canAlter approval.
     */
    private int drainFluids3x3x3(Block center, Player player) {
        int count = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Block b = center.getRelative(dx, dy, dz);
                    Material m = b.getType();

                    // Source and flowing fluid and bubble columns are replaced with air with
                    // physics on, so neighbouring fluid can react.
                    if (m == Material.WATER || m == Material.LAVA || m == Material.BUBBLE_COLUMN) {
                        if (!canAlter(player, b)) continue;
                        b.setType(Material.AIR, true);
                        count++;
                    } else if (m == Material.KELP || m == Material.KELP_PLANT || m == Material.SEAGRASS || m == Material.TALL_SEAGRASS) {
                        if (!canAlter(player, b)) continue;
                        b.setType(Material.AIR, true);
                        count++;
                    } else if (b.getBlockData() instanceof Waterlogged wl && wl.isWaterlogged()) {
                        if (!canAlter(player, b)) continue;
                        wl.setWaterlogged(false);
                        b.setBlockData(wl, true);
                        count++;
                    }
                }
            }
        }
        return count;
    }

    private boolean debounce(UUID uuid, long ms) {
        long now = System.currentTimeMillis();
        // The new time is stored even when the click is rejected, so spam keeps the window open:
        // clicks at 0, 200 and 400 ms with a 250 ms window let only the first through.
        Long prev = interactDebounce.put(uuid, now);
        return prev == null || now - prev >= ms;
    }
}
