/*
 * Keeps limited-life tools that stay dormant until their first use, then count down both a
 * wall-clock deadline and a budget of uses, and sells them in a chest-style shard shop. Each
 * tool's working state lives in an in-memory map keyed by a UID stored in the item's persistent
 * data. getOrLoadState loads that state from the item once, the mutators change only memory, and
 * flushToolStateToItem writes it back to the item's data, durability bar and lore. The map is
 * memory only, so an item's stored copy is current only after a flush. A tool leaves the map when
 * it shatters into two shards, either on use or during an inventory sweep.
 */
package dev.lanvevel.modules.amethyst;

import dev.lanvevel.LanveVelPlugin;
import dev.lanvevel.core.EconomyBridge;
import dev.lanvevel.core.PulseGuiHolder;
import dev.lanvevel.core.TextUtil;
import dev.lanvevel.modules.market.MarketPulseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Runtime handling for timed Amethyst tools and the Amethyst Shard shop.
 */
public class AmethystManager {

    /**
     * Source of config values, language messages and styled titles, and the namespace owner for
     * every key below.
     */
    private final LanveVelPlugin plugin;
    private final EconomyBridge economy;

    /**
     * Keys for the persistent copy of a tool's state on the item; renaming any key string would
     * leave existing items' stored values unread.
     */
    private final NamespacedKey keyToolType;
    private final NamespacedKey keyToolUid;
    private final NamespacedKey keyDurationSec;
    private final NamespacedKey keyExpiresAt;
    private final NamespacedKey keyMaxUses;
    private final NamespacedKey keyUsesLeft;

    /** Explicit immutable status record. */
    public record ToolStatus(
            AmethystToolType type,
            boolean unsealed,
            long durationSec,
            long remainingSec,
            int maxUses,
            int usesLeft,
            double integrityRatio) {}

    /** In-memory live state of a tool, keyed by its UID. */
    private static final class LiveToolState {
        /**
         * Only the type is fixed; the other fields are volatile, so a write by one thread is
         * visible to the next reader.
         */
        final AmethystToolType type;
        volatile long durationSec;
        /**
         * Zero means the timer has not started (dormant); a positive value is the deadline in
         * epoch milliseconds.
         */
        volatile long expiresAt;
        volatile int maxUses;
        volatile int usesLeft;
        /**
         * Damage value last written to the bar; consumeUseAndValidate compares against it to
         * decide when a rewrite is worth doing.
         */
        volatile int lastSyncedVanillaDamage;
        /**
         * Minute bucket of the last sweep flush; -1 never equals a real bucket, so the first sweep
         * always flushes.
         */
        volatile long lastContainerSyncMinute;
        /**
         * True when memory has changed since the last write to the item; flushToolStateToItem
         * clears it.
         */
        volatile boolean dirty;

        LiveToolState(AmethystToolType type, long durationSec, long expiresAt, int maxUses, int usesLeft, int lastDamage) {
            this.type = type;
            this.durationSec = durationSec;
            this.expiresAt = expiresAt;
            this.maxUses = maxUses;
            this.usesLeft = usesLeft;
            this.lastSyncedVanillaDamage = lastDamage;
            this.lastContainerSyncMinute = -1L;
            this.dirty = false;
        }
    }

    /**
     * Keyed by the UID string from the item's data; entries are removed on shatter and right after
     * building shop previews.
     */
    private final Map<String, LiveToolState> runtimeStates = new ConcurrentHashMap<>();

    /** Per-player time until which the held-tool ActionBar HUD is not rendered. */
    private final Map<UUID, Long> hudSuppressUntil = new ConcurrentHashMap<>();

    public AmethystManager(LanveVelPlugin plugin, EconomyBridge economy) {
        this.plugin = plugin;
        this.economy = economy;
        this.keyToolType = new NamespacedKey(plugin, "amethyst_tool");
        this.keyToolUid = new NamespacedKey(plugin, "amethyst_uid");
        this.keyDurationSec = new NamespacedKey(plugin, "amethyst_duration_sec");
        this.keyExpiresAt = new NamespacedKey(plugin, "amethyst_expires_at");
        this.keyMaxUses = new NamespacedKey(plugin, "amethyst_max_uses");
        this.keyUsesLeft = new NamespacedKey(plugin, "amethyst_uses_left");
    }

    public long getDefaultDurationSeconds() {
        // Floor of 10 seconds; the default of 86400 seconds is one day.
        return Math.max(10, plugin.getConfig().getLong("amethyst-arsenal.default-duration-seconds", 86400L));
    }

    public int getConfiguredMaxUses(AmethystToolType type) {
        // Fallback used only when the config has no entry; the switch covers each enum constant,
        // so adding a type needs a case here.
        int fallback = switch (type) {
            case SELL_AXE -> 500;
            case DRILL, EXCAVATOR -> 1500;
            case TREE_CHOPPER -> 1200;
            case SPONGE_BUCKET -> 400;
        };
        // Negative config values clamp to 0, and the rest of the code treats a max of 0 as no use
        // limit, since each use check requires maxUses > 0.
        return Math.max(0, plugin.getConfig().getInt("amethyst-arsenal.max-uses." + type.name(), fallback));
    }

