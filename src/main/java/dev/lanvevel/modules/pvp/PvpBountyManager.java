/*
 * Keeps an in-memory table of bounties keyed by target UUID, which is loaded from the data store's
 * raw YAML on construction and exported by serializeBounties for saving. placeBounty withdraws the
 * sponsor's full amount, adds the taxed remainder to the target's pooled entry and marks the store
 * dirty. tryClaimBounty removes the whole pool on a kill and deposits it to the killer, subject to
 * a same-IP check and a per killer-victim cooldown held only in memory. The class also builds
 * trophy heads, stamps killer identity and an unlock time onto dropped item entities so pickup can
 * be gated, and renders a paged board GUI of bounties sorted by reward.
 */
package dev.lanvevel.modules.pvp;

import dev.lanvevel.LanveVelPlugin;
import dev.lanvevel.core.DataStore;
import dev.lanvevel.core.EconomyBridge;
import dev.lanvevel.core.PulseGuiHolder;
import dev.lanvevel.core.TextUtil;
import dev.lanvevel.modules.market.MarketPulseManager;

import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Bounty Engine
 * ------------------------
 * 1. Accepts player-on-player bounty contributions (escrowed after withdrawal from the sponsor).
 * 2. Applies a configurable tax on contributions (default 8%).
 * 3. Blocks same-IP bounty-claim farming.
 * 4. Enforces PvP pair-claim cooldowns.
 * 5. Creates player-head Trophy Skulls with kill details.
 * 6. Tags dropped items with killer ownership and a loot-guard unlock timestamp.
 */
public class PvpBountyManager {
   private final LanveVelPlugin plugin;
   private final DataStore dataStore;
   private final EconomyBridge economy;
   /**
    * These are persistent data keys under the plugin namespace. The loot keys are written on item
    * entities by tagDroppedLootEntity and read back by the pickup checks; the trophy key goes on
    * skull items.
    */
   private final NamespacedKey keyLootKillerUuid;
   private final NamespacedKey keyLootKillerName;
   private final NamespacedKey keyLootUnlockAt;
   private final NamespacedKey keyTrophyId;

   /** Map of target UUID -> BountyEntry */
   private final Map<UUID, BountyEntry> bounties = new ConcurrentHashMap<>();
   /** Map of "KillerUUID:TargetUUID" -> time (ms) when the pair may claim again */
   private final Map<String, Long> pairClaimCooldowns = new ConcurrentHashMap<>();
   /**
    * Gives a minute-resolution stamp for trophy lore, formatted from the server's local time
    * through LocalDateTime.now().
    */
   private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

   /**
    * The keys are created before loadBounties runs, and loadBounties runs last so the map is
    * filled from disk before the manager is used.
    */
   public PvpBountyManager(LanveVelPlugin plugin, DataStore dataStore, EconomyBridge economy) {
      this.plugin = plugin;
      this.dataStore = dataStore;
      this.economy = economy;
      this.keyLootKillerUuid = new NamespacedKey(plugin, "loot_killer_uuid");
      this.keyLootKillerName = new NamespacedKey(plugin, "loot_killer_name");
      this.keyLootUnlockAt = new NamespacedKey(plugin, "loot_unlock_at");
      this.keyTrophyId = new NamespacedKey(plugin, "pvp_trophy_id");
      this.loadBounties();
   }

   /**
    * Rebuilds the map from the "bounties" section, with one child per target UUID string. Keys
    * that are not valid UUIDs throw IllegalArgumentException and are skipped, and entries with a
    * non-positive reward are dropped. Missing fields fall back to "Unknown", 0, one contributor
    * and the current time.
    */
   public void loadBounties() {
      // Clearing first makes a reload replace the map rather than merge into it, so entries
      // removed on disk also disappear from memory.
      this.bounties.clear();
      YamlConfiguration yaml = this.dataStore.readRawYaml();
      ConfigurationSection sec = yaml.getConfigurationSection("bounties");
      if (sec == null) return;
      for (String key : sec.getKeys(false)) {
         ConfigurationSection node = sec.getConfigurationSection(key);
         if (node == null) continue;
         try {
            UUID targetUuid = UUID.fromString(key);
            String name = node.getString("name", "Unknown");
            double reward = node.getDouble("reward", 0.0);
            int contrib = node.getInt("contributors", 1);
            long updated = node.getLong("updated-at", System.currentTimeMillis());
            if (reward > 0.0) {
               this.bounties.put(targetUuid, new BountyEntry(targetUuid, name, reward, contrib, updated));
            }
         } catch (IllegalArgumentException ignored) {}
      }
   }

