/*
 * Credits player kills and locks the victim's drops to the credited killer. Damage events record,
 * for each victim, the last player who hit them and with what weapon. Hits from an Ender Crystal
 * are traced back to the player who last struck that crystal. On death, that tag or the server's
 * recorded killer decides who is credited, and that player receives shards, any bounty on the
 * victim, an optional trophy skull and a short-lived drop zone at the death spot. Items that spawn
 * inside a live zone are tagged through the bounty manager, and pickups by entities or hoppers are
 * cancelled while the tag's lock lasts.
 */
package dev.lanvevel.modules.pvp;

import dev.lanvevel.LanveVelPlugin;
import dev.lanvevel.core.EconomyBridge;
import dev.lanvevel.core.PulseGuiHolder;
import dev.lanvevel.core.TextUtil;
import dev.lanvevel.modules.ModuleManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class PvpListener implements Listener {

    private final LanveVelPlugin plugin;
    private final PvpBountyManager bountyManager;
    private final EconomyBridge economy;

    // Mapping tracking Ender Crystal UUID -> Detonating Player UUID
    private final Map<UUID, UUID> crystalDetonator = new ConcurrentHashMap<>();

    // Combat Tagging: a player hit by another player is tagged with that attacker for the next 12 seconds.
    // If they die within that window, the attacker is credited with the kill.
    private record CombatTag(UUID attackerUuid, String weaponLabel, long expiresAt) {}
    /**
     * Keyed by victim UUID. Each new PvP hit overwrites the entry, so only the latest attacker and
     * weapon count, and a death always removes the entry.
     */
    private final Map<UUID, CombatTag> lastPvpAttacker = new ConcurrentHashMap<>();

    // Zones around recent PvP deaths: items spawning inside them are loot-locked to the killer
    private record DeathDropZone(UUID worldUid, double x, double y, double z, UUID killerUuid, String killerName, long spawnCaptureUntil, long lootUnlockAt) {}
    /**
     * A copy-on-write list lets onItemSpawn remove expired zones while it iterates, because the
     * loop walks a snapshot and never throws ConcurrentModificationException.
     */
    private final List<DeathDropZone> activeDropZones = new CopyOnWriteArrayList<>();

    // Cooldowns to suppress repeated loot-lock warnings to the same player
    private final Map<UUID, Long> pickupWarnThrottle = new ConcurrentHashMap<>();

    public PvpListener(LanveVelPlugin plugin, PvpBountyManager bountyManager, EconomyBridge economy) {
        this.plugin = plugin;
        this.bountyManager = bountyManager;
        this.economy = economy;
    }

    // ── Combat Detector & Crystal Tracer ──────────────────────────────────────
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Remember which player hit an Ender Crystal, so its explosion can be traced back to them
        if (event.getEntity() instanceof EnderCrystal crystal) {
            // An arrow shot by a player also counts, since extractPlayerAttacker resolves the
            // projectile's shooter.
            Player trigger = extractPlayerAttacker(event.getDamager());
            if (trigger != null) {
                crystalDetonator.put(crystal.getUniqueId(), trigger.getUniqueId());
            }
            // Damage to the crystal itself never reaches the player-tagging logic below.
            return;
        }

        // Handle direct combat damage dealt to a player
        if (event.getEntity() instanceof Player victim) {
            Player attacker = null;
            String weapon = "Melee";

            // 1. Check if the damage came from an Ender Crystal
            if (event.getDamager() instanceof EnderCrystal crystal) {
                // If no player struck this crystal, no detonator is found, attacker stays null and
                // no tag is written.
                UUID detId = crystalDetonator.get(crystal.getUniqueId());
                if (detId != null) {
                    // Bukkit.getPlayer returns null for an offline detonator, and in that case no
                    // tag is written.
                    attacker = Bukkit.getPlayer(detId);
                    weapon = "End Crystal";
                }
            } else {
                // 2. Direct hit or shot
                attacker = extractPlayerAttacker(event.getDamager());
                if (attacker != null) {
                    if (event.getDamager() instanceof Projectile proj) {
                        // The label comes from the projectile entity type, such as ARROW, so the
                        // held bow or crossbow is not what gets named.
                        weapon = TextUtil.prettyMaterial(proj.getType().name());
                    } else {
                        ItemStack hand = attacker.getInventory().getItemInMainHand();
                        weapon = hand.getType().isAir() ? "Unarmed" : TextUtil.prettyMaterial(hand.getType().name());
                    }
                }
            }

            // A player hurt by their own arrow or crystal is never tagged with themselves.
            if (attacker != null && !attacker.getUniqueId().equals(victim.getUniqueId())) {
                // For example, a hit at time 1000 ms expires at 13000 ms, and a death at exactly
                // 13000 ms still counts because onPlayerDeath compares with <=.
                lastPvpAttacker.put(victim.getUniqueId(), new CombatTag(attacker.getUniqueId(), weapon, System.currentTimeMillis() + 12000)); // 12 sec grace period
            }
        }
    }

    /**
     * Returns a player only for a direct player hit or a projectile whose shooter is a player.
     * Mobs, and projectiles fired by non-players, yield null.
     */
    private Player extractPlayerAttacker(Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile proj && proj.getShooter() instanceof Player shooter) return shooter;
        return null;
    }

    // ── Death Harvester: rewards + Loot-Guard drop setup ─────────────────────
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // All death handling is skipped when the loot-guard module is off, and that includes the
        // shard reward and bounty claims.
        if (!plugin.getModuleManager().isEnabled(ModuleManager.PulseModule.PVP_LOOTGUARD)) return;

        Player victim = event.getPlayer();
        long now = System.currentTimeMillis();

        // Check if the victim was killed by PvP (or PvE attacker tag within 12s)
        Player killer = victim.getKiller();
        String weaponLabel = "PvP";

        // The tag is removed even when it has expired, so it can never credit a later death.
        CombatTag tag = lastPvpAttacker.remove(victim.getUniqueId());
        // A live tag's weapon label takes precedence even when the server also recorded a killer.
        if (tag != null && now <= tag.expiresAt()) {
            if (killer == null) {
                // The tagged attacker is used only when the server recorded no killer, and it
                // stays null if that player is offline.
                killer = Bukkit.getPlayer(tag.attackerUuid());
            }
            weaponLabel = tag.weaponLabel();
        } else if (killer != null) {
            // Without a live tag, the label falls back to whatever the killer holds at the moment
            // of death.
            ItemStack hand = killer.getInventory().getItemInMainHand();
            weaponLabel = hand.getType().isAir() ? "Unarmed" : TextUtil.prettyMaterial(hand.getType().name());
        }

        // If it is neither PvP nor recently attacked, skip
        if (killer == null || killer.getUniqueId().equals(victim.getUniqueId())) return;

        // 1. Award custom Shards elimination bonus to the killer!
        long shardReward = plugin.getConfig().getLong("general.pvp-kill-shards-reward", 10L);
        // A configured reward of zero or less disables the shard payout.
        if (shardReward > 0) {
            economy.addShards(killer.getUniqueId(), shardReward);
            killer.sendActionBar(TextUtil.mm("<#a855f7><bold>+ " + economy.formatShards(shardReward) + " (PvP Elimination)</bold></#a855f7>"));
        }

        // 2. Claim hunting bounties placed on the victim
        double claimedBounty = bountyManager.tryClaimBounty(killer, victim, weaponLabel);

        // 3. Drop a custom Victim Skull trophy representing the Elimination
        if (plugin.getConfig().getBoolean("pvp-lootguard.drop-trophy-skull", true)) {
            ItemStack trophySkull = bountyManager.createTrophySkull(victim, killer, weaponLabel, claimedBounty);
            // The skull is added before the drop check below, so with trophies enabled the drops
            // list is never empty there.
            event.getDrops().add(trophySkull);
        }

        // 4. Register Loot-Guard Safe-drop radius
        long lockSec = plugin.getConfig().getLong("pvp-lootguard.loot-lock-seconds", 15L);
        // A zone is created only when the lock time is positive, there is at least one drop and
        // the location has a world.
        if (lockSec > 0 && !event.getDrops().isEmpty() && victim.getLocation().getWorld() != null) {
            Location loc = victim.getLocation();
            // Purge expired zones
            activeDropZones.removeIf(z -> now > z.spawnCaptureUntil());
            // The zone holds two deadlines. Items are captured only within 250 ms of the death,
            // while the lock itself lasts longer; with the default 15 s it ends at now + 15000.
            activeDropZones.add(new DeathDropZone(
                    loc.getWorld().getUID(),
                    loc.getX(), loc.getY(), loc.getZ(),
                    killer.getUniqueId(),
                    killer.getName(),
                    now + 250, // short window in which spawning drops are captured
                    now + (lockSec * 1000L)
            ));

            // The key's text is used when the language file has no override, and {victim} and
            // {seconds} are filled from the map.
            killer.sendMessage(plugin.lang().msg("pvp.lootguard-killer-notice",
                    "<#38bdf8>🔒 Loot-Guard Active:</#38bdf8> <white>{victim}'s</white> <gray>drops are locked exclusively to you for</gray> <#22c55e>{seconds}s</#22c55e>!",
                    Map.of(
                    "victim", victim.getName(),
                    "seconds", String.valueOf(lockSec)
            )));
        }
    }

    /**
     * LOWEST priority tags the item before later handlers see it. No module check is needed here
     * because zones are only created while the module is enabled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
        if (activeDropZones.isEmpty()) return;

        long now = System.currentTimeMillis();
        Location loc = event.getLocation();
        if (loc.getWorld() == null) return;

        // Search for matching death zones
        for (DeathDropZone zone : activeDropZones) {
            // Expired zones are pruned as they are encountered.
            if (now > zone.spawnCaptureUntil()) {
                activeDropZones.remove(zone);
                continue;
            }
            if (!zone.worldUid().equals(loc.getWorld().getUID())) continue;

            // 3.5-block capture radius
            double dx = loc.getX() - zone.x();
            double dy = loc.getY() - zone.y();
            double dz = loc.getZ() - zone.z();
            // 12.25 is 3.5 squared, which avoids a square root. An offset of (2,2,2) gives 12 and
            // is captured; (3,2,0) gives 13 and is not.
            if (dx * dx + dy * dy + dz * dz <= 12.25) {
                // Item captured! Tag it.
                bountyManager.tagDroppedLootEntity(
                        event.getEntity(),
                        zone.killerUuid(),
                        zone.killerName(),
                        zone.lootUnlockAt()
                );
                // When zones overlap, the first matching zone in insertion order claims the item.
                break;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPickup(EntityPickupItemEvent event) {
        if (!plugin.getModuleManager().isEnabled(ModuleManager.PulseModule.PVP_LOOTGUARD)) return;

        Entity picker = event.getEntity();
        // A positive result means the lock blocks this particular picker.
        long remMs = bountyManager.getRemainingLootLockMs(event.getItem(), picker.getUniqueId());

        if (remMs > 0) {
            event.setCancelled(true);
            if (picker instanceof Player scavenger) {
                long now = System.currentTimeMillis();
                long nextMsg = pickupWarnThrottle.getOrDefault(scavenger.getUniqueId(), 0L);
                // Warnings go to a given player at most once every 1500 ms, while the cancellation
                // itself happens on every attempt.
                if (now >= nextMsg) {
                    pickupWarnThrottle.put(scavenger.getUniqueId(), now + 1500);
                    // Rounds up to whole seconds: 1001 ms shows as 2s and 1000 ms as 1s.
                    long remSec = (remMs + 999) / 1000;
                    String winner = bountyManager.getLockedKillerName(event.getItem());
                    scavenger.sendActionBar(TextUtil.mm(
                            "<#ef4444>🔒 PvP Loot locked to <bold>" + winner + "</bold> (" + remSec + "s)!</#ef4444>"));
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHopperPickup(InventoryPickupItemEvent event) {
        if (!plugin.getModuleManager().isEnabled(ModuleManager.PulseModule.PVP_LOOTGUARD)) return;
        if (!plugin.getConfig().getBoolean("pvp-lootguard.block-hopper-steal", true)) return;
        
        // Hoppers have no picker, so null is passed and the lock applies to the container as to
        // any non-owner.
        if (bountyManager.getRemainingLootLockMs(event.getItem(), null) > 0) {
            event.setCancelled(true);
        }
    }

    // ── GUI Interaction Handlers ──────────────────────────────────────────────
    @EventHandler
    public void onBountyGuiClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof PulseGuiHolder holder)) return;
        if (holder.getGuiType() != PulseGuiHolder.GuiType.BOUNTY_BOARD) return;

        // Every click is cancelled while the board is open, including clicks in the player's own
        // inventory, so no item can be moved in or out.
        event.setCancelled(true);
        if (event.getClickedInventory() != top) return;

        ItemStack clicked = event.getCurrentItem();
        // Only arrow items act as buttons. Slot 45 goes to the previous page and slot 53 to the
        // next, and the new page number is passed on without bounds checks here.
        if (clicked == null || clicked.getType() != Material.ARROW) return;

        if (event.getSlot() == 45) {
            bountyManager.openBountyBoardGui(player, holder.getPage() - 1);
        } else if (event.getSlot() == 53) {
            bountyManager.openBountyBoardGui(player, holder.getPage() + 1);
        }
    }
}
