/*
 * Creates and runs consumable sell boosters: it builds personal and global booster items that keep
 * their kind, multiplier, duration and a random id in persistent data, and a main-hand right-click
 * consumes one item to start a timed booster. Personal boosters sit in a per-player concurrent
 * map, while at most one global booster and its boss bar are held in volatile fields.
 * getEffectiveSellMultiplier multiplies whichever boosters are still live and clamps the product
 * to a configured cap. tickBoosters prunes expired entries, ends the global booster and refreshes
 * its bar. While a global booster runs, other players can tip its activator once per booster
 * session.
 */
package dev.lanvevel.modules.boosters;

import dev.lanvevel.LanveVelPlugin;
import dev.lanvevel.core.EconomyBridge;
import dev.lanvevel.core.TextUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class BoosterManager implements Listener {

    private final LanveVelPlugin plugin;
    private final EconomyBridge economy;
    
    /**
     * Persistent-data keys written by buildBoosterItem; onInteract reads the kind, multiplier and
     * duration back from a held item with these same keys.
     */
    private final NamespacedKey keyBoosterKind;
    private final NamespacedKey keyBoosterMult;
    private final NamespacedKey keyBoosterDurationSec;
    private final NamespacedKey keyBoosterUid;

    /**
     * Times are epoch milliseconds from System.currentTimeMillis; sessionId is a fresh random UUID
     * for each activation and scopes tips to that activation.
     */
    public record ActiveBooster(UUID activatorUuid, String activatorName, double multiplier, long startedAt, long expiresAt, String sessionId) {}
    /**
     * Keyed by player UUID; an entry can outlive its expiry until tickBoosters or a multiplier
     * lookup removes it, so readers compare expiresAt against the current time.
     */
    private final Map<UUID, ActiveBooster> personalBoosters = new ConcurrentHashMap<>();
    /**
     * Null when no global booster exists; an expired value may linger until the next tickBoosters
     * call, so every reader also checks expiresAt.
     */
    private volatile ActiveBooster globalBooster = null;
    private volatile BossBar globalBossBar = null;
    /**
     * Holds sessionId:playerUuid strings; Set.add returning false is how a repeat tip within the
     * same session is detected.
     */
    private final Set<String> tippedKeys = ConcurrentHashMap.newKeySet();

    public BoosterManager(LanveVelPlugin plugin, EconomyBridge economy) {
        this.plugin = plugin;
        this.economy = economy;

        this.keyBoosterKind = new NamespacedKey(plugin, "booster_kind");
        this.keyBoosterMult = new NamespacedKey(plugin, "booster_mult");
        this.keyBoosterDurationSec = new NamespacedKey(plugin, "booster_duration_sec");
        this.keyBoosterUid = new NamespacedKey(plugin, "booster_uid");
    }

    /**
     * Multiplier and duration are read from config when the item is built, so the item keeps those
     * values even if config later changes; the defaults are 1.5x for 1800 seconds.
     */
    public ItemStack createPersonalBoosterItem() {
        double mult = plugin.getConfig().getDouble("boosters.personal-multiplier", 1.5D);
        long durSec = plugin.getConfig().getLong("boosters.personal-duration-seconds", 1800L);
        return buildBoosterItem("PERSONAL", Material.AMETHYST_CLUSTER, "<#38bdf8><bold>🔮 PERSONAL SELL BOOSTER (" + mult + "x)</bold></#38bdf8>", mult, durSec, false);
    }

    public ItemStack createGlobalBoosterItem() {
        double mult = plugin.getConfig().getDouble("boosters.global-multiplier", 2.0D);
        long durSec = plugin.getConfig().getLong("boosters.global-duration-seconds", 900L);
        return buildBoosterItem("GLOBAL", Material.NETHER_STAR, "<#f59e0b><bold>🌟 GLOBAL MARKET BOOSTER (" + mult + "x)</bold></#f59e0b>", mult, durSec, true);
    }

    /**
     * The random booster_uid gives every built item distinct persistent data, so two otherwise
     * identical boosters do not carry identical metadata.
     */
    private ItemStack buildBoosterItem(String kind, Material mat, String rawTitle, double mult, long durSec, boolean global) {
        ItemStack stack = new ItemStack(mat);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(TextUtil.itemMm(plugin.styleTitle(rawTitle)));
        // A hidden Unbreaking enchantment adds the enchantment glint without showing an enchant
        // line.
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(keyBoosterKind, PersistentDataType.STRING, kind);
        pdc.set(keyBoosterMult, PersistentDataType.DOUBLE, mult);
        pdc.set(keyBoosterDurationSec, PersistentDataType.LONG, durSec);
        pdc.set(keyBoosterUid, PersistentDataType.STRING, UUID.randomUUID().toString());

        meta.lore(TextUtil.itemLore(List.of(
                "<dark_gray>Unsealed Economy Booster</dark_gray>",
                "",
                global ? "<gray>Boosts Market Pulse, Quick-Sell & Sell Axe</gray>" : "<gray>Boosts all of YOUR Market Pulse, Quick-Sell</gray>",
                global ? "<gray>payouts for</gray> <#22c55e><bold>EVERY ONLINE PLAYER</bold></#22c55e><gray>!</gray>" : "<gray>& Sell Axe payouts personally!</gray>",
                "",
                "<gray>Multiplier:</gray> <#22c55e><bold>" + mult + "x Sell Value</bold></#22c55e>",
                "<gray>Duration:</gray> <#f59e0b><bold>" + TextUtil.formatDuration(durSec) + "</bold></#f59e0b>",
                "<#38bdf8>🔒 UNSEALED — Safe to trade or store!</#38bdf8>",
                "",
                "<#a855f7>▸ Right-Click in hand to Activate!</#a855f7>"
        )));
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Returns null for null, air or meta-less items, or for items without the kind key; a non-null
     * result is what marks an item as a booster.
     */
    public String getBoosterKind(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(keyBoosterKind, PersistentDataType.STRING);
    }

    /**
     * Starts at 1.0 and multiplies in each live booster, so with none the result is 1.0. For
     * example, a 2.0 global and a 1.5 personal give 3.0, below the default cap of 3.5, while 2.0
     * and 2.0 give 4.0, which is clamped to 3.5.
     */
    public double getEffectiveSellMultiplier(Player player) {
        long now = System.currentTimeMillis();
        double mult = 1.0D;

        ActiveBooster g = globalBooster;
        if (g != null && now < g.expiresAt()) {
            mult *= g.multiplier();
        }

        if (player != null) {
            ActiveBooster p = personalBoosters.get(player.getUniqueId());
            if (p != null) {
                if (now < p.expiresAt()) {
                    mult *= p.multiplier();
                } else {
                    // An expired personal entry is dropped here at once rather than waiting for
                    // tickBoosters.
                    personalBoosters.remove(player.getUniqueId());
                }
            }
        }
        // The cap is floored at 1.0, so a configured cap below 1 (for example 0.5) still returns
        // 1.0 and cannot push sale values below normal.
        double cap = Math.max(1.0D, plugin.getConfig().getDouble("boosters.max-combined-multiplier", 3.5D));
        return Math.min(cap, mult);
    }

    /**
     * Each call removes expired personal boosters. It then either ends an expired global booster,
     * clearing the bar and broadcasting once because globalBooster becomes null, or updates the
     * live bar's progress and countdown.
     */
    public void tickBoosters() {
        long now = System.currentTimeMillis();
        personalBoosters.entrySet().removeIf(e -> now >= e.getValue().expiresAt());

        ActiveBooster g = globalBooster;
        if (g == null) return;
        if (now >= g.expiresAt()) {
            globalBooster = null;
            clearBossBar();
            Bukkit.broadcast(TextUtil.mm(plugin.prefix() + "<#f59e0b>The Global Market Booster activated by <white>" + g.activatorName() + "</white> has ended!</#f59e0b>"));
            return;
        }

        BossBar bar = globalBossBar;
        if (bar != null) {
            // totalMs is floored at 1000 so a zero-length booster cannot divide by zero; for
            // example, a 900000 ms booster with 450000 ms left yields progress 0.5.
            long totalMs = Math.max(1000L, g.expiresAt() - g.startedAt());
            long remMs = Math.max(0L, g.expiresAt() - now);
            float progress = Math.max(0.0F, Math.min(1.0F, (float) remMs / totalMs));
            // Rounds remaining seconds up, so 1500 ms left shows as 2 seconds and the countdown
            // never reads zero while the booster is live.
            long remSec = (remMs + 999L) / 1000L;
            bar.progress(progress);
            bar.name(TextUtil.mm("<#f59e0b><bold>🌟 " + g.multiplier() + "x GLOBAL SELL BOOSTER</bold></#f59e0b> <gray>by</gray> <white>" + g.activatorName() + "</white> <dark_gray>•</dark_gray> <#22c55e>" + TextUtil.formatLiveCountdown(remSec) + "</#22c55e> <dark_gray>(/spulse tip)</dark_gray>"));
        }
    }

    public void shutdown() {
        clearBossBar();
    }

    /**
     * The field is nulled before hiding, so readers such as onJoin no longer pick up the bar that
     * is being torn down.
     */
    private void clearBossBar() {
        BossBar bar = globalBossBar;
        globalBossBar = null;
        if (bar != null) {
            for (Player p : Bukkit.getOnlinePlayers()) p.hideBossBar(bar);
        }
    }

    /**
     * Checks run in order: a live global booster must exist, the tipper must not be its activator,
     * and the tipper must not already have tipped in this session; rewards are paid only after all
     * three pass.
     */
    public void handleTipCommand(Player tipper) {
        ActiveBooster g = globalBooster;
        long now = System.currentTimeMillis();
        if (g == null || now >= g.expiresAt()) {
            tipper.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>There is no active Global Market Booster right now!</#ef4444>"));
            return;
        }
        if (g.activatorUuid().equals(tipper.getUniqueId())) {
            tipper.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>You cannot tip your own Global Booster!</#ef4444>"));
            return;
        }
        String tipKey = g.sessionId() + ":" + tipper.getUniqueId();
        // The key is recorded before any money moves, so a second tip in the same session is
        // refused; a new activation has a new sessionId and allows tipping again.
        if (!tippedKeys.add(tipKey)) {
            tipper.sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b>You already tipped " + g.activatorName() + " during this Global Booster!</#f59e0b>"));
            return;
        }

        double tipRewardToSponsor = plugin.getConfig().getDouble("boosters.tip-sponsor-reward-money", 500.0D);
        long tipperShardReward = plugin.getConfig().getLong("boosters.tip-sender-reward-shards", 2L);

        // Money goes to the activator through an OfflinePlayer, so it is paid even when they are
        // offline; shards are granted only for a positive configured amount.
        economy.depositMoney(Bukkit.getOfflinePlayer(g.activatorUuid()), tipRewardToSponsor);
        if (tipperShardReward > 0L) {
            economy.addShards(tipper.getUniqueId(), tipperShardReward);
        }

        tipper.sendMessage(TextUtil.mm(plugin.prefix() + "<#22c55e>You tipped <bold>" + g.activatorName() + "</bold> (" + economy.formatMoney(tipRewardToSponsor) + ") and received <#a855f7><bold>+" + economy.formatShards(tipperShardReward) + "</bold></#a855f7>!</#22c55e>"));
        tipper.playSound(tipper.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0F, 1.3F);

        Player sponsorOnline = Bukkit.getPlayer(g.activatorUuid());
        if (sponsorOnline != null && sponsorOnline.isOnline()) {
            // Sponsor feedback runs on the sponsor's own entity scheduler rather than in the
            // tipper's context, and is sent only when the sponsor is online.
            sponsorOnline.getScheduler().run(plugin, t -> {
                sponsorOnline.sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b><white>" + tipper.getName() + "</white> tipped you <#22c55e><bold>+" + economy.formatMoney(tipRewardToSponsor) + "</bold></#22c55e> for your Global Booster!</#f59e0b>"));
                sponsorOnline.playSound(sponsorOnline.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.8F, 1.4F);
            }, null);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        // Only main-hand right clicks count, so the off-hand copy of the same click cannot consume
        // a second booster.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();
        String kind = getBoosterKind(hand);
        if (kind == null) return;

        // The event is cancelled for any booster item, so the click does not also use the targeted
        // block.
        event.setCancelled(true);
        PersistentDataContainer pdc = hand.getItemMeta().getPersistentDataContainer();
        // Fallbacks of 1.5x and 900 seconds apply if the item lacks these keys; the duration is
        // later converted to milliseconds, so 1800 s becomes an expiry of now + 1,800,000.
        double mult = pdc.getOrDefault(keyBoosterMult, PersistentDataType.DOUBLE, 1.5D);
        long durSec = pdc.getOrDefault(keyBoosterDurationSec, PersistentDataType.LONG, 900L);
        long now = System.currentTimeMillis();

        if ("PERSONAL".equalsIgnoreCase(kind)) {
            ActiveBooster existing = personalBoosters.get(player.getUniqueId());
            // A still-live personal booster blocks activation without consuming the item; an
            // expired entry is simply overwritten.
            if (existing != null && now < existing.expiresAt()) {
                player.sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b>You already have an active Personal Booster (" + TextUtil.formatLiveCountdown((existing.expiresAt() - now) / 1000L) + " left)!</#f59e0b>"));
                return;
            }
            hand.setAmount(hand.getAmount() - 1);
            personalBoosters.put(player.getUniqueId(), new ActiveBooster(player.getUniqueId(), player.getName(), mult, now, now + (durSec * 1000L), UUID.randomUUID().toString()));
            player.sendMessage(TextUtil.mm(plugin.prefix() + "<#38bdf8><bold>🔮 PERSONAL BOOSTER ACTIVATED!</bold></#38bdf8> <gray>All your Market sales earn</gray> <#22c55e><bold>" + mult + "x</bold></#22c55e> <gray>for</gray> <#f59e0b>" + TextUtil.formatDuration(durSec) + "</#f59e0b>!"));
            player.playSound(player.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 1.0F, 1.25F);
            plugin.audit().logEvent("BOOSTER", player.getName() + " activated Personal Booster (" + mult + "x, " + durSec + "s)");
        } else if ("GLOBAL".equalsIgnoreCase(kind)) {
            // The live-check and the assignment of the global booster happen under this object's
            // lock, so two simultaneous activations cannot both pass the check and both consume an
            // item.
            synchronized (this) {
                ActiveBooster existing = globalBooster;
                if (existing != null && now < existing.expiresAt()) {
                    player.sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b>A Global Market Booster is already active (" + TextUtil.formatLiveCountdown((existing.expiresAt() - now) / 1000L) + " left)!</#f59e0b>"));
                    return;
                }

                hand.setAmount(hand.getAmount() - 1);
                ActiveBooster next = new ActiveBooster(player.getUniqueId(), player.getName(), mult, now, now + (durSec * 1000L), UUID.randomUUID().toString());
                globalBooster = next;
            }
            // Any bar left over from a previous global booster is hidden before the new one is
            // created and shown to everyone online.
            clearBossBar();

            BossBar bar = BossBar.bossBar(TextUtil.mm("<#f59e0b><bold>🌟 " + mult + "x GLOBAL SELL BOOSTER</bold></#f59e0b> <gray>by</gray> <white>" + player.getName() + "</white>"), 1.0F, BossBar.Color.YELLOW, BossBar.Overlay.NOTCHED_10);
            globalBossBar = bar;
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.showBossBar(bar);
                // Each player's sound is scheduled on that player's own entity scheduler.
                p.getScheduler().run(plugin, t -> p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.85F, 1.2F), null);
            }

            Bukkit.broadcast(TextUtil.mm(plugin.prefix() + "<#f59e0b><bold>🌟 GLOBAL MARKET BOOSTER!</bold></#f59e0b> <white>" + player.getName() + "</white> <gray>activated a server-wide</gray> <#22c55e><bold>" + mult + "x Sell Multiplier</bold></#22c55e> <gray>for</gray> <#f59e0b>" + TextUtil.formatDuration(durSec) + "</#f59e0b>! <gray>Type</gray> <#38bdf8><bold>/spulse tip</bold></#38bdf8> <gray>for free Shards!</gray>"));
            plugin.audit().logEvent("GLOBAL_BOOSTER", player.getName() + " activated Global Booster (" + mult + "x, " + durSec + "s)");
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Late joiners see the current bar only while the global booster is still live.
        BossBar bar = globalBossBar;
        ActiveBooster g = globalBooster;
        if (bar != null && g != null && System.currentTimeMillis() < g.expiresAt()) {
            event.getPlayer().showBossBar(bar);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Hides the bar from the leaving player whenever one exists.
        BossBar bar = globalBossBar;
        if (bar != null) event.getPlayer().hideBossBar(bar);
    }
}