    public long getShardPrice(AmethystToolType type) {
        // At least 1 shard, default 100.
        return Math.max(1L, plugin.getConfig().getLong("amethyst-arsenal.shop-prices-shards." + type.name(), 100L));
    }

    /** Suppresses the held-tool ActionBar HUD for the given duration. */
    public void suppressActionBarHud(UUID playerId, long durationMs) {
        // Stores an absolute deadline; renderHeldHud skips drawing while the current time is
        // before it, and a later call replaces an earlier one.
        hudSuppressUntil.put(playerId, System.currentTimeMillis() + durationMs);
    }

    /** Creates a fresh, unsealed Amethyst tool with a full durability bar. */
    public ItemStack createTool(AmethystToolType type, long durationSeconds) {
        ItemStack item = new ItemStack(type.getMaterial());
        ItemMeta meta = item.getItemMeta();

        meta.displayName(TextUtil.itemMm(plugin.styleTitle(type.getDisplayName())));

        switch (type) {
            case SELL_AXE, TREE_CHOPPER -> {
                // Passing true ignores the normal level cap, which allows level 5 Unbreaking.
                meta.addEnchant(Enchantment.EFFICIENCY, 5, true);
                meta.addEnchant(Enchantment.UNBREAKING, 5, true);
            }
            case DRILL -> {
                meta.addEnchant(Enchantment.EFFICIENCY, 5, true);
                meta.addEnchant(Enchantment.FORTUNE, 3, true);
                meta.addEnchant(Enchantment.UNBREAKING, 5, true);
            }
            case EXCAVATOR -> {
                meta.addEnchant(Enchantment.EFFICIENCY, 5, true);
                meta.addEnchant(Enchantment.SILK_TOUCH, 1, true);
                meta.addEnchant(Enchantment.UNBREAKING, 5, true);
            }
            case SPONGE_BUCKET -> {
                meta.addEnchant(Enchantment.UNBREAKING, 5, true);
                // The sponge bucket hides its enchantment list.
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
        }

        // Ensure tool does NOT have unbreakable flag
        meta.setUnbreakable(false);

        int maxUses = getConfiguredMaxUses(type);
        // Random UID linking this item to its entry in runtimeStates.
        String uid = UUID.randomUUID().toString();

        // Write values to item PDC
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(keyToolType, PersistentDataType.STRING, type.name());
        pdc.set(keyToolUid, PersistentDataType.STRING, uid);
        pdc.set(keyDurationSec, PersistentDataType.LONG, durationSeconds);
        // An expiry of 0 marks the tool dormant; consumeUseAndValidate or a setter starts the
        // timer.
        pdc.set(keyExpiresAt, PersistentDataType.LONG, 0L);
        pdc.set(keyMaxUses, PersistentDataType.INTEGER, maxUses);
        pdc.set(keyUsesLeft, PersistentDataType.INTEGER, maxUses);

        // Initialize visual durability at 0 until first use activates the seal
        int initialVisualDamage = syncVisualDurabilityBar(item, meta, maxUses, maxUses, 0L, durationSeconds);

        // Register the live state for this tool's UID
        runtimeStates.put(uid, new LiveToolState(type, durationSeconds, 0L, maxUses, maxUses, initialVisualDamage));

        // Expiry 0 selects the dormant branch of buildLore.
        meta.lore(TextUtil.itemLore(buildLore(type, durationSeconds, 0L, maxUses, maxUses, null)));

        // The meta edits only reach the stack once they are set back on it.
        item.setItemMeta(meta);
        return item;
    }

    public AmethystToolType getToolType(ItemStack item) {
        // Returns null for null, air or meta-less stacks, for stacks without the type key, and for
        // a stored name that no longer matches an enum constant.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return null;
        String raw = item.getItemMeta().getPersistentDataContainer().get(keyToolType, PersistentDataType.STRING);
        if (raw == null) return null;
        try {
            return AmethystToolType.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Retrieves the live state of a tool, loading it from the item PDC if needed. Assigns a UID if the item has none. */
    private LiveToolState getOrLoadState(ItemStack item, AmethystToolType type) {
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String uid = pdc.get(keyToolUid, PersistentDataType.STRING);
        // A tool that lacks a UID gets one written back into the passed stack, so this lookup can
        // change the item.
        if (uid == null || uid.isEmpty()) {
            uid = UUID.randomUUID().toString();
            pdc.set(keyToolUid, PersistentDataType.STRING, uid);
            item.setItemMeta(meta);
        }

        // Loads from the item only when the UID is not yet in the map; after that the in-memory
        // state wins over the item's stored values. Missing values fall back to the configured
        // duration, expiry 0, the configured max uses, and usesLeft equal to maxUses.
        return runtimeStates.computeIfAbsent(uid, k -> {
            long dur = pdc.getOrDefault(keyDurationSec, PersistentDataType.LONG, getDefaultDurationSeconds());
            long exp = pdc.getOrDefault(keyExpiresAt, PersistentDataType.LONG, 0L);
            int defMax = getConfiguredMaxUses(type);
            int maxU = pdc.getOrDefault(keyMaxUses, PersistentDataType.INTEGER, defMax);
            int leftU = pdc.getOrDefault(keyUsesLeft, PersistentDataType.INTEGER, maxU);
            // Seeds the last-synced damage from the item's current bar so the first step check
            // measures from what is shown.
            int curDmg = meta instanceof Damageable d ? d.getDamage() : 0;
            return new LiveToolState(type, dur, exp, maxU, leftU, curDmg);
        });
    }

    /** Writes the live in-memory state back into the item metadata, durability bar and lore. */
    public void flushToolStateToItem(ItemStack item) {
        AmethystToolType type = getToolType(item);
        if (type == null) return;

        // Creates the map entry from the item if absent, so flushing an item never seen before
        // just rewrites its own stored values.
        LiveToolState st = getOrLoadState(item, type);
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        pdc.set(keyDurationSec, PersistentDataType.LONG, st.durationSec);
        pdc.set(keyExpiresAt, PersistentDataType.LONG, st.expiresAt);
        pdc.set(keyMaxUses, PersistentDataType.INTEGER, st.maxUses);
        pdc.set(keyUsesLeft, PersistentDataType.INTEGER, st.usesLeft);

        // Explicitly scrub all Unbreakable elements
        meta.setUnbreakable(false);
        meta.removeItemFlags(ItemFlag.HIDE_UNBREAKABLE);

        // Sync the visual durability bar
        st.lastSyncedVanillaDamage = syncVisualDurabilityBar(item, meta, st.usesLeft, st.maxUses, st.expiresAt, st.durationSec);

        // activatedBy is null here, so the "Unsealed by" lore line is never produced by this path.
        meta.lore(TextUtil.itemLore(buildLore(type, st.durationSec, st.expiresAt, st.usesLeft, st.maxUses, null)));
        item.setItemMeta(meta);
        st.dirty = false;
    }

    /** Flushes the state of every Amethyst tool in the inventory. */
    public void flushPlayerInventory(Inventory inv) {
        // Null inventories are ignored; getToolType filters out empty and non-tool slots.
        if (inv == null) return;
        for (ItemStack stack : inv.getContents()) {
            if (getToolType(stack) != null) {
                flushToolStateToItem(stack);
            }
        }
    }

    /**
     * Covers online players' own inventories only; containers are handled by sweepInventory.
     */
    public void flushAllOnlinePlayers() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            flushPlayerInventory(p.getInventory());
        }
    }

    /** Builds an immutable status snapshot of a tool. */
    public ToolStatus inspectTool(ItemStack item) {
        AmethystToolType type = getToolType(item);
        if (type == null) return null;
        LiveToolState st = getOrLoadState(item, type);
        // A dormant tool reports its full duration. An active one rounds up to whole seconds, e.g.
        // 1001 ms left gives (1001 + 999) / 1000 = 2, and a past deadline clamps to 0.
        long remSec = st.expiresAt <= 0 ? st.durationSec : Math.max(0L, (st.expiresAt - System.currentTimeMillis() + 999L) / 1000L);
        double ratio = computeIntegrityRatio(st.usesLeft, st.maxUses, st.expiresAt, st.durationSec);
        // The unsealed flag is true once the timer has started.
        return new ToolStatus(type, st.expiresAt > 0, st.durationSec, remSec, st.maxUses, st.usesLeft, ratio);
    }

    /**
     * Consumes durability uses, handles first-time unsealing, synchronizes the visual bar, and shatters on zero.
     */
    public boolean consumeUseAndValidate(Player player, ItemStack item, int usesCost) {
        // Returns false when the item is not a tool or shatters on this call, and true when the
        // action may go ahead.
        AmethystToolType type = getToolType(item);
        if (type == null) return false;

        LiveToolState st = getOrLoadState(item, type);
        long now = System.currentTimeMillis();

        // Expiry check before the action
        if (st.expiresAt > 0 && now >= st.expiresAt) {
            shatterInPlayerHand(player, item, type, true);
            return false;
        }

        boolean justUnsealed = false;
        // First use starts the timer, e.g. a duration of 86400 s sets the expiry to now +
        // 86,400,000 ms.
        if (st.expiresAt == 0L) {
            st.expiresAt = now + (st.durationSec * 1000L);
            justUnsealed = true;
            st.dirty = true;
        }

        // Deduct uses
        if (st.maxUses > 0 && usesCost > 0) {
            st.usesLeft = Math.max(0, st.usesLeft - usesCost);
            st.dirty = true;

            if (st.usesLeft <= 0) {
                shatterInPlayerHand(player, item, type, false);
                return false;
            }
        }

        // Flush item meta on unsealing or when the visual damage moved by at least one step
        int targetDamage = calculateTargetVanillaDamage(item, st.usesLeft, st.maxUses, st.expiresAt, st.durationSec);
        int vanillaMax = Math.max(20, item.getType().getMaxDurability() > 0 ? item.getType().getMaxDurability() : st.maxUses);
        int stepThreshold = Math.max(1, vanillaMax / 20); // roughly 20 visual steps

        // Between these rewrites the item's stored values lag behind memory, and dirty stays true.
        if (justUnsealed || Math.abs(targetDamage - st.lastSyncedVanillaDamage) >= stepThreshold) {
            flushToolStateToItem(item);
        }

        // The seal message comes after the flush, so the item already shows its running timer.
        if (justUnsealed) {
            player.sendMessage(plugin.lang().msg("amethyst.seal-broken",
                    "<#a855f7>Amethyst Seal broken!</#a855f7> <gray>Self-Destruct timer started:</gray> <#f59e0b><bold>{duration}</bold></#f59e0b> <dark_gray>({uses} max uses)</dark_gray>",
                    Map.of("duration", TextUtil.formatLiveCountdown(st.durationSec),
                            "uses", st.maxUses > 0 ? String.valueOf(st.maxUses) : "∞")));
            player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1.0f, 1.15f);
        }

        // Push live ActionBar HUD
        renderHeldHud(player, st, now);

        return true;
    }