   /**
    * Produces the same layout that loadBounties reads: UUID string mapped to name, reward,
    * contributors and updated-at. Empty pools are skipped so they are not written back.
    */
   public Map<String, Object> serializeBounties() {
      Map<String, Object> out = new HashMap<>();
      for (BountyEntry b : this.bounties.values()) {
         if (b.totalReward <= 0.0) continue;
         Map<String, Object> entry = new HashMap<>();
         entry.put("name", b.targetName);
         entry.put("reward", b.totalReward);
         entry.put("contributors", b.contributors);
         entry.put("updated-at", b.updatedAt);
         out.put(b.targetUuid.toString(), entry);
      }
      return out;
   }

   /**
    * Returns null when the target has no entry.
    */
   public BountyEntry getBountyEntry(UUID targetUuid) {
      return this.bounties.get(targetUuid);
   }

   /**
    * Places a bounty from sponsor to target. Deducts escrow tax & sends formatted broadcast.
    */
   public boolean placeBounty(Player sponsor, OfflinePlayer target, double grossAmount) {
      // Checks run in the order self, then minimum, then funds, so the withdrawal is attempted
      // only after the first two pass.
      if (sponsor.getUniqueId().equals(target.getUniqueId())) {
         sponsor.sendMessage(this.plugin.lang().msg("pvp.bounty-self-error", "<#ef4444>You cannot place a bounty on yourself!</#ef4444>", Map.of()));
         return false;
      }
      // The minimum is compared against the gross amount, before tax.
      double min = this.plugin.getConfig().getDouble("pvp-lootguard.bounty-min-amount", 1000.0);
      if (grossAmount < min) {
         sponsor.sendMessage(this.plugin.lang().msg("pvp.bounty-min-error", "<#ef4444>Minimum bounty amount is {amount}!</#ef4444>", Map.of("amount", this.economy.formatMoney(min))));
         return false;
      }
      if (!this.economy.withdrawMoney(sponsor, grossAmount)) {
         sponsor.sendMessage(this.plugin.lang().msg("general.not-enough-money", "<#ef4444>Insufficient funds! You need <white>{amount}</white>.</#ef4444>", Map.of("amount", this.economy.formatMoney(grossAmount))));
         return false;
      }
      // Apply commission/tax loss
      double taxPct = Math.max(0.0, Math.min(50.0, this.plugin.getConfig().getDouble("pvp-lootguard.bounty-tax-percent", 8.0)));
      // The tax is clamped to 0–50%. With the default 8%, a gross contribution of 1000 adds 1000 ×
      // 0.92 = 920 to the pool. The other 80 is withdrawn from the sponsor but not credited
      // anywhere in this method.
      double netAdded = grossAmount * (1.0 - (taxPct / 100.0));

      // Offline players may have no known name, hence the fallback.
      String tName = target.getName() != null ? target.getName() : "Player";
      // compute makes create-or-add a single step per key on the ConcurrentHashMap. A first
      // contribution starts an entry with one contributor. Later ones add to the total, bump the
      // count (repeat sponsors included) and refresh the name and time.
      BountyEntry updated = this.bounties.compute(target.getUniqueId(), (uuid, cur) -> {
         if (cur == null) return new BountyEntry(uuid, tName, netAdded, 1, System.currentTimeMillis());
         cur.targetName = tName;
         cur.totalReward += netAdded;
         cur.contributors++;
         cur.updatedAt = System.currentTimeMillis();
         return cur;
      });
      // This only flags the store as changed; nothing is written here.
      this.dataStore.markDirty();

      // The broadcast and the webhook report the net amount added, not the gross amount the
      // sponsor paid.
      String fmtAdded = this.economy.formatMoney(netAdded);
      String fmtTotal = this.economy.formatMoney(updated.totalReward);
      Bukkit.broadcast(this.plugin.lang().msg("pvp.bounty-placed-broadcast",
          "<#ef4444><bold>🎯 BLOOD BOUNTY!</bold></#ef4444> <white>{player}</white> <gray>placed</gray> <#22c55e><bold>{amount}</bold></#22c55e> <gray>on</gray> <#f59e0b><bold>{target}</bold></#f59e0b> <dark_gray>(Total: {total})</dark_gray>!",
          Map.of("player", sponsor.getName(), "amount", fmtAdded, "target", tName, "total", fmtTotal)));
      this.plugin.webhooks().notifyBountyPlaced(sponsor.getName(), tName, netAdded, updated.totalReward, fmtAdded, fmtTotal);
      return true;
   }

