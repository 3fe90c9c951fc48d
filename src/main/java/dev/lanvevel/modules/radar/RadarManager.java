/*
 * Tracks placed jammer and decoy blocks in two concurrent maps keyed by world and block position;
 * both maps are filled from the data store's YAML when the manager is built and written back
 * through the serialize methods, and placement or removal of a node marks the store dirty. A
 * resonator scan spends a charge, sets a per-player cooldown, then schedules one region task per
 * chunk in a square around the player. Each task skips unloaded or enemy-jammed chunks, scores
 * tile entities, adds a bonus for enemy decoys and keeps the best chunk; a shared countdown lets
 * the last task report a compass bearing and alert jammer owners. Items carry a kind tag in
 * persistent data, and the two menus are 27-slot inventories tagged with a PulseGuiHolder type.
 */
package dev.lanvevel.modules.radar;

import dev.lanvevel.LanveVelPlugin;
import dev.lanvevel.core.DataStore;
import dev.lanvevel.core.EconomyBridge;
import dev.lanvevel.core.PulseGuiHolder;
import dev.lanvevel.core.TextUtil;
import dev.lanvevel.modules.market.MarketPulseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * Seismic radar triangulation, defensive jammer cores and signal decoys,
 * with their persistence and the jammer fuel and radar guide menus.
 */
public class RadarManager {
    private final LanveVelPlugin plugin;
    private final DataStore dataStore;
    private final EconomyBridge economy;

    private final NamespacedKey keyItemKind;   // "RESONATOR", "JAMMER" or "DECOY_BEACON"
    private final NamespacedKey keyCharges;    // Int
    /**
     * Each created item gets a fresh random UUID string under this key, so two otherwise identical
     * radar items carry different metadata.
     */
    private final NamespacedKey keyUid;

    /**
     * Coordinates and owner are fixed at placement; only fuel expiry and the alert switch can
     * change, and both are volatile so a write on one thread is seen by the region-scheduled scan
     * tasks that read them.
     */
    public static class JammerNode {
        public final UUID worldUid;
        public final int x;
        public final int y;
        public final int z;
        public final UUID ownerUuid;
        public final String ownerName;
        /**
         * Epoch milliseconds; the jammer is active only while the clock is strictly below this, so
         * the load default of 0 means inactive.
         */
        public volatile long fuelExpiresAt;
        public volatile boolean alertsEnabled;

        public JammerNode(UUID worldUid, int x, int y, int z, UUID ownerUuid, String ownerName, long fuelExpiresAt, boolean alertsEnabled) {
            this.worldUid = worldUid;
            this.x = x;
            this.y = y;
            this.z = z;
            this.ownerUuid = ownerUuid;
            this.ownerName = ownerName;
            this.fuelExpiresAt = fuelExpiresAt;
            this.alertsEnabled = alertsEnabled;
        }

        /**
         * The arithmetic shift floors toward negative infinity, so block x = -1 maps to chunk -1
         * and block 15 to chunk 0, matching the world's 16-block chunk grid.
         */
        public int chunkX() { return x >> 4; }
        public int chunkZ() { return z >> 4; }
        public boolean isActive(long now) {
            return fuelExpiresAt > now;
        }
    }

    /**
     * Unlike JammerNode, every field is final: a decoy's lifetime is fixed when it is placed and
     * cannot be extended.
     */
    public static class DecoyNode {
        public final UUID worldUid;
        public final int x;
        public final int y;
        public final int z;
        public final UUID ownerUuid;
        public final String ownerName;
        public final long expiresAt;

        public DecoyNode(UUID worldUid, int x, int y, int z, UUID ownerUuid, String ownerName, long expiresAt) {
            this.worldUid = worldUid;
            this.x = x;
            this.y = y;
            this.z = z;
            this.ownerUuid = ownerUuid;
            this.ownerName = ownerName;
            this.expiresAt = expiresAt;
        }

        public int chunkX() { return x >> 4; }
        public int chunkZ() { return z >> 4; }
        public boolean isActive(long now) {
            return expiresAt > now;
        }
    }

    /**
     * One scored chunk; a scan keeps only the highest-scoring instance across all its tasks.
     */
    private record AnomalyHit(int chunkX, int chunkZ, int score) {}

    /**
     * Keys come from blockKey, so at most one node exists per block. Concurrent maps let scan
     * tasks on region threads iterate values while placements or removals happen elsewhere,
     * without a ConcurrentModificationException.
     */
    private final Map<String, JammerNode> jammersByBlockKey = new ConcurrentHashMap<>();
    private final Map<String, DecoyNode> decoysByBlockKey = new ConcurrentHashMap<>();
    /**
     * Player UUID to the epoch millisecond at which that player may scan again.
     */
    private final Map<UUID, Long> radarCooldowns = new ConcurrentHashMap<>();
    /**
     * Owner UUID to the earliest epoch millisecond at which another jammer alert may reach that
     * owner; deliverScanResult spaces alerts 30 seconds apart.
     */
    private final Map<UUID, Long> ownerAlertThrottle = new ConcurrentHashMap<>();