    /** Sets the remaining lifetime of a tool and activates the seal. */
    public boolean setRemainingSeconds(Player actor, ItemStack item, long seconds) {
        // The actor is not used. Seconds below 1 become 1, and the timer always starts from now
        // even for a dormant tool.
        AmethystToolType type = getToolType(item);
        if (type == null) return false;

        long clamped = Math.max(1L, seconds);
        LiveToolState st = getOrLoadState(item, type);

        // Raising the duration keeps the time ratio at most 1, e.g. duration 3600 set to 7200 s
        // becomes 7200 with the ratio at 1.0.
        st.durationSec = Math.max(st.durationSec, clamped);
        st.expiresAt = System.currentTimeMillis() + (clamped * 1000L);
        st.dirty = true;

        // Written to the item right away instead of waiting for a sweep.
        flushToolStateToItem(item);
        return true;
    }

    /** Sets the remaining uses of a tool and activates the seal if it is still dormant. */
    public boolean setRemainingUses(Player actor, ItemStack item, int uses) {
        AmethystToolType type = getToolType(item);
        if (type == null) return false;

        // Uses below 1 become 1, so this setter never shatters a tool.
        int clamped = Math.max(1, uses);
        LiveToolState st = getOrLoadState(item, type);

        // A dormant tool starts its full timer here.
        if (st.expiresAt == 0L) {
            st.expiresAt = System.currentTimeMillis() + (st.durationSec * 1000L);
        }
        // When uses were unlimited (max 0), setting 250 makes max 250, which turns on the use
        // limit. A higher value also raises an existing max, e.g. max 500 set to 800 gives 800 /
        // 800.
        st.maxUses = Math.max(st.maxUses, clamped); // keep maxUses at least usesLeft
        st.usesLeft = clamped;
        st.dirty = true;

        flushToolStateToItem(item);
        return true;
    }