   /**
    * If a valid bounty exists on the victim, credits the killer's wallet,
    * writes cooldowns, logs to audit, broadcasts, and sends to webhooks.
    */
   public double tryClaimBounty(Player killer, Player victim, String weaponLabel) {
      // Returns the amount paid, or 0 when nothing is claimed. A self-kill and a missing or empty
      // pool return before any check that messages the killer.
      if (killer.getUniqueId().equals(victim.getUniqueId())) return 0.0;
      BountyEntry entry = this.bounties.get(victim.getUniqueId());
      if (entry == null || entry.totalReward <= 0.0) return 0.0;

      // Anti-abuse IP check
      if (this.plugin.getConfig().getBoolean("pvp-lootguard.bounty-same-ip-block", true)) {
         // Compares both players' host addresses. If the killer's address is unknown (null), the
         // check lets the claim through rather than blocking it.
         String kIp = this.extractIp(killer);
         String vIp = this.extractIp(victim);
         if (kIp != null && kIp.equals(vIp)) {
            killer.sendMessage(this.plugin.lang().msg("pvp.bounty-same-ip-blocked", "<#ef4444>Anti-Abuse: Bounties cannot be claimed from an identical IP address!</#ef4444>", Map.of()));
            return 0.0;
         }
      }

      // Pair Cooldown Check
      long now = System.currentTimeMillis();
      // The cooldown is read from config in minutes on every claim, and an absolute ready time is
      // stored. For example, the default 30 gives now + 30 × 60 × 1000 = now + 1,800,000 ms.
      long cdMin = this.plugin.getConfig().getLong("pvp-lootguard.bounty-pair-cooldown-minutes", 30L);
      // The key is ordered killer:victim, so the reverse pairing has its own separate cooldown.
      String pairKey = killer.getUniqueId() + ":" + victim.getUniqueId();
      // No entry means a ready time of 0, which is always claimable. This map is not part of
      // serializeBounties, so cooldowns exist only in memory.
      long readyAt = this.pairClaimCooldowns.getOrDefault(pairKey, 0L);
      if (now < readyAt) {
         killer.sendMessage(this.plugin.lang().msg("pvp.bounty-cooldown-blocked", "<#f43f5e>Anti-Abuse: Pair claim cooldown is still active for this target.</#f43f5e>", Map.of()));
         return 0.0;
      }

      // 1. Remove bounty from map, then grant payout
      BountyEntry removed = this.bounties.remove(victim.getUniqueId());
      // Removing before paying means two concurrent claims cannot both receive the pool. Only the
      // caller whose remove returned the entry continues.
      if (removed == null || removed.totalReward <= 0.0) return 0.0;

      // If the deposit fails, the same entry object is put back so the target keeps the pool, and
      // no cooldown is started.
      if (!this.economy.depositMoney(killer, removed.totalReward)) {
         // Rollback
         this.bounties.put(victim.getUniqueId(), removed);
         return 0.0;
      }

      // 2. Set cooldowns & update tracking stats
      this.pairClaimCooldowns.put(pairKey, now + (cdMin * 60 * 1000L));
      // The cooldown is set only after a successful payout. The killer's name is recorded and the
      // paid amount is added to their claimed-bounty stats before the store is flagged.
      this.dataStore.recordPlayerName(killer.getUniqueId(), killer.getName());
      this.dataStore.addBountiesClaimed(killer.getUniqueId(), removed.totalReward);
      this.dataStore.markDirty();

      // The killer receives the full pool; no tax is taken on payout.
      String fmtReward = this.economy.formatMoney(removed.totalReward);
      // 3. Announce Broadcast
      Bukkit.broadcast(this.plugin.lang().msg("pvp.bounty-claimed-broadcast",
          "<#22c55e><bold>💀 BOUNTY CLAIMED!</bold></#22c55e> <white>{killer}</white> <gray>eliminated</gray> <#ef4444>{victim}</#ef4444> <gray>and claimed</gray> <#22c55e><bold>{amount}</bold></#22c55e>!",
          Map.of("killer", killer.getName(), "victim", victim.getName(), "amount", fmtReward)));

      // 4. Fire Sound
      killer.playSound(killer.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.9f, 1.15f);

      // 5. Webhooks & Audit
      this.plugin.webhooks().notifyBountyClaimed(killer.getName(), victim.getName(), weaponLabel, fmtReward);
      // The audit entry records the raw amount together with the victim and the weapon label.
      this.plugin.audit().logEconomy("BOUNTY_CLAIM", killer.getName(), removed.totalReward, "Eliminated " + victim.getName() + " (" + weaponLabel + ")");
      return removed.totalReward;
   }