    public RadarManager(LanveVelPlugin plugin, DataStore dataStore, EconomyBridge economy) {
        this.plugin = plugin;
        this.dataStore = dataStore;
        this.economy = economy;
        this.keyItemKind = new NamespacedKey(plugin, "radar_item_kind");
        this.keyCharges = new NamespacedKey(plugin, "radar_charges");
        this.keyUid = new NamespacedKey(plugin, "radar_uid");

        // Both maps are populated before the constructor returns, so lookups work as soon as the
        // manager exists.
        loadJammers();
        loadDecoys();
    }

    /**
     * Produces keys like "<world-uuid>:10:64:-5"; every put, get and remove here, and the context
     * key handed to the fuel menu, must use this same format to hit the same entry.
     */
    public static String blockKey(UUID worldUid, int x, int y, int z) {
        return worldUid.toString() + ":" + x + ":" + y + ":" + z;
    }

    // --- PERSISTENCE (JAMMERS) ---
    public void loadJammers() {
        // Clearing first makes a reload replace the in-memory set instead of merging with stale
        // entries.
        jammersByBlockKey.clear();
        YamlConfiguration yaml = dataStore.readRawYaml();
        ConfigurationSection sec = yaml.getConfigurationSection("jammers");
        if (sec == null) return;
        // The section names are only containers; identity is rebuilt from the coordinates, so two
        // saved entries for one block collapse to whichever is read last.
        for (String id : sec.getKeys(false)) {
            ConfigurationSection node = sec.getConfigurationSection(id);
            if (node == null) continue;
            try {
                // A missing or malformed world or owner string makes UUID.fromString throw
                // IllegalArgumentException; the catch skips just that entry so one bad record does
                // not abort the load.
                UUID worldUid = UUID.fromString(node.getString("world", ""));
                int x = node.getInt("x");
                int y = node.getInt("y");
                int z = node.getInt("z");
                UUID ownerUuid = UUID.fromString(node.getString("owner-uuid", ""));
                String ownerName = node.getString("owner-name", "Unknown");
                // Missing fuel defaults to 0 (inactive) and missing alerts to true. No expiry
                // filter applies here, unlike loadDecoys, so a jammer with spent fuel stays
                // registered and shows as OFFLINE in its fuel menu.
                long fuel = node.getLong("fuel-expires-at", 0L);
                boolean alerts = node.getBoolean("alerts", true);

                String bKey = blockKey(worldUid, x, y, z);
                jammersByBlockKey.put(bKey, new JammerNode(worldUid, x, y, z, ownerUuid, ownerName, fuel, alerts));
            } catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * Emits synthetic keys j0, j1, … in map iteration order with the same field names loadJammers
     * reads; the key order can differ between saves, which does not matter because loading ignores
     * the keys.
     */
    public Map<String, Object> serializeJammers() {
        Map<String, Object> out = new HashMap<>();
        int idx = 0;
        for (JammerNode node : jammersByBlockKey.values()) {
            String p = "j" + (idx++);
            Map<String, Object> entry = new HashMap<>();
            entry.put("world", node.worldUid.toString());
            entry.put("x", node.x);
            entry.put("y", node.y);
            entry.put("z", node.z);
            entry.put("owner-uuid", node.ownerUuid.toString());
            entry.put("owner-name", node.ownerName);
            entry.put("fuel-expires-at", node.fuelExpiresAt);
            entry.put("alerts", node.alertsEnabled);
            out.put(p, entry);
        }
        return out;
    }

    // --- PERSISTENCE (DECOYS) ---
    public void loadDecoys() {
        decoysByBlockKey.clear();
        YamlConfiguration yaml = dataStore.readRawYaml();
        ConfigurationSection sec = yaml.getConfigurationSection("decoys");
        if (sec == null) return;
        // Captured once so every entry is compared against the same instant.
        long now = System.currentTimeMillis();
        for (String id : sec.getKeys(false)) {
            ConfigurationSection node = sec.getConfigurationSection(id);
            if (node == null) continue;
            try {
                UUID worldUid = UUID.fromString(node.getString("world", ""));
                int x = node.getInt("x");
                int y = node.getInt("y");
                int z = node.getInt("z");
                UUID ownerUuid = UUID.fromString(node.getString("owner-uuid", ""));
                String ownerName = node.getString("owner-name", "Unknown");
                long exp = node.getLong("expires-at", 0L);

                // Expired decoys are dropped at load, and since serializeDecoys also skips them,
                // they disappear from the file on the next save.
                if (exp > now) {
                    decoysByBlockKey.put(blockKey(worldUid, x, y, z), new DecoyNode(worldUid, x, y, z, ownerUuid, ownerName, exp));
                }
            } catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * The index advances only for written entries, so keys run d0 to dN-1 without gaps even when
     * expired decoys are skipped.
     */
    public Map<String, Object> serializeDecoys() {
        Map<String, Object> out = new HashMap<>();
        long now = System.currentTimeMillis();
        int idx = 0;
        for (DecoyNode node : decoysByBlockKey.values()) {
            if (!node.isActive(now)) continue;
            Map<String, Object> entry = new HashMap<>();
            entry.put("world", node.worldUid.toString());
            entry.put("x", node.x);
            entry.put("y", node.y);
            entry.put("z", node.z);
            entry.put("owner-uuid", node.ownerUuid.toString());
            entry.put("owner-name", node.ownerName);
            entry.put("expires-at", node.expiresAt);
            out.put("d" + (idx++), entry);
        }
        return out;
    }

    // --- FACTORY CREATORS ---
    public ItemStack createDecoyBeaconItem() {
        // Clamped to at least one hour, so a configured 0 or negative value gives a 1-hour
        // battery; registerDecoy uses the same key and clamp, so the lore matches the lifetime
        // granted at placement while the config is unchanged.
        long hours = Math.max(1L, plugin.getConfig().getLong("stash-radar.decoy-duration-hours", 24L));
        ItemStack stack = new ItemStack(Material.SOUL_LANTERN);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(TextUtil.itemMm(plugin.styleTitle("<#f59e0b><bold>🎭 DECOY ECHO BEACON</bold></#f59e0b>")));
        // Unbreaking plus HIDE_ENCHANTS gives the item the enchantment glint without listing an
        // enchantment in its tooltip.
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // This tag value is what getRadarItemKind returns for the item.
        pdc.set(keyItemKind, PersistentDataType.STRING, "DECOY_BEACON");
        pdc.set(keyUid, PersistentDataType.STRING, UUID.randomUUID().toString());

        meta.lore(TextUtil.itemLore(List.of(
                "<dark_gray>Counter-Raid Deception Emitter</dark_gray>",
                "",
                "<gray>Place inside an empty cave or TNT trap to</gray>",
                "<gray>broadcast a fake</gray> <#ef4444><bold>⚡ CRITICAL MEGA-STASH</bold></#ef4444>",
                "<gray>heat signature to enemy Seismic Radars!</gray>",
                "",
                "<gray>Emitter Battery:</gray> <#22c55e><bold>" + hours + " Hours</bold></#22c55e>",
                "<dark_gray>Break the lantern anytime to retrieve it.</dark_gray>"
        )));
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Replaces any decoy already at the block. Expiry is now plus hours × 3,600,000 ms, so 24
     * hours lands 86,400,000 ms ahead; the recorded owner is what lets that owner's own scans
     * ignore it.
     */
    public void registerDecoy(Location loc, Player owner) {
        if (loc.getWorld() == null) return;
        long hours = Math.max(1L, plugin.getConfig().getLong("stash-radar.decoy-duration-hours", 24L));
        String key = blockKey(loc.getWorld().getUID(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        decoysByBlockKey.put(key, new DecoyNode(loc.getWorld().getUID(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(),
                owner.getUniqueId(), owner.getName(), System.currentTimeMillis() + (hours * 3600000L)));
        dataStore.markDirty();
    }

    /**
     * Returns the removed node, or null when no decoy was at the block; the store is marked dirty
     * only when something was actually removed.
     */
    public DecoyNode removeDecoyAt(Location loc) {
        if (loc.getWorld() == null) return null;
        DecoyNode rem = decoysByBlockKey.remove(blockKey(loc.getWorld().getUID(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
        if (rem != null) dataStore.markDirty();
        return rem;
    }

    /**
     * Linear pass over every decoy; true only for an active decoy in the same world and chunk
     * whose owner differs from the scanner, so a player's own decoys never inflate that player's
     * readings.
     */
    public boolean hasActiveEnemyDecoyInChunk(UUID worldUid, int cx, int cz, UUID scannerUuid, long now) {
        for (DecoyNode d : decoysByBlockKey.values()) {
            if (d.worldUid.equals(worldUid) && d.chunkX() == cx && d.chunkZ() == cz && d.isActive(now)) {
                if (!d.ownerUuid.equals(scannerUuid)) return true;
            }
        }
        return false;
    }

    public ItemStack createResonatorItem() {
        // Clamped to at least one charge, so a zero or negative config value still yields a usable
        // resonator.
        int charges = Math.max(1, plugin.getConfig().getInt("stash-radar.resonator-charges", 5));
        ItemStack stack = new ItemStack(Material.ECHO_SHARD);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(TextUtil.itemMm(plugin.styleTitle("<#38bdf8><bold>📡 ECHO SEISMIC RESONATOR</bold></#38bdf8>")));
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(keyItemKind, PersistentDataType.STRING, "RESONATOR");
        // Stored as an INTEGER tag that triggerSeismicScan reads and decrements on each pulse.
        pdc.set(keyCharges, PersistentDataType.INTEGER, charges);
        pdc.set(keyUid, PersistentDataType.STRING, UUID.randomUUID().toString());

        meta.lore(TextUtil.itemLore(buildResonatorLore(charges)));
        stack.setItemMeta(meta);
        return stack;
    }

    public ItemStack createJammerItem() {
        ItemStack stack = new ItemStack(Material.SCULK_SHRIEKER);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(TextUtil.itemMm(plugin.styleTitle("<#ec4899><bold>🛡 SCULK SIGNAL JAMMER CORE</bold></#ec4899>")));
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(keyItemKind, PersistentDataType.STRING, "JAMMER");
        pdc.set(keyUid, PersistentDataType.STRING, UUID.randomUUID().toString());

        // The covered square is 2r+1 chunks per side, e.g. radius 3 gives 7x7, the same square
        // findActiveJammerCovering tests with per-axis chunk distance of at most r.
        int rad = plugin.getConfig().getInt("stash-radar.jammer-chunk-radius", 3);
        int area = (rad * 2) + 1;
        meta.lore(TextUtil.itemLore(List.of(
                "<dark_gray>Counter-Radar Base Defense</dark_gray>",
                "",
                "<gray>Place inside your underground base to:</gray>",
                "<gray>• Cloak all Stash signatures across</gray> <#38bdf8>" + area + "x" + area + " Chunks</#38bdf8>",
                "<gray>• Trigger a</gray> <#ef4444>Silent Raid Alert</#ef4444> <gray>when scanned!</gray>",
                "",
                "<#22c55e>Includes 2 Hours of free starter fuel when placed!</#22c55e>",
                "<dark_gray>Right-click placed Jammer to refuel with Shards.</dark_gray>"
        )));
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Returns null for null, air or meta-less stacks and for items lacking the kind tag; otherwise
     * the tag string, one of the three kinds written by the factory methods.
     */
    public String getRadarItemKind(ItemStack stack) {
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) return null;
        return stack.getItemMeta().getPersistentDataContainer().get(keyItemKind, PersistentDataType.STRING);
    }

    private List<String> buildResonatorLore(int charges) {
        int rad = plugin.getConfig().getInt("stash-radar.scan-chunk-radius", 5);
        // Side length 2r+1 chunks, so the default radius 5 is described as 11x11.
        int area = (rad * 2) + 1;
        return List.of(
                "<dark_gray>Legitimate Raid Triangulation</dark_gray>",
                "",
                "<gray>Emits a seismic pulse across</gray> <#38bdf8>" + area + "x" + area + " Chunks</#38bdf8>",
                "<gray>to triangulate underground Container & Spawner</gray>",
                "<gray>heat anomalies by compass sector!</gray>",
                "",
                "<gray>Remaining Pulses:</gray> <#f59e0b><bold>" + charges + "x Charges</bold></#f59e0b>",
                "<dark_gray>(Cloaked by bases running an active Signal Jammer)</dark_gray>",
                "",
                "<#38bdf8>▸ Right-Click to Emit Seismic Pulse</#38bdf8>"
        );
    }

    // --- BUILDER JAMMER DEPLOYMENT & FUEL GUI ---
    public void registerJammer(Location loc, Player owner) {
        if (loc.getWorld() == null) return;
        String key = blockKey(loc.getWorld().getUID(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        long starterFuel = System.currentTimeMillis() + (2 * 3600000L); // 2 hours free
        jammersByBlockKey.put(key, new JammerNode(loc.getWorld().getUID(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(),
                owner.getUniqueId(), owner.getName(), starterFuel, true));
        dataStore.markDirty();
    }

    public JammerNode getJammerAt(Location loc) {
        if (loc.getWorld() == null) return null;
        return jammersByBlockKey.get(blockKey(loc.getWorld().getUID(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
    }

    /**
     * Returns the removed node or null, and marks the store dirty only on an actual removal.
     */
    public JammerNode removeJammerAt(Location loc) {
        if (loc.getWorld() == null) return null;
        JammerNode removed = jammersByBlockKey.remove(blockKey(loc.getWorld().getUID(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
        if (removed != null) dataStore.markDirty();
        return removed;
    }

    /**
     * A jammer covers a chunk when both chunk-coordinate differences are within the radius: a
     * jammer in chunk (10, 4) with radius 3 covers chunks 7 to 13 by 1 to 7. The first active
     * match in map iteration order is returned, so when several overlap, which owner is reported
     * is not fixed.
     */
    public JammerNode findActiveJammerCovering(UUID worldUid, int chunkX, int chunkZ, long now) {
        int rad = plugin.getConfig().getInt("stash-radar.jammer-chunk-radius", 3);
        for (JammerNode node : jammersByBlockKey.values()) {
            if (!node.worldUid.equals(worldUid) || !node.isActive(now)) continue;
            if (Math.abs(node.chunkX() - chunkX) <= rad && Math.abs(node.chunkZ() - chunkZ) <= rad) {
                return node;
            }
        }
        return null;
    }

    // --- COMPASS SECTOR SCANNING ENGINE ---
    public void triggerSeismicScan(Player player, ItemStack resonatorStack) {
        long now = System.currentTimeMillis();
        long cdSec = plugin.getConfig().getLong("stash-radar.resonator-cooldown-seconds", 12L);
        long ready = radarCooldowns.getOrDefault(player.getUniqueId(), 0L);
        // Admins skip the cooldown check but still spend a charge and reset their cooldown below.
        if (now < ready && !player.hasPermission("lanvevel.admin")) {
            // Adding 999 before dividing rounds up, so 1 ms left shows as 1s and exactly 12,000 ms
            // shows as 12s.
            long rem = (ready - now + 999) / 1000;
            player.sendActionBar(TextUtil.mm("<#ef4444>Resonator recalibrating (" + rem + "s)...</#ef4444>"));
            return;
        }

        ItemMeta meta = resonatorStack.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // A resonator without the charge tag is treated as having one charge, so its single pulse
        // consumes it.
        int charges = pdc.getOrDefault(keyCharges, PersistentDataType.INTEGER, 1);
        int nextCharges = charges - 1;
        // When the last charge is spent, one item is taken off the stack instead of writing a
        // charge count of 0.
        if (nextCharges <= 0) {
            resonatorStack.setAmount(resonatorStack.getAmount() - 1);
        } else {
            pdc.set(keyCharges, PersistentDataType.INTEGER, nextCharges);
            meta.lore(TextUtil.itemLore(buildResonatorLore(nextCharges)));
            // getItemMeta returns a copy, so the new charge count and lore take effect only once
            // the meta is written back.
            resonatorStack.setItemMeta(meta);
        }
        // The cooldown is stored before any task is scheduled, so a repeated right-click during
        // the still-running scan is refused.
        radarCooldowns.put(player.getUniqueId(), now + (cdSec * 1000L));

        World world = player.getWorld();
        UUID worldUid = world.getUID();
        int originCx = player.getLocation().getBlockX() >> 4;
        int originCz = player.getLocation().getBlockZ() >> 4;
        int playerY = player.getLocation().getBlockY();

        // Clamped to 2 to 8, so the grid spans 5x5 = 25 to 17x17 = 289 chunks; the default 5 gives
        // 121 tasks.
        int radius = Math.max(2, Math.min(8, plugin.getConfig().getInt("stash-radar.scan-chunk-radius", 5)));
        player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1.0f, 0.7f);
        player.sendActionBar(TextUtil.mm("<#38bdf8>📡 Emitting seismic triangulation wave...</#38bdf8>"));

        // The full coordinate list is built before anything is scheduled, so the countdown starts
        // at the true task count and cannot reach zero early.
        List<int[]> coords = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                coords.add(new int[]{originCx + dx, originCz + dz});
            }
        }

        // Shared by all tasks, which may run on different region threads: the countdown, the best
        // hit so far, and a concurrent set of jammer owners to alert.
        AtomicInteger remaining = new AtomicInteger(coords.size());
        AtomicReference<AnomalyHit> strongest = new AtomicReference<>(null);
        Set<UUID> jammedOwnersToAlert = ConcurrentHashMap.newKeySet();

        for (int[] pair : coords) {
            int cx = pair[0];
            int cz = pair[1];

            // The region scheduler runs each task on the thread that owns that chunk's region,
            // where its chunk and tile entities may be read.
            Bukkit.getRegionScheduler().run(plugin, world, cx, cz, task -> {
                try {
                    // Unloaded chunks are skipped rather than loaded; the finally block still
                    // counts them down.
                    if (!world.isChunkLoaded(cx, cz)) return;

                    JammerNode jammer = findActiveJammerCovering(worldUid, cx, cz, now);
                    // A chunk under an enemy's active jammer contributes no score at all, while
                    // chunks under the scanner's own jammer are scanned normally.
                    if (jammer != null && !jammer.ownerUuid.equals(player.getUniqueId())) {
                        if (jammer.alertsEnabled) jammedOwnersToAlert.add(jammer.ownerUuid);
                        return;
                    }

                    Chunk chunk = world.getChunkAt(cx, cz);
                    // The origin-chunk flag makes scoring ignore tile entities level with or above
                    // the scanning player.
                    int score = evaluateChunkAnomaly(chunk, (cx == originCx && cz == originCz), playerY);

                    if (hasActiveEnemyDecoyInChunk(worldUid, cx, cz, player.getUniqueId(), now)) {
                        // 95 alone clears the 60-point critical threshold, so a decoy chunk reads
                        // as a mega stash even when it holds nothing.
                        score += 95; // Decoy triggers a mega critical spike
                    }

                    // Scores below 6 are dropped: one shallow chest (3) or one deep chest (5) is
                    // not reported, while two shallow chests (6) or one spawner (20) are.
                    if (score >= 6) {
                        // accumulateAndGet retries under contention; because only a strictly
                        // higher score replaces the current one, a tie keeps whichever hit was
                        // stored first.
                        strongest.accumulateAndGet(new AnomalyHit(cx, cz, score), (prev, cur) -> {
                            if (prev == null || cur.score() > prev.score()) return cur;
                            return prev;
                        });
                    }
                } finally {
                    // Running in finally counts down on every return path, including skipped
                    // chunks; the task that brings the count to zero delivers the result exactly
                    // once.
                    if (remaining.decrementAndGet() == 0) {
                        deliverScanResult(player, originCx, originCz, strongest.get(), jammedOwnersToAlert);
                    }
                }
            });
        }
    }

    /**
     * Spawners add 20 each; containers add 5 below Y 45 and 3 otherwise, with the spawner test
     * made first. In the player's own chunk, tile entities at or above playerY - 6 are skipped: at
     * Y 64 only blocks at Y 57 or lower count.
     */
    private int evaluateChunkAnomaly(Chunk chunk, boolean sameChunkAsPlayer, int playerY) {
        int score = 0;
        for (BlockState state : chunk.getTileEntities()) {
            if (sameChunkAsPlayer && state.getY() >= playerY - 6) continue;
            if (state instanceof CreatureSpawner) {
                score += 20;
            } else if (state instanceof Container) {
                score += (state.getY() < 45 ? 5 : 3);
            }
        }
        return score;
    }

    /**
     * Runs on the region thread of the last finishing task, so each player's messages and sounds
     * are handed to that player's own entity scheduler.
     */
    private void deliverScanResult(Player scanner, int originCx, int originCz, AnomalyHit hit, Set<UUID> jammedOwners) {
        long now = System.currentTimeMillis();
        for (UUID ownerId : jammedOwners) {
            Player owner = Bukkit.getPlayer(ownerId);
            if (owner != null && owner.isOnline()) {
                long nextAllowed = ownerAlertThrottle.getOrDefault(ownerId, 0L);
                // The 30-second throttle is per owner across every scan, so several raiders
                // sweeping one base within that window produce a single alert.
                if (now >= nextAllowed) {
                    ownerAlertThrottle.put(ownerId, now + 30000L);
                    owner.getScheduler().run(plugin, t -> {
                        owner.sendMessage(plugin.lang().msg("radar.jammer-raid-alert",
                                "<#ef4444><bold>⚠ SIGNAL JAMMER ALERT!</bold></#ef4444> <gray>An incoming Seismic Radar sweep was intercepted and cloaked near your base!</gray>",
                                Map.of()));
                        owner.playSound(owner.getLocation(), Sound.BLOCK_SCULK_SHRIEKER_SHRIEK, 0.8f, 1.4f);
                    }, null);
                }
            }
        }

        // An offline scanner gets no reading, but the jammer alerts above have already been
        // dispatched.
        if (!scanner.isOnline()) return;

        scanner.getScheduler().run(plugin, t -> {
            if (hit == null) {
                scanner.sendMessage(plugin.lang().msg("radar.scan-cold",
                        "<#38bdf8>Seismic Reading:</#38bdf8> <gray>❄ COLD — No uncloaked stash anomalies detected nearby.</gray>",
                        Map.of()));
                scanner.playSound(scanner.getLocation(), Sound.BLOCK_SCULK_SENSOR_CLICKING_STOP, 1.0f, 0.8f);
                return;
            }

            String heatBadge;
            // A decoy (95 or more) always lands in critical, one spawner (20) in warm, and
            // container-only scores of 6 to 19 in faint.
            if (hit.score() >= 60) {
                heatBadge = "<#ef4444><bold>⚡ CRITICAL ANOMALY (MEGA STASH!)</bold></#ef4444>";
            } else if (hit.score() >= 20) {
                heatBadge = "<#f59e0b><bold>🔥 WARM SIGNAL (ACTIVE BASE)</bold></#f59e0b>";
            } else {
                heatBadge = "<#38bdf8><bold>🌊 FAINT ECHO (MINOR STORAGE)</bold></#38bdf8>";
            }

            int dCx = hit.chunkX() - originCx;
            int dCz = hit.chunkZ() - originCz;
            String direction = compassSector(dCx, dCz);
            // Distance between chunk centres in blocks, rounded: offset (2, 1) gives hypot 2.236 ×
            // 16 = 35.8, so 36 and "Near". Any non-origin chunk is at least 16 away, so "<16m"
            // appears only for the player's own chunk.
            int approxDistBlocks = (int) Math.round(Math.hypot(dCx, dCz) * 16.0);
            String rangeHint = (approxDistBlocks < 16) ? "<16m" : (approxDistBlocks < 48) ? "Near (~16-48m)" : "Medium (~50m+)";

            scanner.sendMessage(plugin.lang().msg("radar.scan-hit",
                    "{badge} <dark_gray>»</dark_gray> <gray>Bearing:</gray> <white><bold>{direction}</bold></white> <dark_gray>|</dark_gray> <gray>Range:</gray> <#a855f7>{range}</#a855f7>",
                    Map.of("badge", heatBadge, "direction", direction, "range", rangeHint)));
            scanner.sendActionBar(TextUtil.mm(heatBadge + " <gray>▸ Bearing:</gray> <white><bold>" + direction + "</bold></white>"));
            scanner.playSound(scanner.getLocation(), Sound.BLOCK_SCULK_SENSOR_CLICKING, 1.0f, 1.45f);

            // The particle puff appears 2.2 blocks from the eyes along the bearing with a slight
            // upward tilt; it is skipped for the origin chunk, which has no horizontal direction.
            if (dCx != 0 || dCz != 0) {
                Vector dir = new Vector(dCx, 0.1, dCz).normalize().multiply(2.2);
                Location pLoc = scanner.getEyeLocation().add(dir);
                scanner.getWorld().spawnParticle(Particle.SCULK_CHARGE_POP, pLoc, 18, 0.25, 0.25, 0.25, 0.02);
            }
        }, null);
    }

    /**
     * atan2(dCx, -dCz) measures clockwise from north, where north is -Z: (1, 0) gives 90°, East;
     * (0, -1) gives 0°, North; (-1, -1) gives -45°, shifted to 315°, North-West. Each of the eight
     * sectors spans 45° centred on its compass point.
     */
    public static String compassSector(int dCx, int dCz) {
        if (dCx == 0 && dCz == 0) return "DIRECTLY BENEATH YOU!";
        double angle = Math.toDegrees(Math.atan2(dCx, -dCz));
        if (angle < 0) angle += 360.0;

        if (angle >= 337.5 || angle < 22.5) return "North (-Z)";
        if (angle < 67.5) return "North-East";
        if (angle < 112.5) return "East (+X)";
        if (angle < 157.5) return "South-East";
        if (angle < 202.5) return "South (+Z)";
        if (angle < 247.5) return "South-West";
        if (angle < 292.5) return "West (-X)";
        return "North-West";
    }

    // --- SCULK SIGNAL JAMMER FUEL GUI ---
    public void openJammerFuelGui(Player player, JammerNode node, String contextBlockKey) {
        // The holder carries the JAMMER_FUEL type and the jammer's block key, so the node can be
        // found again with getJammerByKey.
        PulseGuiHolder holder = new PulseGuiHolder(PulseGuiHolder.GuiType.JAMMER_FUEL, 0, contextBlockKey);
        String title = plugin.styleTitle("<#ec4899><bold>🛡 SCULK SIGNAL JAMMER</bold></#ec4899>");
        Inventory inv = Bukkit.createInventory(holder, 27, TextUtil.mm(title));
        holder.setInventory(inv);

        ItemStack border = MarketPulseManager.createPane(Material.BLACK_STAINED_GLASS_PANE, " ");
        // Every slot is filled with the border pane first; the buttons below then overwrite slots
        // 11, 13, 15 and 22.
        for (int i = 0; i < 27; i++) inv.setItem(i, border);

        long now = System.currentTimeMillis();
        // Remaining seconds are clamped at 0, and 0 selects the OFFLINE status line.
        long remSec = Math.max(0, (node.fuelExpiresAt - now) / 1000L);
        int rad = plugin.getConfig().getInt("stash-radar.jammer-chunk-radius", 3);
        int area = (rad * 2) + 1;
        long minPerShard = plugin.getConfig().getLong("stash-radar.jammer-minutes-per-shard", 30L);

        String statusLine = (remSec > 0) ? "<#22c55e><bold>CLOAKING ACTIVE (" + TextUtil.formatDuration(remSec) + ")</bold></#22c55e>" : "<#ef4444><bold>OFFLINE (OUT OF FUEL!)</bold></#ef4444>";

        inv.setItem(13, MarketPulseManager.createButton(Material.SCULK_SHRIEKER, "<#ec4899><bold>JAMMER CORE STATUS</bold></#ec4899>",
                List.of("<gray>Owner:</gray> <white>" + node.ownerName + "</white>", "<gray>Status:</gray> " + statusLine, "<gray>Cloak Coverage:</gray> <#38bdf8>" + area + "x" + area + " Chunks</#38bdf8>", "<gray>Your Shards:</gray> <#a855f7>" + economy.formatShards(economy.getShards(player.getUniqueId())) + "</#a855f7>")));

        // The shown extension is shards × minutes per shard × 60 seconds: 10 shards at the default
        // 30 minutes gives 18,000 s, five hours. This method only displays the figure; no shards
        // are taken here.
        inv.setItem(11, MarketPulseManager.createButton(Material.AMETHYST_SHARD, "<#a855f7><bold>⚡ REFUEL +10 SHARDS</bold></#a855f7>",
                List.of("<gray>Extends active cloak by:</gray> <#22c55e>+" + TextUtil.formatDuration(10 * minPerShard * 60) + "</#22c55e>", "", "<#a855f7>▸ Click to Deposit Shards</#a855f7>")));

        inv.setItem(15, MarketPulseManager.createButton(Material.AMETHYST_CLUSTER, "<#a855f7><bold>⚡ REFUEL +50 SHARDS</bold></#a855f7>",
                List.of("<gray>Extends active cloak by:</gray> <#22c55e>+" + TextUtil.formatDuration(50 * minPerShard * 60) + "</#22c55e>", "", "<#a855f7>▸ Click to Deposit Shards</#a855f7>")));

        // Icon and ON/OFF label follow the node's current alert switch, so reopening the menu
        // after a change shows the new state.
        inv.setItem(22, MarketPulseManager.createButton(node.alertsEnabled ? Material.BELL : Material.GRAY_DYE, "<#f59e0b><bold>🔔 SILENT RAID ALERTS: " + (node.alertsEnabled ? "ON" : "OFF") + "</bold></#f59e0b>",
                List.of("<gray>Notifies the base owner whenever an enemy</gray>", "<gray>raider triggers a Seismic Radar sweep nearby.</gray>", "", "<#f59e0b>▸ Click to Toggle Alerts</#f59e0b>")));

        player.openInventory(inv);
    }

    public JammerNode getJammerByKey(String key) {
        return jammersByBlockKey.get(key);
    }

    public void openRadarGuideGui(Player player) {
        // Prices are read from config only to label the buttons; no purchase happens in this
        // method.
        PulseGuiHolder holder = new PulseGuiHolder(PulseGuiHolder.GuiType.RADAR_GUIDE);
        String title = plugin.styleTitle("<#38bdf8><bold>📡 SEISMIC RADAR & JAMMER</bold></#38bdf8>");
        Inventory inv = Bukkit.createInventory(holder, 27, TextUtil.mm(title));
        holder.setInventory(inv);

        ItemStack border = MarketPulseManager.createPane(Material.CYAN_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 27; i++) inv.setItem(i, border);

        long resPrice = plugin.getConfig().getLong("stash-radar.resonator-shard-price", 35L);
        long decoyPrice = plugin.getConfig().getLong("stash-radar.decoy-shard-price", 75L);
        long jamPrice = plugin.getConfig().getLong("stash-radar.jammer-shard-price", 200L);

        inv.setItem(4, MarketPulseManager.createButton(Material.KNOWLEDGE_BOOK, "<#f59e0b><bold>📖 3-WAY RAID WARFARE META</bold></#f59e0b>",
                List.of(
                        "<white>1. Raiders</white> <gray>fire Echo Resonators to triangulate</gray>",
                        "<gray>   stash heat bearings without needing ESP/X-Ray.</gray>",
                        "<white>2. Trappers</white> <gray>plant Decoy Echo Beacons to lure</gray>",
                        "<gray>   raiders into fake Mega-Stash ambushes!</gray>",
                        "<white>3. Builders</white> <gray>fuel Sculk Signal Jammers with Shards</gray>",
                        "<gray>   to cloak real stashes & receive silent alarms!</gray>"
                )));

        inv.setItem(11, MarketPulseManager.createButton(Material.ECHO_SHARD, "<#38bdf8><bold>📡 BUY ECHO SEISMIC RESONATOR</bold></#38bdf8>",
                List.of(
                        "<gray>Triangulate underground Stashes & Spawners</gray>",
                        "<gray>legitimately via hot-and-cold compass bearings!</gray>",
                        "<gray>Cost:</gray> <#a855f7><bold>" + economy.formatShards(resPrice) + "</bold></#a855f7>",
                        "",
                        "<#22c55e>▸ Click to Purchase</#22c55e>"
                )));

        inv.setItem(13, MarketPulseManager.createButton(Material.SOUL_LANTERN, "<#f59e0b><bold>🎭 BUY DECOY ECHO BEACON</bold></#f59e0b>",
                List.of(
                        "<gray>Emits a fake</gray> <#ef4444><bold>Critical Mega-Stash</bold></#ef4444> <gray>signal</gray>",
                        "<gray>to bait enemy raiders into caves or traps!</gray>",
                        "<gray>Cost:</gray> <#a855f7><bold>" + economy.formatShards(decoyPrice) + "</bold></#a855f7>",
                        "",
                        "<#22c55e>▸ Click to Purchase</#22c55e>"
                )));

        inv.setItem(15, MarketPulseManager.createButton(Material.SCULK_SHRIEKER, "<#ec4899><bold>🛡 BUY SCULK SIGNAL JAMMER</bold></#ec4899>",
                List.of(
                        "<gray>Cloak your hidden stash from Radar sweeps!</gray>",
                        "<gray>Cost:</gray> <#a855f7><bold>" + economy.formatShards(jamPrice) + "</bold></#a855f7>",
                        "",
                        "<#22c55e>▸ Click to Purchase</#22c55e>"
                )));

        player.openInventory(inv);
    }
}