    /** Shatters a tool held by the player, replacing it with 2 Amethyst Shards. */
    public void shatterInPlayerHand(Player player, ItemStack brokenItem, AmethystToolType type, boolean expiredByTime) {
        // The UID is read before the stack is emptied. The tool is removed only by zeroing the
        // passed stack, so the caller must pass the stack that is actually in the inventory.
        runtimeStates.remove(brokenItem.getItemMeta().getPersistentDataContainer().get(keyToolUid, PersistentDataType.STRING));
        brokenItem.setAmount(0); // Destroy tool completely

        // addItem returns what did not fit; those shards are dropped at the player's feet so they
        // are not lost when the inventory is full.
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(new ItemStack(Material.AMETHYST_SHARD, 2));
        for (ItemStack drop : overflow.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), drop);
        }

        if (expiredByTime) {
            player.sendMessage(plugin.lang().msg("amethyst.self-destructed",
                    "<#ef4444><bold>💥 SELF-DESTRUCTED!</bold></#ef4444> <gray>Your</gray> {tool} <gray>expired and shattered into Amethyst Shards!</gray>",
                    Map.of("tool", type.getDisplayName())));
        } else {
            player.sendMessage(plugin.lang().msg("amethyst.durability-shattered",
                    "<#ef4444><bold>💥 TOOL SHATTERED!</bold></#ef4444> <gray>Your</gray> {tool} <gray>ran out of durability and shattered into Amethyst Shards!</gray>",
                    Map.of("tool", type.getDisplayName())));
        }

        // Keep the HUD from overwriting the shatter notice
        suppressActionBarHud(player.getUniqueId(), 3500L);
        player.sendActionBar(TextUtil.mm("<#ef4444><bold>💥 " + type.getDisplayName() + " SHATTERED INTO 2x AMETHYST SHARDS!</bold></#ef4444>"));
        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.9f);
        player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_CLUSTER_BREAK, 1.0f, 0.75f);
        player.getWorld().spawnParticle(Particle.WITCH, player.getLocation().add(0, 1.1, 0), 24, 0.35, 0.35, 0.35, 0.05);
    }

    /**
     * Sweeps an inventory for expired or used-up Amethyst tools and replaces them with 2x Amethyst Shards.
     * Tools outside the hands are flushed to their item at most once per minute unless their state is dirty.
     */
    public int sweepInventory(Inventory inv, Player notifyOwner) {
        // Returns how many tools in the inventory were replaced by shards on this pass.
        int shattered = 0;
        long now = System.currentTimeMillis();
        // Whole minutes since the epoch, e.g. now = 125,000 ms gives bucket 2; a new bucket allows
        // one more flush per tool.
        long currentMinuteBucket = now / 60000L;
        ItemStack[] contents = inv.getContents();
        // Hand detection applies only when the inventory is the notified player's own; for other
        // containers the owner still gets shatter notices.
        boolean isPlayerOwnInv = notifyOwner != null && inv.equals(notifyOwner.getInventory());
        // The held slot is a hotbar index 0 to 8, which matches the same index in getContents.
        int heldSlot = isPlayerOwnInv ? notifyOwner.getInventory().getHeldItemSlot() : -1;

        for (int i = 0; i < contents.length; i++) {
            ItemStack stack = contents[i];
            AmethystToolType type = getToolType(stack);
            if (type == null) continue;

            LiveToolState st = getOrLoadState(stack, type);

            // Slot 40 is the off hand
            boolean isInEitherHand = isPlayerOwnInv && (i == heldSlot || i == 40);
            // Dormant tools are never shattered or flushed here; at most they get the held HUD
            // below.
            if (st.expiresAt > 0) {
                // Also catches tools whose uses were exhausted without shattering at the time of
                // use.
                if (now >= st.expiresAt || (st.maxUses > 0 && st.usesLeft <= 0)) {
                    runtimeStates.remove(stack.getItemMeta().getPersistentDataContainer().get(keyToolUid, PersistentDataType.STRING));
                    // The slot is overwritten with two shards, so the tool is gone even though the
                    // stack reference is not zeroed.
                    inv.setItem(i, new ItemStack(Material.AMETHYST_SHARD, 2));
                    shattered++;

                    if (notifyOwner != null) {
                        // The message key is chosen by whether the deadline has passed or the uses
                        // ran out.
                        notifyOwner.sendMessage(plugin.lang().msg(
                                now >= st.expiresAt ? "amethyst.self-destructed" : "amethyst.durability-shattered",
                                "<#ef4444><bold>💥 SELF-DESTRUCTED!</bold></#ef4444> <gray>Your</gray> {tool} <gray>expired and shattered into Amethyst Shards!</gray>",
                                Map.of("tool", type.getDisplayName())));

                        suppressActionBarHud(notifyOwner.getUniqueId(), 3500L);
                        notifyOwner.sendActionBar(TextUtil.mm("<#ef4444><bold>💥 " + type.getDisplayName() + " SHATTERED INTO 2x AMETHYST SHARDS!</bold></#ef4444>"));
                        notifyOwner.playSound(notifyOwner.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.9f);
                        notifyOwner.playSound(notifyOwner.getLocation(), Sound.BLOCK_AMETHYST_CLUSTER_BREAK, 1.0f, 0.75f);
                        notifyOwner.getWorld().spawnParticle(Particle.WITCH, notifyOwner.getLocation().add(0, 1.1, 0), 24, 0.35, 0.35, 0.35, 0.05);
                    }
                    // Skips the flush and HUD for the slot that no longer holds a tool.
                    continue;
                }

                // A tool outside the hands is written to its item when dirty, or at least once per
                // minute; held tools are left to the step flush in consumeUseAndValidate. The
                // bucket is recorded before flushing.
                if (!isInEitherHand && (st.dirty || st.lastContainerSyncMinute != currentMinuteBucket)) {
                    st.lastContainerSyncMinute = currentMinuteBucket;
                    flushToolStateToItem(stack);
                }
            }

            // Only the main-hand slot gets the HUD; this is what refreshes the countdown between
            // uses.
            if (isPlayerOwnInv && i == heldSlot) {
                renderHeldHud(notifyOwner, st, now);
            }
        }
        return shattered;
    }

    private void renderHeldHud(Player owner, LiveToolState st, long now) {
        if (owner == null) return;
        // A missing entry defaults to 0, so the HUD draws unless a suppression window is open.
        if (now < hudSuppressUntil.getOrDefault(owner.getUniqueId(), 0L)) return;

        // Warning threshold defaults to 300 seconds.
        long warnThreshold = plugin.getConfig().getLong("amethyst-arsenal.warn-under-seconds", 300L);
        boolean showHoldHud = plugin.getConfig().getBoolean("amethyst-arsenal.hold-actionbar-hud", true);

        if (st.expiresAt > 0) {
            long remSec = Math.max(0L, (st.expiresAt - now + 999L) / 1000L);
            // Warns when time is low or uses reach max(15, max / 10), e.g. 150 for 1500 uses and
            // 15 for 100. The warning ignores the hold-HUD setting.
            if (remSec <= warnThreshold || (st.maxUses > 0 && st.usesLeft <= Math.max(15, st.maxUses / 10))) {
                owner.sendActionBar(plugin.lang().unprefixed("amethyst.warn-actionbar",
                        "<#ef4444><bold>⚠ AMETHYST SELF-DESTRUCTS IN {duration} ({uses} uses left)!</bold></#ef4444>",
                        Map.of("duration", TextUtil.formatLiveCountdown(remSec),
                                "uses", st.maxUses > 0 ? String.valueOf(st.usesLeft) : "∞")));
            } else if (showHoldHud) {
                // The uses segment is omitted for unlimited tools.
                String usesPart = st.maxUses > 0 ? "<gray>⛏</gray> <white>" + st.usesLeft + "<dark_gray>/</dark_gray>" + st.maxUses + "</white>  <dark_gray>•</dark_gray>  " : "";
                owner.sendActionBar(TextUtil.mm(st.type.getDisplayName() + "  <dark_gray>•</dark_gray>  " +
                        usesPart + "<#ec4899>⏳</#ec4899> <#f59e0b>" + TextUtil.formatLiveCountdown(remSec) + "</#f59e0b>"));
            }
        } else if (showHoldHud) {
            // The dormant display shows the full lifespan and max uses waiting to start.
            String usesPart = st.maxUses > 0 ? " <dark_gray>|</dark_gray> <white>" + st.maxUses + " uses</white>" : "";
            owner.sendActionBar(TextUtil.mm(st.type.getDisplayName() +
                    "  <dark_gray>•</dark_gray>  <#38bdf8><bold>🔒 UNSEALED</bold></#38bdf8> <gray>(" +
                    TextUtil.formatLiveCountdown(st.durationSec) + usesPart + ") — Use to activate!</gray>"));
        }
    }

    private double computeIntegrityRatio(int usesLeft, int maxUses, long expiresAt, long durationSec) {
        // Unlimited uses count as 1.0, and a dormant timer also counts as 1.0. The result is the
        // worse of the two, e.g. 300 / 500 uses = 0.6 and 12 h left of 24 h = 0.5 gives 0.5.
        double usesRatio = maxUses > 0 ? Math.max(0.0, Math.min(1.0, (double) usesLeft / maxUses)) : 1.0;
        double timeRatio = 1.0;
        if (expiresAt > 0 && durationSec > 0) {
            long remMs = Math.max(0L, expiresAt - System.currentTimeMillis());
            timeRatio = Math.max(0.0, Math.min(1.0, remMs / (durationSec * 1000.0)));
        }
        return Math.min(usesRatio, timeRatio);
    }

    private int calculateTargetVanillaDamage(ItemStack item, int usesLeft, int maxUses, long expiresAt, long durationSec) {
        // Materials with no vanilla durability fall back to maxUses, matching the max damage set
        // in syncVisualDurabilityBar; if both are 0 there is no bar.
        int vanillaMax = item.getType().getMaxDurability();
        if (vanillaMax <= 0) vanillaMax = maxUses;
        if (vanillaMax <= 0) return 0;

        // A tool that is untouched and not timed shows a full bar.
        boolean active = expiresAt > 0 || (maxUses > 0 && usesLeft < maxUses);
        if (!active) return 0;

        double ratio = computeIntegrityRatio(usesLeft, maxUses, expiresAt, durationSec);
        // Damage scales with lost integrity and clamps to between 1 and max - 1, so an active tool
        // never shows a full bar and stays one short of the maximum, e.g. max 1561 at ratio 0.5
        // gives round(0.5 × 1560) = 780.
        int targetDamage = (int) Math.round((1.0 - ratio) * (vanillaMax - 1));
        return Math.max(1, Math.min(vanillaMax - 1, targetDamage));
    }

    private int syncVisualDurabilityBar(ItemStack item, ItemMeta meta, int usesLeft, int maxUses, long expiresAt, long durationSec) {
        if (meta instanceof Damageable dmg) {
            int vanillaMax = item.getType().getMaxDurability();
            // A material without vanilla durability, such as a bucket, is given a max damage of
            // maxUses and a stack size of 1 so it can show a bar. If the server rejects either
            // call, no bar is written and 0 is returned.
            if (vanillaMax <= 0 && maxUses > 0) {
                try {
                    meta.setMaxStackSize(1);
                    dmg.setMaxDamage(maxUses);
                    vanillaMax = maxUses;
                } catch (Throwable ignored) {
                    return 0;
                }
            }
            // Reached with no durability and unlimited uses, so there is nothing to show.
            if (vanillaMax <= 0) return 0;

            int targetDamage = calculateTargetVanillaDamage(item, usesLeft, maxUses, expiresAt, durationSec);
            // Returns the damage written so callers can store it as lastSyncedVanillaDamage;
            // non-damageable meta returns 0.
            dmg.setDamage(targetDamage);
            return targetDamage;
        }
        return 0;
    }

    private List<String> buildLore(AmethystToolType type, long durationSec, long expiresAt, int usesLeft, int maxUses, String activatedBy) {
        List<String> lore = new ArrayList<>();
        lore.add("<dark_gray>Timed Amethyst Artifact</dark_gray>");
        lore.add("");
        lore.add("<gray>" + type.getSummary() + "</gray>");
        if (type == AmethystToolType.SELL_AXE) {
            double mult = plugin.getConfig().getDouble("amethyst-arsenal.sell-axe-multiplier", 1.15);
            // The multiplier is shown as a whole percent bonus, e.g. 1.15 gives round(15.0) = 15,
            // shown as "+15%".
            int bonusPct = (int) Math.round((mult - 1.0) * 100);
            lore.add("<gray>Payout Multiplier:</gray> <#22c55e><bold>+" + bonusPct + "% Live Market Worth</bold></#22c55e>");
        }
        lore.add("");

        // Dormant lore shows full uses regardless of usesLeft.
        if (expiresAt <= 0) {
            lore.add("<#38bdf8><bold>🔒 STATUS: UNSEALED (DORMANT)</bold></#38bdf8>");
            lore.add("<gray>⏳ Lifespan:</gray> <#f59e0b>" + TextUtil.formatDuration(durationSec) + "</#f59e0b>");
            if (maxUses > 0) {
                lore.add("<gray>⛏ Durability:</gray> <#22c55e>" + maxUses + " / " + maxUses + " uses</#22c55e>");
            }
            lore.add("<dark_gray>(Timer & durability bar activate on first use!)</dark_gray>");
        } else {
            long remSec = Math.max(0L, (expiresAt - System.currentTimeMillis() + 999L) / 1000L);
            // Closing tags are built by turning "<" into "</", e.g. "<#ef4444>" becomes
            // "</#ef4444>"; the time turns red under 300 s.
            String color = remSec < 300L ? "<#ef4444>" : "<#f59e0b>";
            double ratio = computeIntegrityRatio(usesLeft, maxUses, expiresAt, durationSec);
            lore.add("<#ec4899><bold>⏳ EXPIRES IN:</bold></#ec4899> " + color + "<bold>" + TextUtil.formatDuration(remSec) + "</bold>" + color.replace("<", "</"));
            if (maxUses > 0) {
                // The uses turn red at the same threshold as the HUD warning, max(15, max / 10).
                String uColor = usesLeft <= Math.max(15, maxUses / 10) ? "<#ef4444>" : "<#22c55e>";
                lore.add("<#38bdf8><bold>⛏ DURABILITY:</bold></#38bdf8> " + uColor + "<bold>" + usesLeft + "</bold>" + uColor.replace("<", "</") + "<gray> / " + maxUses + " uses</gray>");
            }
            lore.add("<gray>Integrity:</gray> " + TextUtil.progressBar(ratio, 10));
            if (activatedBy != null) {
                lore.add("<gray>Unsealed by:</gray> <white>" + activatedBy + "</white>");
            }
            lore.add("<dark_gray>Hold in hand for live 1s ActionBar countdown</dark_gray>");
        }
        return lore;
    }

    public void openAmethystShop(Player player) {
        PulseGuiHolder holder = new PulseGuiHolder(PulseGuiHolder.GuiType.AMETHYST_SHOP);
        String title = plugin.styleTitle("<#a855f7><bold>✦ AMETHYST SHARD SHOP</bold></#a855f7>");
        // A 36-slot inventory tagged with a holder so click handling can recognise the shop.
        Inventory inv = Bukkit.createInventory(holder, 9 * 4, TextUtil.mm(title));
        holder.setInventory(inv);

        ItemStack border = MarketPulseManager.createPane(Material.PURPLE_STAINED_GLASS_PANE, " ");
        // Every slot gets a pane first, and the buttons below overwrite their slots.
        for (int i = 0; i < 36; i++) inv.setItem(i, border);

        // The balance is read once, so the affordability lines reflect the balance when the shop
        // opens.
        long playerShards = economy.getShards(player.getUniqueId());
        inv.setItem(4, MarketPulseManager.createButton(Material.AMETHYST_CLUSTER,
                "<#a855f7><bold>YOUR SHARDS: " + economy.formatShards(playerShards) + "</bold></#a855f7>",
                List.of("<gray>Balance:</gray> <#22c55e>" + economy.formatMoney(economy.getMoney(player)) + "</#22c55e>", "<gray>Earn Shards passively, via PvP kills, & Amethyst Rifts!</gray>", "<dark_gray>All Amethyst artifacts & Boosters arrive UNSEALED</dark_gray>", "<dark_gray>so timers never tick down until first used!</dark_gray>")));

        // Types are placed by enum order into these five slots, so the enum may hold at most five
        // constants or the loop runs past the array.
        int[] slots = {11, 12, 13, 14, 15};
        AmethystToolType[] types = AmethystToolType.values();
        long dur = getDefaultDurationSeconds();
        for (int i = 0; i < types.length; i++) {
            AmethystToolType type = types[i];
            long price = getShardPrice(type);
            int maxUses = getConfiguredMaxUses(type);

            // createTool registers a live state for each preview; it is removed at once so
            // reopening the shop does not grow the map.
            ItemStack preview = createTool(type, dur);
            ItemMeta meta = preview.getItemMeta();
            runtimeStates.remove(meta.getPersistentDataContainer().get(keyToolUid, PersistentDataType.STRING)); // a preview is never used

            List<String> extra = new ArrayList<>();
            extra.add("<dark_gray>Timed Amethyst Artifact</dark_gray>");
            extra.add("");
            extra.add("<gray>" + type.getSummary() + "</gray>");
            extra.add("<gray>⏳ Lifespan:</gray> <#f59e0b>" + TextUtil.formatDuration(dur) + "</#f59e0b> <dark_gray>(Starts on first use)</dark_gray>");
            if (maxUses > 0) {
                extra.add("<gray>⛏ Durability:</gray> <#22c55e>" + maxUses + " uses</#22c55e>");
            }
            extra.add("<gray>✦ Cost:</gray> <#a855f7><bold>" + economy.formatShards(price) + "</bold></#a855f7>");
            extra.add("");
            if (playerShards >= price) {
                extra.add("<#22c55e>▸ Click to Purchase!</#22c55e>");
            } else {
                extra.add("<#ef4444>✗ Not enough Shards!</#ef4444>");
            }
            // The shop lore replaces the tool lore that createTool wrote, adding the cost and an
            // affordability line.
            meta.lore(TextUtil.itemLore(extra));
            preview.setItemMeta(meta);
            inv.setItem(slots[i], preview);
        }

        // Prices for the other shop goods come from their own config sections with these defaults.
        long resPrice = plugin.getConfig().getLong("stash-radar.resonator-shard-price", 35L);
        long pBoostPrice = plugin.getConfig().getLong("boosters.personal-shard-price", 175L);
        long gBoostPrice = plugin.getConfig().getLong("boosters.global-shard-price", 450L);
        long jamPrice = plugin.getConfig().getLong("stash-radar.jammer-shard-price", 200L);

        inv.setItem(28, MarketPulseManager.createButton(Material.ECHO_SHARD,
                "<#38bdf8><bold>📡 BUY ECHO SEISMIC RESONATOR</bold></#38bdf8>",
                List.of("<gray>Triangulate hidden underground stashes legitimately!</gray>", "<gray>Cost:</gray> <#a855f7><bold>" + economy.formatShards(resPrice) + "</bold></#a855f7>", "", "<#38bdf8>▸ Click to Purchase Resonator</#38bdf8>")));

        inv.setItem(30, MarketPulseManager.createButton(Material.AMETHYST_CLUSTER,
                "<#38bdf8><bold>🔮 BUY PERSONAL SELL BOOSTER</bold></#38bdf8>",
                List.of("<gray>Unsealed booster multiplying YOUR Market, Quick-Sell,</gray>", "<gray>& Sell Axe payouts by</gray> <#22c55e><bold>" + plugin.getConfig().getDouble("boosters.personal-multiplier", 1.5) + "x</bold></#22c55e><gray>!</gray>", "<gray>Cost:</gray> <#a855f7><bold>" + economy.formatShards(pBoostPrice) + "</bold></#a855f7>", "", "<#38bdf8>▸ Click to Purchase Personal Booster</#38bdf8>")));

        inv.setItem(32, MarketPulseManager.createButton(Material.NETHER_STAR,
                "<#f59e0b><bold>🌟 BUY GLOBAL MARKET BOOSTER</bold></#f59e0b>",
                List.of("<gray>Unsealed server-wide sell multiplier for EVERY player!</gray>", "<gray>Players can</gray> <#38bdf8>/spulse tip</#38bdf8> <gray>you for cash rewards!</gray>", "<gray>Cost:</gray> <#a855f7><bold>" + economy.formatShards(gBoostPrice) + "</bold></#a855f7>", "", "<#f59e0b>▸ Click to Purchase Global Booster</#f59e0b>")));

        inv.setItem(34, MarketPulseManager.createButton(Material.SCULK_SHRIEKER,
                "<#ec4899><bold>🛡 BUY SCULK SIGNAL JAMMER</bold></#ec4899>",
                List.of("<gray>Deploy in your base to cloak containers from</gray>", "<gray>Seismic Radars & receive silent raid alerts!</gray>", "<gray>Cost:</gray> <#a855f7><bold>" + economy.formatShards(jamPrice) + "</bold></#a855f7>", "", "<#ec4899>▸ Click to Purchase Signal Jammer</#ec4899>")));

        // The inventory opens only after every slot has been filled.
        player.openInventory(inv);
    }
}