   /**
    * Creates a Trophy Skull of the victim with kill details in its lore.
    */
   public ItemStack createTrophySkull(Player victim, Player killer, String weaponLabel, double bountyClaimed) {
      // Builds a fresh head owned by the victim. The name and lore are tag-formatted strings
      // converted by TextUtil.
      ItemStack head = new ItemStack(Material.PLAYER_HEAD);
      SkullMeta meta = (SkullMeta) head.getItemMeta();
      meta.setOwningPlayer(victim);
      meta.displayName(TextUtil.itemMm("<#ef4444><bold>💀 TROPHY: " + victim.getName() + "</bold></#ef4444>"));
      // A random id per trophy gives each skull distinct persistent data, so otherwise identical
      // trophies do not stack.
      meta.getPersistentDataContainer().set(this.keyTrophyId, PersistentDataType.STRING, UUID.randomUUID().toString());

      List<String> lore = new ArrayList<>();
      lore.add("<dark_gray>LanveVel PvP Combat Trophy</dark_gray>");
      lore.add("");
      lore.add("<gray>Eliminated by:</gray> <#f59e0b>" + killer.getName() + "</#f59e0b>");
      lore.add("<gray>Weapon / Cause:</gray> <#38bdf8>" + weaponLabel + "</#38bdf8>");
      // The bounty line is left out when the claimed amount is 0 or less.
      if (bountyClaimed > 0.0) {
         lore.add("<gray>Bounty Claimed:</gray> <#22c55e><bold>" + this.economy.formatMoney(bountyClaimed) + "</bold></#22c55e>");
      }
      lore.add("<gray>Timestamp:</gray> <white>" + LocalDateTime.now().format(DATE_FMT) + "</white>");
      meta.lore(TextUtil.itemLore(lore));
      head.setItemMeta(meta);
      return head;
   }

   /**
    * Tag a dropped item with the killer's identity and timestamp to enforce Loot-Guard.
    */
   public void tagDroppedLootEntity(Item itemEntity, UUID killerUuid, String killerName, long unlockAt) {
      // The tags are written to the dropped entity, not to its ItemStack. unlockAt is an absolute
      // epoch-millisecond time that getRemainingLootLockMs compares against
      // System.currentTimeMillis.
      PersistentDataContainer pdc = itemEntity.getPersistentDataContainer();
      pdc.set(this.keyLootKillerUuid, PersistentDataType.STRING, killerUuid.toString());
      pdc.set(this.keyLootKillerName, PersistentDataType.STRING, killerName);
      pdc.set(this.keyLootUnlockAt, PersistentDataType.LONG, unlockAt);
   }

