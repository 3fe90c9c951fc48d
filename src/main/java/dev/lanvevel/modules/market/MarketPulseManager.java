/*
 * Prices a configured catalog of materials, moves those prices with a persisted net sales volume,
 * sells inventory contents for money and appraises the containers and spawners in a player's
 * chunk. A live unit price is base worth from the catalog times a tanh-shaped multiplier read from
 * the data store's volume map, doubled or more for materials in the current flash rush. Every
 * batch sale feeds its counts back into that volume map, so later prices react, while
 * decayMarketVolumes pulls every volume back toward zero. The catalog, the rush set, the appraisal
 * cooldowns and the last reports are shared by all players. The GUI methods render these prices
 * and reports into inventories tagged by a PulseGuiHolder.
 */
package dev.lanvevel.modules.market;

import dev.lanvevel.LanveVelPlugin;
import dev.lanvevel.core.DataStore;
import dev.lanvevel.core.EconomyBridge;
import dev.lanvevel.core.PulseGuiHolder;
import dev.lanvevel.core.TextUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.ShulkerBox;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class MarketPulseManager {

    private final LanveVelPlugin plugin;
    private final DataStore dataStore;
    private final EconomyBridge economy;

    // Catalog of sellable commodities -> base worth
    private final Map<Material, Double> baseWorth = new EnumMap<>(Material.class);

    // Items currently under a Flash Rush (cleared on the next rush)
    private final Set<Material> activeRushItems = ConcurrentHashMap.newKeySet();

    // Per-player appraisal state
    private final Map<UUID, Long> appraiseCooldowns = new ConcurrentHashMap<>();
    /**
     * Latest appraisal per player UUID; each new appraisal overwrites the previous one and nothing
     * here removes entries.
     */
    private final Map<UUID, StashReport> lastReports = new ConcurrentHashMap<>();

    /**
     * The positive subpattern carries an explicit plus sign and percent scales by 100, so 0.25
     * formats as "+25.0%" and -0.1 as "-10.0%".
     */
    private static final DecimalFormat PCT_FMT = new DecimalFormat("+0.0%;-0.0%");

    /**
     * totalWorth is itemWorth plus spawnerWorth, topCommodities holds at most seven material
     * totals in descending value order, and timestamp is the epoch milliseconds of the scan.
     */
    public record StashReport(
            double totalWorth, double itemWorth, double spawnerWorth,
            int containerCount, int spawnerCount, int totalItemsCounted,
            List<Map.Entry<Material, Double>> topCommodities, long timestamp
    ) {}

    /**
     * The empty form (0, 0, empty map) is returned both when nothing was priced and when the
     * deposit failed.
     */
    public record SellBatchResult(double totalPayout, int itemsSold, Map<Material, Integer> soldCounts) {}

    public MarketPulseManager(LanveVelPlugin plugin, DataStore dataStore, EconomyBridge economy) {
        this.plugin = plugin;
        this.dataStore = dataStore;
        this.economy = economy;
        // Loading the catalog here means prices and sellability work before any explicit reload.
        reloadCatalog();
    }

    /**
     * Rebuilds the catalog from market-pulse.base-worth: keys are uppercased before lookup, so
     * "diamond: 120" becomes DIAMOND at 120.0, and zero or negative worths are dropped. The map is
     * cleared first, so a missing section leaves nothing sellable. The rush set and the volume map
     * are left as they are; a rushed material removed from the catalog still reports isFlashRush
     * but prices at zero.
     */
    public void reloadCatalog() {
        baseWorth.clear();
        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("market-pulse.base-worth");
        if (sec == null) return;
        for (String key : sec.getKeys(false)) {
            try {
                Material mat = Material.valueOf(key.toUpperCase());
                double val = sec.getDouble(key);
                if (val > 0) baseWorth.put(mat, val);
            } catch (IllegalArgumentException ignored) {} // Unknown material names are skipped
        }
    }

    /**
     * Orders by base worth, highest first, so the ticker GUI pages show the most valuable
     * commodities first.
     */
    public List<Material> getTrackedMaterials() {
        List<Material> list = new ArrayList<>(baseWorth.keySet());
        list.sort(Comparator.comparingDouble(this::getBaseWorth).reversed());
        return list;
    }

    public boolean isSellable(Material material) { return baseWorth.containsKey(material); }

    /**
     * Returning 0.0 for materials outside the catalog is what the pricing and selling paths use to
     * treat them as unsellable.
     */
    public double getBaseWorth(Material material) { return baseWorth.getOrDefault(material, 0.0); }

    public boolean isFlashRush(Material material) { return activeRushItems.contains(material); }

    /**
     * Hands out the live concurrent set itself, so any change a caller makes alters the current
     * rush.
     */
    public Set<Material> getActiveRushItems() { return activeRushItems; }

    // =====================================================================
    //  DYNAMIC PRICE CURVES
    // =====================================================================

    public static double calculateMultiplier(double netVolume, double sensitivity, double minMult, double maxMult, boolean isRush, double rushMult) {
        // Flooring the divisor at 50 keeps it positive, so a zero or negative configured
        // sensitivity cannot divide by zero or flip the curve.
        double safeSens = Math.max(50.0, sensitivity);
        // Positive net volume means more was sold than the shared shortfall, which makes the curve
        // negative and lowers the price; tanh keeps the curve strictly inside -1 to 1.
        double curve = Math.tanh(-netVolume / safeSens);
        double mult;
        // Each side is scaled by its own headroom: with defaults 0.60 and 1.65 and sensitivity
        // 2500, a net volume of 2500 gives tanh(-1) ≈ -0.762 and 1 - 0.762 × 0.40 ≈ 0.695, while
        // -2500 gives 1 + 0.762 × 0.65 ≈ 1.495. Bounds on the wrong side of 1.0 clamp their
        // headroom to zero, leaving that side flat at 1.0.
        if (curve >= 0) {
            mult = 1.0 + (curve * Math.max(0.0, maxMult - 1.0));
        } else {
            mult = 1.0 + (curve * Math.max(0.0, 1.0 - minMult));
        }
        // The rush factor is applied after the curve, so it can exceed maxMult: 1.495 × 2.0 ≈
        // 2.99. A configured factor below 1 is treated as 1, so a rush never lowers a price.
        if (isRush) mult *= Math.max(1.0, rushMult);
        return mult;
    }

    /**
     * Reads the config on every call and looks volume up by the material's enum name, defaulting
     * to 0.0 (multiplier 1.0) for materials never traded.
     */
    public double getLiveMultiplier(Material material) {
        double netVol = dataStore.getMarketNetVolumeMap().getOrDefault(material.name(), 0.0);
        double sens = plugin.getConfig().getDouble("market-pulse.volume-sensitivity", 2500.0);
        double minM = plugin.getConfig().getDouble("market-pulse.min-multiplier", 0.60);
        double maxM = plugin.getConfig().getDouble("market-pulse.max-multiplier", 1.65);
        double rushM = plugin.getConfig().getDouble("market-pulse.flash-rush-multiplier", 2.0);
        return calculateMultiplier(netVol, sens, minM, maxM, isFlashRush(material), rushM);
    }

    public double getLiveUnitWorth(Material material) {
        double base = getBaseWorth(material);
        // Uncatalogued materials return before any config or volume lookup.
        if (base <= 0) return 0.0;
        return base * getLiveMultiplier(material);
    }

    /**
     * Adds each sold count to that material's volume and subtracts an even share of the whole
     * batch from every catalog material, sold or not. Example: a catalog of 10 and a sale of 44
     * diamonds give a shift of 44 / 22 = 2.0, so diamond moves by +42 and the other nine by -2
     * each, nudging their prices up. Only catalog materials are touched.
     */
    public void recordSaleVolume(Map<Material, Integer> soldCounts) {
        if (soldCounts.isEmpty()) return;
        Map<String, Double> volMap = dataStore.getMarketNetVolumeMap();
        int totalUnits = soldCounts.values().stream().mapToInt(Integer::intValue).sum();
        // Clamping to 1 keeps the divisor nonzero for an empty catalog, in which case the loop
        // below does nothing.
        int catalogSize = Math.max(1, baseWorth.size());
        double scarcityShift = totalUnits / (catalogSize * 2.2);

        for (Material tracked : baseWorth.keySet()) {
            int sold = soldCounts.getOrDefault(tracked, 0);
            double delta = sold - scarcityShift;
            // A material with no stored volume starts from 0.0.
            volMap.compute(tracked.name(), (k, cur) -> (cur == null ? 0.0 : cur) + delta);
        }
        dataStore.markDirty();
    }

    /**
     * Multiplies every stored volume by 0.82 per call and snaps magnitudes below 1.0 to exactly
     * zero, so 100 goes to 82, then about 67.2, then 55.1, and ends at 0.0 once it drops under 1.
     */
    public void decayMarketVolumes() {
        Map<String, Double> volMap = dataStore.getMarketNetVolumeMap();
        for (Map.Entry<String, Double> entry : volMap.entrySet()) {
            double decayed = entry.getValue() * 0.82;
            if (Math.abs(decayed) < 1.0) {
                volMap.put(entry.getKey(), 0.0);
            } else {
                volMap.put(entry.getKey(), decayed);
            }
        }
        dataStore.markDirty();
    }

    // =====================================================================
    //  FLASH MARKET RUSH TRIGGERS
    // =====================================================================

    public void triggerFlashRush() {
        // Copies the catalog keys so the picks below can be removed without touching baseWorth; an
        // empty catalog returns before the clear, leaving any earlier rush in place.
        List<Material> candidates = new ArrayList<>(baseWorth.keySet());
        if (candidates.isEmpty()) return;

        // A new rush replaces the previous one rather than adding to it.
        activeRushItems.clear();
        // Removing each pick from the candidate list keeps the two materials distinct; a one-item
        // catalog yields a single rush item.
        int picks = Math.min(2, candidates.size());
        for (int i = 0; i < picks; i++) {
            int idx = ThreadLocalRandom.current().nextInt(candidates.size());
            activeRushItems.add(candidates.remove(idx));
        }

        double rushMult = plugin.getConfig().getDouble("market-pulse.flash-rush-multiplier", 2.0);
        // Plain names go to the webhook, while the styled copies are joined for the chat
        // broadcast.
        List<String> plainNames = activeRushItems.stream().map(m -> TextUtil.prettyMaterial(m.name())).toList();
        List<String> styledNames = plainNames.stream()
                .map(n -> "<#f59e0b><bold>" + n + "</bold></#f59e0b>")
                .toList();

        // The language key may override the inline template; {items} receives the styled names
        // joined by an ampersand and {multiplier} the raw config value, such as "2.0".
        Component msg = plugin.lang().msg("market.flash-rush-broadcast",
                "<#ec4899><bold>⚡ FLASH MARKET RUSH!</bold></#ec4899> <gray>Sell prices for</gray> {items} <gray>surged to</gray> <#22c55e><bold>{multiplier}x</bold></#22c55e><gray>! View live trends via</gray> <#38bdf8>/market</#38bdf8>",
                Map.of("items", String.join(" <gray>&</gray> ", styledNames), "multiplier", String.valueOf(rushMult)));
        Bukkit.broadcast(msg);

        for (Player p : Bukkit.getOnlinePlayers()) {
            // Each sound is queued on that player's own scheduler rather than played directly from
            // this thread.
            p.getScheduler().run(plugin, t -> p.playSound(p.getLocation(), Sound.BLOCK_BELL_USE, 0.8f, 1.35f), null);
        }

        plugin.webhooks().notifyFlashRush(plainNames, rushMult);
    }

    // =====================================================================
    //  QUICK-SELL BATCH ENGINE (Nested Shulker Support)
    // =====================================================================

    public SellBatchResult sellInventoryContents(Player seller, Inventory targetInv, boolean includeNestedShulkers, double bonusMultiplier) {
        // Totals per material for this batch; the same map later drives the volume update and is
        // returned to the caller.
        Map<Material, Integer> stagedCounts = new EnumMap<>(Material.class);
        double totalWorth = 0.0;
        int totalItems = 0;

        // Combines the caller's bonus with any player booster: a bonus of 1.0 and a booster of 1.5
        // pay 1.5 times live worth.
        double activeBoosterMult = plugin.boosters() != null ? plugin.boosters().getEffectiveSellMultiplier(seller) : 1.0;
        double effectiveBonus = bonusMultiplier * activeBoosterMult;

        // Pass 1: Staging Calculations
        ItemStack[] contents = targetInv.getContents();
        // Pass 1 only prices the snapshot array and changes nothing, so a failed deposit below
        // leaves the inventory untouched.
        for (ItemStack stack : contents) {
            if (stack == null || stack.getType().isAir()) continue;

            // Handle nested Shulker Boxes safely
            if (includeNestedShulkers && isShulkerBox(stack.getType()) && stack.hasItemMeta()) {
                // A shulker item is opened only when its meta exposes a ShulkerBox block state;
                // otherwise it falls through and is priced like any other stack.
                ItemMeta meta = stack.getItemMeta();
                if (meta instanceof BlockStateMeta bsm && bsm.getBlockState() instanceof ShulkerBox shulker) {
                    for (ItemStack inner : shulker.getInventory().getContents()) {
                        // Stacks with any persistent data key are skipped here and again in pass
                        // 2, so custom items are neither paid for nor removed.
                        if (inner != null && !inner.getType().isAir() && !hasCustomPdc(inner)) {
                            double unit = getLiveUnitWorth(inner.getType());
                            if (unit > 0) {
                                int amt = inner.getAmount();
                                totalWorth += (unit * amt * effectiveBonus);
                                totalItems += amt;
                                stagedCounts.merge(inner.getType(), amt, Integer::sum);
                            }
                        }
                    }
                    // An opened shulker is never sold itself, even if its material is in the
                    // catalog; only its contents count.
                    continue;
                }
            }

            // Standard commodity check
            if (!hasCustomPdc(stack)) {
                double unit = getLiveUnitWorth(stack.getType());
                if (unit > 0) {
                    int amt = stack.getAmount();
                    totalWorth += (unit * amt * effectiveBonus);
                    totalItems += amt;
                    stagedCounts.merge(stack.getType(), amt, Integer::sum);
                }
            }
        }

        // Nothing priced means no deposit and no volume change.
        if (totalItems == 0 || totalWorth <= 0) return new SellBatchResult(0, 0, Map.of());

        // 2. Deposit funds safely
        if (!economy.depositMoney(seller, totalWorth)) {
            // Returning before pass 2 keeps every item in place when the economy refuses the
            // deposit.
            return new SellBatchResult(0, 0, Map.of());
        }

        // 3. Pass 2: Clean up inventories (with nested shulker cleanup)
        for (int i = 0; i < contents.length; i++) {
            // Both passes read the same snapshot array by slot index, so slot i here is the stack
            // priced in pass 1. Removal is decided by catalog membership and the absence of
            // persistent data.
            ItemStack stack = contents[i];
            if (stack == null || stack.getType().isAir()) continue;

            if (includeNestedShulkers && isShulkerBox(stack.getType()) && stack.hasItemMeta()) {
                ItemMeta meta = stack.getItemMeta();
                if (meta instanceof BlockStateMeta bsm && bsm.getBlockState() instanceof ShulkerBox shulker) {
                    Inventory sInv = shulker.getInventory();
                    ItemStack[] innerContents = sInv.getContents();
                    for (int j = 0; j < innerContents.length; j++) {
                        ItemStack inner = innerContents[j];
                        if (inner != null && !inner.getType().isAir() && !hasCustomPdc(inner) && isSellable(inner.getType())) {
                            sInv.setItem(j, null);
                        }
                    }
                    // The cleared shulker inventory reaches the item only after the state is set
                    // back on the meta, the meta on the stack and the stack back into its slot.
                    bsm.setBlockState(shulker);
                    stack.setItemMeta(bsm);
                    targetInv.setItem(i, stack);
                    continue;
                }
            }

            if (!hasCustomPdc(stack) && isSellable(stack.getType())) {
                // Loose stacks are removed whole, which matches pass 1 paying for the full stack
                // amount.
                targetInv.setItem(i, null);
            }
        }

        // 4. Track telemetry and persistent ledger counts
        recordSaleVolume(stagedCounts);
        // The name is recorded with the earnings so ledger entries for this UUID can be shown by
        // name.
        dataStore.recordPlayerName(seller.getUniqueId(), seller.getName());
        dataStore.addMarketEarned(seller.getUniqueId(), totalWorth);

        // The audit note reads like "Sold 128 items (mult=1.50x)", with the combined bonus rounded
        // to two decimals.
        plugin.audit().logEconomy("MARKET_BATCH_SELL", seller.getName(), totalWorth, "Sold " + totalItems + " items (mult=" + String.format("%.2f", effectiveBonus) + "x)");
        return new SellBatchResult(totalWorth, totalItems, stagedCounts);
    }

    /**
     * Any persistent data key at all marks an item as non-commodity, whatever its material.
     */
    private boolean hasCustomPdc(ItemStack item) {
        if (!item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && !meta.getPersistentDataContainer().getKeys().isEmpty();
    }

    /**
     * The suffix test matches the plain SHULKER_BOX and every dyed variant such as
     * RED_SHULKER_BOX.
     */
    public static boolean isShulkerBox(Material mat) {
        return mat.name().endsWith("SHULKER_BOX");
    }

    // =====================================================================
    //  PAGINATED GUI RENDERING
    // =====================================================================

    public void openMarketTickerGui(Player player, int page) {
        List<Material> materials = getTrackedMaterials();
        int perPage = 28; // 4 rows x 7 columns of inner items
        // Clamps the requested page: 30 materials give maxPage (29 / 28) = 1, two pages, so page 5
        // shows page index 1; an empty list gives (-1) / 28 = 0 in integer division, a single
        // empty page.
        int maxPage = Math.max(0, (materials.size() - 1) / perPage);
        int safePage = Math.max(0, Math.min(page, maxPage));

        // The holder records the GUI type and the clamped page, so the inventory can be identified
        // and its page known later.
        PulseGuiHolder holder = new PulseGuiHolder(PulseGuiHolder.GuiType.MARKET_TICKER, safePage);
        String title = plugin.styleTitle("<#38bdf8><bold>📈 MARKET PULSE</bold></#38bdf8> <dark_gray>(" + (safePage + 1) + "/" + (maxPage + 1) + ")</dark_gray>");
        Inventory inv = Bukkit.createInventory(holder, 54, TextUtil.mm(title));
        holder.setInventory(inv);

        // Glass borders
        ItemStack border = createPane(Material.GRAY_STAINED_GLASS_PANE, " ");
        // Framing rows 0 and 5 and columns 0 and 8 leaves a 4 × 7 interior of 28 slots, matching
        // perPage.
        for (int i = 0; i < 54; i++) {
            int row = i / 9;
            int col = i % 9;
            if (row == 0 || row == 5 || col == 0 || col == 8) {
                inv.setItem(i, border);
            }
        }

        int start = safePage * perPage;
        int end = Math.min(materials.size(), start + perPage);
        int cursor = start;

        // Interior slots are row × 9 + col, so the first item lands in slot 10 and the 28th in
        // slot 43.
        for (int row = 1; row <= 4 && cursor < end; row++) {
            for (int col = 1; col <= 7 && cursor < end; col++) {
                Material mat = materials.get(cursor++);
                double base = getBaseWorth(mat);
                double liveMult = getLiveMultiplier(mat);
                double liveWorth = base * liveMult;
                // The percentage is measured from 1.0 and includes any rush factor, so a 2.0 rush
                // on a neutral price shows +100.0%.
                double diffPct = liveMult - 1.0;

                boolean rush = isFlashRush(mat);
                String trendBadge;
                // Rush wins over direction; otherwise moves inside ±1.5% are labelled Equilibrium
                // and always display 0.0%, even at, say, +1.2%.
                if (rush) {
                    trendBadge = "<#ec4899><bold>⚡ FLASH RUSH (" + PCT_FMT.format(diffPct) + ")</bold></#ec4899>";
                } else if (diffPct > 0.015) {
                    trendBadge = "<#22c55e>▲ " + PCT_FMT.format(diffPct) + " (High Demand)</#22c55e>";
                } else if (diffPct < -0.015) {
                    trendBadge = "<#ef4444>▼ " + PCT_FMT.format(diffPct) + " (Oversupplied)</#ef4444>";
                } else {
                    trendBadge = "<gray>● Equilibrium (0.0%)</gray>";
                }

                ItemStack icon = new ItemStack(mat);
                ItemMeta meta = icon.getItemMeta();
                meta.displayName(TextUtil.itemMm("<#f8fafc><bold>" + TextUtil.prettyMaterial(mat.name()) + "</bold></#f8fafc>"));

                List<String> lore = new ArrayList<>();
                lore.add("<dark_gray>Dynamic Commodity Index</dark_gray>");
                lore.add("");
                lore.add("<gray>Base Worth:</gray> <white>" + economy.formatMoney(base) + "</white>");
                lore.add("<gray>Live Worth:</gray> <#22c55e><bold>" + economy.formatMoney(liveWorth) + "</bold></#22c55e> <dark_gray>/ unit</dark_gray>");
                // The stack line assumes 64 items regardless of the material's own maximum stack
                // size.
                lore.add("<gray>Stack (64x):</gray> <#38bdf8>" + economy.formatMoney(liveWorth * 64.0) + "</#38bdf8>");
                lore.add("<gray>Market Trend:</gray> " + trendBadge);
                lore.add("");
                lore.add("<#f59e0b>▸ Left-Click:</#f59e0b> <white>Instant-sell all from inventory</white>");
                
                meta.lore(TextUtil.itemLore(lore));
                icon.setItemMeta(meta);
                inv.setItem(row * 9 + col, icon);
            }
        }

        // Control Row Buttons
        if (safePage > 0) {
            // The previous button's text uses the 1-based number of the previous page, which
            // equals safePage: on index 1 (page 2) it reads "Go to page 1".
            inv.setItem(45, createButton(Material.ARROW, "<#38bdf8>◀ Previous Page</#38bdf8>", List.of("<gray>Go to page " + safePage + "</gray>")));
        }
        
        // The Dropbox & other navigation buttons
        inv.setItem(47, createButton(Material.CHEST_MINECART,
                "<#22c55e><bold>📦 QUICK-SELL DROPBOX</bold></#22c55e>",
                List.of("<gray>Drag items or filled Shulker Boxes inside!</gray>",
                        "<gray>Closing the menu automatically sells all</gray>",
                        "<gray>commodities at live Market Pulse rates.</gray>",
                        "<dark_gray>(Empty Shulker Boxes are safely returned!)</dark_gray>",
                        "",
                        "<#22c55e>▸ Click to open Quick-Sell Dropbox</#22c55e>")));

        // Slots 45 to 53 are the bottom border row, so these buttons overwrite panes placed above.
        inv.setItem(49, createButton(Material.BOOKSHELF,
                "<#38bdf8><bold>📋 BUY-ORDER CONTRACTS (/orders)</bold></#38bdf8>",
                List.of("<gray>Fill escrow-backed bulk item orders posted</gray>",
                        "<gray>by other players for instant cash payouts!</gray>",
                        "",
                        "<#38bdf8>▸ Click to Browse Buy-Orders</#38bdf8>")));

        // The fee shown reads the same key and default as the fee charged in appraiseCurrentChunk,
        // so the label matches the withdrawal.
        inv.setItem(51, createButton(Material.SPYGLASS,
                "<#a855f7><bold>💎 APPRAISE CHUNK STASH</bold></#a855f7>",
                List.of("<gray>Scan all Chests, Shulkers, Barrels, & Spawners</gray>",
                        "<gray>inside your current 16x16 chunk!</gray>",
                        "<gray>Appraisal Fee:</gray> <#f59e0b>" + economy.formatMoney(plugin.getConfig().getDouble("market-pulse.appraise-cost-money", 250.0)) + "</#f59e0b>",
                        "",
                        "<#a855f7>▸ Click to run Stash Appraisal</#a855f7>")));

        if (safePage < maxPage) {
            // safePage + 2 is the 1-based number of the next page.
            inv.setItem(53, createButton(Material.ARROW, "<#38bdf8>Next Page ▶</#38bdf8>", List.of("<gray>Go to page " + (safePage + 2) + "</gray>")));
        }

        player.openInventory(inv);
    }

    /**
     * A 36-slot inventory with no borders, so every slot accepts items; the QUICK_SELL_BOX holder
     * type is what marks it as the dropbox.
     */
    public void openQuickSellBox(Player player) {
        PulseGuiHolder holder = new PulseGuiHolder(PulseGuiHolder.GuiType.QUICK_SELL_BOX);
        String title = plugin.styleTitle("<#22c55e><bold>📦 DROP ITEMS — CLOSE TO SELL</bold></#22c55e>");
        // 4-row container (36 slots)
        Inventory inv = Bukkit.createInventory(holder, 36, TextUtil.mm(title));
        holder.setInventory(inv);
        
        // Empty rows only (no decorative borders blocking slots)
        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.BLOCK_BARREL_OPEN, 0.8f, 1.1f);
    }

    // =====================================================================
    //  WORLD CHUNK APPRAISAL SYSTEM
    // =====================================================================

    public void appraiseCurrentChunk(Player player) {
        long now = System.currentTimeMillis();
        long cdSec = plugin.getConfig().getLong("market-pulse.appraise-cooldown-seconds", 20L);
        // A player with no entry gets readyAt 0, which is always in the past.
        long readyAt = appraiseCooldowns.getOrDefault(player.getUniqueId(), 0L);

        // Holders of lanvevel.admin skip the wait but are still charged and still get a cooldown
        // set below.
        if (now < readyAt && !player.hasPermission("lanvevel.admin")) {
            // Rounds the remaining milliseconds up to whole seconds: 1500 ms gives (1500 + 999) /
            // 1000 = 2.
            long rem = ((readyAt - now) + 999L) / 1000L;
            player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Please wait " + rem + "s before scanning another chunk!</#ef4444>"));
            return;
        }

        double fee = plugin.getConfig().getDouble("market-pulse.appraise-cost-money", 250.0);
        // A fee of zero or less skips the withdrawal; a failed withdrawal returns before the
        // cooldown is set, so the player can retry at once.
        if (fee > 0 && !economy.withdrawMoney(player, fee)) {
            player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Insufficient funds! You need " + economy.formatMoney(fee) + " to appraise this chunk.</#ef4444>"));
            return;
        }

        // The cooldown starts only after the fee is paid and before the scan, measured from the
        // same timestamp stored in the report.
        appraiseCooldowns.put(player.getUniqueId(), now + (cdSec * 1000L));

        Chunk chunk = player.getLocation().getChunk();
        // Every spawner counts at this flat configured value regardless of what it spawns.
        double spawnerUnitWorth = plugin.getConfig().getDouble("market-pulse.spawner-estimated-worth", 250000.0);

        double itemWorth = 0.0;
        double spawnerWorth = 0.0;
        int containers = 0;
        int spawners = 0;
        int totalItems = 0;
        Map<Material, Double> byMaterial = new HashMap<>();

        // Spawners are tested first; placed chests, barrels and placed shulker boxes are all
        // Containers and each adds one to the container count.
        for (BlockState state : chunk.getTileEntities()) {
            if (state instanceof CreatureSpawner) {
                spawners++;
                spawnerWorth += spawnerUnitWorth;
            } else if (state instanceof Container container) {
                containers++;
                for (ItemStack item : container.getInventory().getContents()) {
                    if (item == null || item.getType().isAir()) continue;

                    // Handle nested shulkers!
                    if (isShulkerBox(item.getType()) && item.hasItemMeta() && item.getItemMeta() instanceof BlockStateMeta bsm && bsm.getBlockState() instanceof ShulkerBox nested) {
                        // Contents of a nested shulker are valued and the shulker itself is not;
                        // only one level of nesting is opened, and unlike selling, items with
                        // persistent data are valued here too.
                        for (ItemStack inner : nested.getInventory().getContents()) {
                            if (inner != null && !inner.getType().isAir()) {
                                double w = getLiveUnitWorth(inner.getType()) * inner.getAmount();
                                if (w > 0) {
                                    itemWorth += w;
                                    totalItems += inner.getAmount();
                                    byMaterial.merge(inner.getType(), w, Double::sum);
                                }
                            }
                        }
                        continue;
                    }

                    double w = getLiveUnitWorth(item.getType()) * item.getAmount();
                    if (w > 0) {
                        itemWorth += w;
                        totalItems += item.getAmount();
                        byMaterial.merge(item.getType(), w, Double::sum);
                    }
                }
            }
        }

        // Keeps the seven highest-valued materials, the same count as the report GUI's slots 10 to
        // 16.
        List<Map.Entry<Material, Double>> top = byMaterial.entrySet().stream()
                .sorted(Map.Entry.<Material, Double>comparingByValue().reversed())
                .limit(7)
                .toList();

        StashReport report = new StashReport(itemWorth + spawnerWorth, itemWorth, spawnerWorth, containers, spawners, totalItems, top, now);
        // Stored before the GUI opens, so getLastReport returns this scan even if the menu is
        // closed at once.
        lastReports.put(player.getUniqueId(), report);

        dataStore.recordPlayerName(player.getUniqueId(), player.getName());
        // Records the combined item and spawner total.
        dataStore.recordAppraisedStash(player.getUniqueId(), report.totalWorth());

        openAppraisalGui(player, report);
    }

    /**
     * Returns null for a player who has not appraised since this manager was created.
     */
    public StashReport getLastReport(UUID uuid) { return lastReports.get(uuid); }

    public void openAppraisalGui(Player player, StashReport report) {
        PulseGuiHolder holder = new PulseGuiHolder(PulseGuiHolder.GuiType.STASH_APPRAISAL);
        String title = plugin.styleTitle("<#a855f7><bold>💎 STASH APPRAISAL REPORT</bold></#a855f7>");
        Inventory inv = Bukkit.createInventory(holder, 36, TextUtil.mm(title));
        holder.setInventory(inv);

        ItemStack border = createPane(Material.PURPLE_STAINED_GLASS_PANE, " ");
        // Every slot is pre-filled with border panes, and the report items below overwrite their
        // slots.
        for (int i = 0; i < 36; i++) inv.setItem(i, border);

        inv.setItem(4, createButton(
                Material.NETHER_STAR,
                "<#f59e0b><bold>TOTAL STASH NET WORTH: " + economy.formatMoney(report.totalWorth()) + "</bold></#f59e0b>",
                List.of("<gray>Live valuation of this 16x16 chunk:</gray>",
                        "",
                        "<gray>• Commodity Value:</gray> <#22c55e>" + economy.formatMoney(report.itemWorth()) + "</#22c55e> <dark_gray>(" + report.totalItemsCounted() + " items)</dark_gray>",
                        "<gray>• Spawner Estimate (" + report.spawnerCount() + "x):</gray> <#38bdf8>" + economy.formatMoney(report.spawnerWorth()) + "</#38bdf8>",
                        "<gray>• Containers Scanned:</gray> <white>" + report.containerCount() + " blocks</white>")));

        // Commodities occupy slots 10 to 16 in report order; the slot check stops at seven
        // entries, matching the limit applied when the report was built.
        int slot = 10;
        for (Map.Entry<Material, Double> entry : report.topCommodities()) {
            if (slot > 16) break;
            inv.setItem(slot++, createButton(
                    entry.getKey(),
                    "<#38bdf8><bold>" + TextUtil.prettyMaterial(entry.getKey().name()) + "</bold></#38bdf8>",
                    List.of("<gray>Chunk Holdings Value:</gray>", "<#22c55e><bold>" + economy.formatMoney(entry.getValue()) + "</bold></#22c55e>")));
        }
        while (slot <= 16) inv.setItem(slot++, createPane(Material.BLACK_STAINED_GLASS_PANE, "<dark_gray>Empty Slot</dark_gray>"));

        // Slot 31 sits in the bottom border row, replacing a pane with the flex button.
        inv.setItem(31, createButton(
                Material.GOAT_HORN,
                "<#ec4899><bold>📢 BROADCAST VERIFIED STASH FLEX</bold></#ec4899>",
                List.of("<gray>Announce your verified chunk net worth</gray>",
                        "<gray>to global chat</gray> <#22c55e><bold>WITHOUT leaking coordinates!</bold></#22c55e>",
                        "",
                        "<#ec4899>▸ Click to Flex in Global Chat</#ec4899>")));

        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.2f);
    }

    // =====================================================================
    //  UI COMPONENT HELPERS
    // =====================================================================

    public static ItemStack createPane(Material mat, String mmName) {
        // Name-only item used for borders and placeholders; a name of " " renders as a blank
        // tooltip title.
        ItemStack stack = new ItemStack(mat);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(TextUtil.itemMm(mmName));
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Null or empty lore leaves the item's lore unset rather than writing an empty list.
     */
    public static ItemStack createButton(Material mat, String mmName, List<String> loreLines) {
        ItemStack stack = new ItemStack(mat);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(TextUtil.itemMm(mmName));
        if (loreLines != null && !loreLines.isEmpty()) {
            meta.lore(TextUtil.itemLore(loreLines));
        }
        stack.setItemMeta(meta);
        return stack;
    }
}
