/*
 * Runs at most one timed supply cache at a time: a respawn anchor block placed at a chosen or
 * random spot. spawnRiftAt records an ActiveRift, schedules the block placement, shows a boss bar
 * and broadcasts the drop. Each tickRift call updates the bar countdown, announces the unlock
 * once, emits particles and removes the rift once its despawn time passes. Right-clicking the
 * unlocked block leads to claimRift, which clears the shared activeRift and riftBossBar fields
 * before paying shards and items. Breaking the block is cancelled, and the join and quit handlers
 * keep boss bar visibility in step.
 */
package dev.lanvevel.modules.rift;

import dev.lanvevel.LanveVelPlugin;
import dev.lanvevel.core.EconomyBridge;
import dev.lanvevel.core.TextUtil;
import dev.lanvevel.modules.amethyst.AmethystManager;
import dev.lanvevel.modules.amethyst.AmethystToolType;
import dev.lanvevel.modules.boosters.BoosterManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.RespawnAnchor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class AmethystRiftManager implements Listener {

    private final LanveVelPlugin plugin;
    private final EconomyBridge economy;
    private final AmethystManager amethyst;
    private final BoosterManager boosters;

    /**
     * Holds one rift's block position and three epoch-millisecond timestamps. Only
     * unlockedAnnounced changes, and tickRift flips it once so the unlock broadcast is sent a
     * single time.
     */
    public static final class ActiveRift {
        public final UUID worldUid;
        public final String worldName;
        public final int x, y, z;
        public final long spawnedAt;
        public final long unlocksAt;
        public final long despawnsAt;
        public volatile boolean unlockedAnnounced;

        public ActiveRift(UUID worldUid, String worldName, int x, int y, int z, long spawnedAt, long unlocksAt, long despawnsAt) {
            this.worldUid = worldUid;
            this.worldName = worldName;
            this.x = x;
            this.y = y;
            this.z = z;
            this.spawnedAt = spawnedAt;
            this.unlocksAt = unlocksAt;
            this.despawnsAt = despawnsAt;
            this.unlockedAnnounced = false;
        }

        /**
         * Compares the world by UID, not by name, and then the block coordinates; a null location
         * or world gives false.
         */
        public boolean matches(Location loc) {
            return loc != null && loc.getWorld() != null && loc.getWorld().getUID().equals(worldUid)
                    && loc.getBlockX() == x && loc.getBlockY() == y && loc.getBlockZ() == z;
        }
    }

    /**
     * Volatile so that event handlers and ticks running on other threads see the latest rift; null
     * means no rift exists. It is cleared only inside the synchronized cleanupActiveRift and
     * claimRift.
     */
    private volatile ActiveRift activeRift = null;
    private volatile BossBar riftBossBar = null;

    public AmethystRiftManager(LanveVelPlugin plugin, EconomyBridge economy, AmethystManager amethyst, BoosterManager boosters) {
        this.plugin = plugin;
        this.economy = economy;
        this.amethyst = amethyst;
        this.boosters = boosters;
    }

    public ActiveRift getActiveRift() {
        return activeRift;
    }

    /**
     * Returns false only for a null location or world. Otherwise it replaces any existing rift and
     * returns true before the block is actually placed.
     */
    public boolean spawnRiftAt(Location targetBlockLoc) {
        if (targetBlockLoc == null || targetBlockLoc.getWorld() == null) return false;

        // Removes the previous rift's block and hides its bar first, so an older bar is not left
        // on players' screens with no ticks updating it.
        cleanupActiveRift(true);

        World world = targetBlockLoc.getWorld();
        int bx = targetBlockLoc.getBlockX();
        int by = targetBlockLoc.getBlockY();
        int bz = targetBlockLoc.getBlockZ();

        long now = System.currentTimeMillis();
        // The lock is clamped to at least 10 seconds and the despawn to at least 5 minutes. With
        // the defaults, unlocksAt = now + 180000 and despawnsAt = now + 1200000.
        long lockSec = Math.max(10L, plugin.getConfig().getLong("amethyst-rift.lock-countdown-seconds", 180L));
        long despawnMin = Math.max(5L, plugin.getConfig().getLong("amethyst-rift.despawn-after-minutes", 20L));

        ActiveRift rift = new ActiveRift(
                world.getUID(),
                world.getName(),
                bx, by, bz,
                now,
                now + (lockSec * 1000L),
                now + (despawnMin * 60000L)
        );

        // Published before the scheduled task places the block. Interaction still matches only
        // this exact position.
        this.activeRift = rift;

        // Set physical block
        Bukkit.getRegionScheduler().run(plugin, world, bx >> 4, bz >> 4, task -> {
            Block b = world.getBlockAt(bx, by, bz);
            // Passing false skips physics updates when the block is placed and when its data is
            // set below.
            b.setType(Material.RESPAWN_ANCHOR, false);

            BlockData data = b.getBlockData();
            if (data instanceof RespawnAnchor rAnchor) {
                rAnchor.setCharges(rAnchor.getMaximumCharges()); // Fully charged anchor look
                b.setBlockData(rAnchor, false);
            }

            world.playSound(b.getLocation(), Sound.BLOCK_END_PORTAL_SPAWN, 1.2f, 1.15f);
        });

        // Create Boss Bar
        BossBar bar = BossBar.bossBar(
                TextUtil.mm("<#a855f7><bold>☄ AMETHYST RIFT</bold></#a855f7> <gray>@</gray> <white>" + bx + ", " + by + ", " + bz + "</white> <dark_gray>•</dark_gray> <#f59e0b>Unlocks in " + TextUtil.formatLiveCountdown(lockSec) + "</#f59e0b>"),
                1.0f,
                BossBar.Color.PURPLE,
                BossBar.Overlay.PROGRESS
        );
        this.riftBossBar = bar;

        // Only players online now get the bar; players who join later receive it in onJoin.
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.showBossBar(bar);
        }

        String coordsText = bx + ", " + by + ", " + bz + " (" + world.getName() + ")";
        Bukkit.broadcast(TextUtil.mm(plugin.prefix() + "<#a855f7><bold>☄ AMETHYST RIFT FALLEN!</bold></#a855f7> <gray>A locked supply cache landed at</gray> <#38bdf8><bold>" + coordsText + "</bold></#38bdf8><gray>! Unlocks in</gray> <#f59e0b><bold>" + TextUtil.formatLiveCountdown(lockSec) + "</bold></#f59e0b>!"));

        plugin.webhooks().notifyAmethystRiftSpawned(coordsText, TextUtil.formatLiveCountdown(lockSec));

        return true;
    }

    /**
     * Uses the configured world, or the first loaded world if that one is missing, and does
     * nothing if no world exists.
     */
    public void spawnRandomRift() {
        String worldName = plugin.getConfig().getString("amethyst-rift.world", "world");
        World world = Bukkit.getWorld(worldName);
        if (world == null && !Bukkit.getWorlds().isEmpty()) {
            world = Bukkit.getWorlds().get(0);
        }
        if (world == null) return;

        // The radius is at least 100. The upper bound of nextInt is exclusive, hence the +1; with
        // spawn at x 0 and radius 1200, rx falls in -1200..1200.
        int radius = Math.max(100, plugin.getConfig().getInt("amethyst-rift.random-radius", 1200));
        Location center = world.getSpawnLocation();

        int rx = center.getBlockX() + ThreadLocalRandom.current().nextInt(-radius, radius + 1);
        int rz = center.getBlockZ() + ThreadLocalRandom.current().nextInt(-radius, radius + 1);

        World targetWorld = world;
        // The height lookup runs inside the task for the target chunk, and spawnRiftAt then
        // schedules the block placement again on that region.
        Bukkit.getRegionScheduler().run(plugin, targetWorld, rx >> 4, rz >> 4, task -> {
            int highestY = targetWorld.getHighestBlockYAt(rx, rz);
            // Places the rift one block above the highest block, but never below minHeight + 2; a
            // highest Y of 64 gives y 65.
            Location dropLoc = new Location(targetWorld, rx, Math.max(targetWorld.getMinHeight() + 2, highestY + 1), rz);
            spawnRiftAt(dropLoc);
        });
    }

    public void tickRift() {
        ActiveRift r = this.activeRift;
        if (r == null) return;

        long now = System.currentTimeMillis();

        // Check for despawn
        if (now >= r.despawnsAt) {
            cleanupActiveRift(true);
            Bukkit.broadcast(TextUtil.mm(plugin.prefix() + "<#94a3b8>The unclaimed Amethyst Rift has destabilized and vanished into the void.</#94a3b8>"));
            return;
        }

        BossBar bar = this.riftBossBar;
        if (now < r.unlocksAt) {
            // Still locked
            long totalMs = Math.max(1000L, r.unlocksAt - r.spawnedAt);
            long remMs = Math.max(0L, r.unlocksAt - now);
            // Ceiling division, so 1500 ms remaining shows 2 seconds and 1 ms shows 1 instead of
            // 0.
            long remSec = (remMs + 999L) / 1000L;

            if (bar != null) {
                bar.progress(Math.max(0.0f, Math.min(1.0f, (float) remMs / totalMs)));
                bar.color(BossBar.Color.PURPLE);
                bar.name(TextUtil.mm("<#a855f7><bold>☄ AMETHYST RIFT</bold></#a855f7> <gray>@</gray> <white>" + r.x + ", " + r.y + ", " + r.z + "</white> <dark_gray>•</dark_gray> <#f59e0b>\uD83D\uDD12 Unlocks in " + TextUtil.formatLiveCountdown(remSec) + "</#f59e0b>"));
            }
        } else {
            // Unlocked!
            if (!r.unlockedAnnounced) {
                r.unlockedAnnounced = true;
                Bukkit.broadcast(TextUtil.mm(plugin.prefix() + "<#22c55e><bold>\uD83D\uDD13 AMETHYST RIFT UNLOCKED!</bold></#22c55e> <gray>First player to right-click the Rift at</gray> <white><bold>" + r.x + ", " + r.y + ", " + r.z + "</bold></white> <gray>claims the jackpot!</gray>"));
            }
            if (bar != null) {
                bar.progress(1.0f);
                bar.color(BossBar.Color.GREEN);
                bar.name(TextUtil.mm("<#22c55e><bold>\uD83D\uDD13 RIFT UNLOCKED!</bold></#22c55e> <gray>@</gray> <white>" + r.x + ", " + r.y + ", " + r.z + "</white> <dark_gray>—</dark_gray> <#f59e0b>Right-Click to Breach!</#f59e0b>"));
            }
        }

        // Visual effects (particles)
        World w = Bukkit.getWorld(r.worldUid);
        // Particles are sent only when the chunk is already loaded, so ticking never asks for the
        // rift's chunk to load.
        if (w != null && w.isChunkLoaded(r.x >> 4, r.z >> 4)) {
            Bukkit.getRegionScheduler().run(plugin, w, r.x >> 4, r.z >> 4, t -> {
                Location pLoc = new Location(w, r.x + 0.5, r.y + 1.1, r.z + 0.5);
                w.spawnParticle(Particle.WITCH, pLoc, 10, 0.35, 0.5, 0.35, 0.03);
            });
        }
    }

    /**
     * Synchronized with claimRift, so a cleanup and a claim cannot both act on the same rift. Both
     * fields are cleared before the bar is hidden, so onJoin stops showing it.
     */
    public synchronized void cleanupActiveRift(boolean removeBlock) {
        ActiveRift r = this.activeRift;
        this.activeRift = null;

        BossBar bar = this.riftBossBar;
        this.riftBossBar = null;

        if (bar != null) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.hideBossBar(bar);
            }
        }

        if (r != null && removeBlock) {
            World w = Bukkit.getWorld(r.worldUid);
            if (w != null) {
                try {
                    // While the server is stopping, the block is changed on the calling thread
                    // rather than through a scheduled task. In both paths it is set to air only if
                    // it is still a respawn anchor, so a block that has since replaced it is kept.
                    // Any exception is swallowed.
                    if (Bukkit.isStopping()) {
                        Block b = w.getBlockAt(r.x, r.y, r.z);
                        if (b.getType() == Material.RESPAWN_ANCHOR) {
                            b.setType(Material.AIR, false);
                        }
                    } else {
                        Bukkit.getRegionScheduler().run(plugin, w, r.x >> 4, r.z >> 4, task -> {
                            Block b = w.getBlockAt(r.x, r.y, r.z);
                            if (b.getType() == Material.RESPAWN_ANCHOR) {
                                b.setType(Material.AIR, false);
                            }
                        });
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteractRift(PlayerInteractEvent event) {
        // Ignores the off-hand event, so one click is handled once.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;

        ActiveRift r = this.activeRift;
        if (r == null || !r.matches(event.getClickedBlock().getLocation())) return;

        // Cancelled for any right-click on the rift, locked or not, so the anchor's normal
        // right-click use never happens.
        event.setCancelled(true);
        Player player = event.getPlayer();

        long now = System.currentTimeMillis();
        if (now < r.unlocksAt) {
            // Uses the same ceiling rounding as tickRift, so the action bar and the boss bar show
            // the same seconds.
            long remSec = (r.unlocksAt - now + 999L) / 1000L;
            player.sendActionBar(TextUtil.mm("<#ef4444><bold>\uD83D\uDD12 RIFT SEALED — Unlocks in " + TextUtil.formatLiveCountdown(remSec) + "!</bold></#ef4444>"));
            player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1.0f, 0.65f);
            return;
        }

        // Claim it!
        claimRift(player, event.getClickedBlock());
    }

    /**
     * Acts only on breaks that no earlier handler has cancelled, and stops the rift block from
     * being broken by hand.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreakRift(BlockBreakEvent event) {
        ActiveRift r = this.activeRift;
        if (r != null && r.matches(event.getBlock().getLocation())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Right-click the Amethyst Rift once unlocked to breach it!</#ef4444>"));
        }
    }

    /**
     * Checks again under the lock: a second click that arrives after a claim finds activeRift null
     * and returns without paying.
     */
    private synchronized void claimRift(Player winner, Block riftBlock) {
        ActiveRift r = this.activeRift;
        if (r == null || !r.matches(riftBlock.getLocation())) return;

        // Mark as claimed immediately so repeated clicks cannot claim twice
        this.activeRift = null;

        BossBar bar = this.riftBossBar;
        this.riftBossBar = null;

        if (bar != null) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.hideBossBar(bar);
            }
        }

        // Remove the rift block and play claim effects
        riftBlock.setType(Material.AIR, false);
        Location center = riftBlock.getLocation().add(0.5, 0.6, 0.5);
        riftBlock.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, center, 1);
        riftBlock.getWorld().playSound(center, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.2f, 1.1f);

        // 1. Give Shards
        long shardReward = plugin.getConfig().getLong("amethyst-rift.reward-shards", 150L);
        // Shards come from the config, defaulting to 150, with no lower bound applied.
        economy.addShards(winner.getUniqueId(), shardReward);

        // 2. Give a random amethyst tool
        AmethystToolType[] allTypes = AmethystToolType.values();
        // Picks any tool type with equal chance, and the tool uses the amethyst manager's default
        // duration.
        AmethystToolType bonusTool = allTypes[ThreadLocalRandom.current().nextInt(allTypes.length)];
        giveOrDrop(winner, amethyst.createTool(bonusTool, amethyst.getDefaultDurationSeconds()));

        // 3. Give Personal Booster & bonus Gapples!
        giveOrDrop(winner, boosters.createPersonalBoosterItem());
        giveOrDrop(winner, new ItemStack(Material.ENCHANTED_GOLDEN_APPLE, 2));

        Bukkit.broadcast(TextUtil.mm(plugin.prefix() + "<#a855f7><bold>\uD83C\uDFC6 RIFT BREACHED!</bold></#a855f7> <white><bold>" + winner.getName() + "</bold></white> <gray>captured the Amethyst Rift and won</gray> <#a855f7><bold>+" + economy.formatShards(shardReward) + "</bold></#a855f7><gray>, </gray>" + bonusTool.getDisplayName() + "<gray>, & a Personal Sell Booster!</gray>"));

        plugin.webhooks().notifyAmethystRiftClaimed(winner.getName(), economy.formatShards(shardReward));
        plugin.audit().logEvent("RIFT_CLAIMED", winner.getName() + " claimed Amethyst Rift (+" + shardReward + " Shards + " + bonusTool.name() + ")");
    }

    /**
     * addItem returns the stacks that did not fit, keyed by argument index. Each one is dropped at
     * the player's position, so a full inventory never loses rewards.
     */
    private void giveOrDrop(Player player, ItemStack item) {
        Map<Integer, ItemStack> left = player.getInventory().addItem(item);
        for (ItemStack drop : left.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), drop);
        }
    }

    // Boss Bar visibility lifecycle
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        BossBar bar = this.riftBossBar;
        // Both fields must be set. Checking activeRift too keeps a bar from appearing in the short
        // moment after a claim or cleanup has cleared the rift but before the bar reference is
        // read as null.
        if (bar != null && this.activeRift != null) {
            event.getPlayer().showBossBar(bar);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Hides the bar on quit so the player does not keep a bar that cleanup, which only reaches
        // online players, can no longer remove.
        BossBar bar = this.riftBossBar;
        if (bar != null) {
            event.getPlayer().hideBossBar(bar);
        }
    }
}