   /**
    * Evaluates whether a player is allowed to pick up a loot item. 
    * Returns 0 if allowed, or > 0 if locked (containing milliseconds remaining).
    */
   public long getRemainingLootLockMs(Item itemEntity, UUID pickerUuid) {
      // Untagged items and expired locks return 0, and the killer is exempt. Anyone else gets the
      // time left; for example, unlockAt 15,000 ms after now returns 15000.
      PersistentDataContainer pdc = itemEntity.getPersistentDataContainer();
      Long unlockAt = pdc.get(this.keyLootUnlockAt, PersistentDataType.LONG);
      if (unlockAt == null) return 0L;

      long now = System.currentTimeMillis();
      if (now >= unlockAt) return 0L;

      String killerRaw = pdc.get(this.keyLootKillerUuid, PersistentDataType.STRING);
      // Matches on the UUID strings as written by tagDroppedLootEntity. A missing killer tag or a
      // null picker falls through to the lock.
      if (killerRaw != null && pickerUuid != null && killerRaw.equals(pickerUuid.toString())) {
         return 0L; // The killer can always instantly grab their own spoil!
      }
      return unlockAt - now;
   }

   /**
    * Gives the killer name for lock messages; untagged items yield "Winner".
    */
   public String getLockedKillerName(Item itemEntity) {
      return itemEntity.getPersistentDataContainer().getOrDefault(this.keyLootKillerName, PersistentDataType.STRING, "Winner");
   }

   /**
    * Renders the Blood Bounty Board GUI page.
    */
   public void openBountyBoardGui(Player player, int page) {
      // Only positive pools are shown, sorted with the highest reward first.
      List<BountyEntry> sorted = this.bounties.values().stream()
          .filter(b -> b.totalReward > 0.0)
          .sorted(Comparator.comparingDouble((BountyEntry b) -> b.totalReward).reversed())
          .toList();

      // The 28 entries per page fill the 4 × 7 interior of the 6 × 9 chest left inside the border.
      int perPage = 28;
      // maxPage is zero-based. With 28 entries, 27 / 28 = 0 gives one page; with 29 entries, 28 /
      // 28 = 1 gives two. An empty list gives -1 / 28 = 0 in integer division, and the max with 0
      // keeps the result from going below page 0.
      int maxPage = Math.max(0, (sorted.size() - 1) / perPage);
      // Out-of-range requests are clamped; for example, page 5 with maxPage 1 opens page 1, and a
      // negative page opens page 0.
      int safePage = Math.max(0, Math.min(page, maxPage));

      // The holder records the board type and the clamped page, and the inventory is attached back
      // to it right after creation.
      PulseGuiHolder holder = new PulseGuiHolder(PulseGuiHolder.GuiType.BOUNTY_BOARD, safePage);
      String title = this.plugin.styleTitle("<#ef4444><bold>🎯 BLOOD BOUNTY BOARD</bold></#ef4444> <dark_gray>(" + (safePage + 1) + "/" + (maxPage + 1) + ")</dark_gray>");
      Inventory inv = Bukkit.createInventory(holder, 54, TextUtil.mm(title));
      holder.setInventory(inv);

      ItemStack border = MarketPulseManager.createPane(Material.RED_STAINED_GLASS_PANE, " ");
      // Slot i maps to row i / 9 and column i % 9. The top and bottom rows and the two outer
      // columns get the red pane, which leaves rows 1–4 and columns 1–7 free.
      for (int i = 0; i < 54; i++) {
         int r = i / 9;
         int c = i % 9;
         if (r == 0 || r == 5 || c == 0 || c == 8) {
            inv.setItem(i, border);
         }
      }

      // For example, page 1 covers sorted indices 28 through 55, capped at the list size.
      int start = safePage * perPage;
      int end = Math.min(sorted.size(), start + perPage);
      int cursor = start;

      // Fills the interior left to right and top to bottom, stopping as soon as the page's slice
      // runs out. The slot is row × 9 + column, so the first entry lands in slot 10.
      for (int r = 1; r <= 4 && cursor < end; r++) {
         for (int c = 1; c <= 7 && cursor < end; c++) {
            BountyEntry b = sorted.get(cursor++);
            // getOfflinePlayer also covers targets who are not connected. The status line shows
            // online state as of when the board opens.
            OfflinePlayer offline = Bukkit.getOfflinePlayer(b.targetUuid);
            boolean online = offline.isOnline();

            ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) skull.getItemMeta();
            meta.setOwningPlayer(offline);
            meta.displayName(TextUtil.itemMm("<#f59e0b><bold>" + b.targetName + "</bold></#f59e0b>"));
            meta.lore(TextUtil.itemLore(List.of(
                "<gray>Total Bounty:</gray> <#22c55e><bold>" + this.economy.formatMoney(b.totalReward) + "</bold></#22c55e>",
                "<gray>Sponsors:</gray> <white>" + b.contributors + "x</white>",
                "<gray>Status:</gray> " + (online ? "<#22c55e>● ONLINE</#22c55e>" : "<gray>○ Offline</gray>"),
                "",
                "<dark_gray>Eliminate this player in PvP combat</dark_gray>",
                "<dark_gray>to claim the entire escrow reward!</dark_gray>"
            )));
            skull.setItemMeta(meta);
            inv.setItem(r * 9 + c, skull);
         }
      }

      // Slot 22 is row 2, column 4, the middle of the empty interior.
      if (sorted.isEmpty()) {
         inv.setItem(22, MarketPulseManager.createButton(Material.SKELETON_SKULL, "<gray><bold>No Active Bounties</bold></gray>", List.of(
             "<gray>Use command:</gray>",
             "<#f59e0b>/bounty add <player> <amount></#f59e0b>",
             "<gray>to put a price on a rival's head!</gray>"
         )));
      }

      // Anti-abuse bounty instructions button
      double tax = this.plugin.getConfig().getDouble("pvp-lootguard.bounty-tax-percent", 8.0);
      // Slot 49 is the bottom-middle border slot. The tax shown is the raw config value, without
      // the 0–50 clamp that placeBounty applies.
      inv.setItem(49, MarketPulseManager.createButton(Material.NETHERITE_SWORD, "<#ef4444><bold>HOW BOUNTIES WORK</bold></#ef4444>", List.of(
          "<gray>Command:</gray> <#f59e0b>/bounty add <player> <amount></#f59e0b>",
          "<gray>Anti-Abuse Escrow Tax:</gray> <white>" + tax + "%</white>",
          "<gray>Includes</gray> <#38bdf8>15s Killer Loot-Guard</#38bdf8> <gray>protection</gray>",
          "<gray>& engraved</gray> <#a855f7>Trophy Skulls</#a855f7> <gray>on PvP kills!</gray>"
      )));

      // Pagination buttons
      if (safePage > 0) {
         // Previous and Next sit on the bottom corners, slots 45 and 53, over the border. Each
         // appears only when a page exists in that direction.
         inv.setItem(45, MarketPulseManager.createButton(Material.ARROW, "<#38bdf8>◀ Previous</#38bdf8>", List.of()));
      }
      if (safePage < maxPage) {
         inv.setItem(53, MarketPulseManager.createButton(Material.ARROW, "<#38bdf8>Next ▶</#38bdf8>", List.of()));
      }

      player.openInventory(inv);
   }

   /**
    * Returns the textual host address, or null when the socket address or its resolved address is
    * missing. A null here lets the same-IP check pass.
    */
   private String extractIp(Player p) {
      InetSocketAddress addr = p.getAddress();
      if (addr != null && addr.getAddress() != null) {
         return addr.getAddress().getHostAddress();
      }
      return null;
   }
}
