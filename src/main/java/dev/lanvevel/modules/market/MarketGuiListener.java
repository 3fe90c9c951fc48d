/*
 * Handles clicks and closes for the market GUIs, which it tells apart by the PulseGuiHolder type
 * of the top inventory. Ticker clicks page through the ticker, open the quick-sell box, order
 * board or chunk appraisal, or sell every plain stack of the clicked material from the player's
 * inventory. On the stash appraisal screen, slot 31 broadcasts the last chunk report once per
 * minute per player and sends it to the webhooks. When the quick-sell box closes, its sellable
 * contents are sold through MarketPulseManager and all leftovers go back to the player.
 */
package dev.lanvevel.modules.market;

import dev.lanvevel.LanveVelPlugin;
import dev.lanvevel.core.EconomyBridge;
import dev.lanvevel.core.PulseGuiHolder;
import dev.lanvevel.core.TextUtil;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class MarketGuiListener implements Listener {

    private final LanveVelPlugin plugin;
    private final MarketPulseManager market;
    private final EconomyBridge economy;
    /**
     * Maps a player's UUID to the epoch millisecond at which they may broadcast the next Stash
     * Flex; it is only written to, never pruned.
     */
    private final Map<UUID, Long> flexCooldowns = new ConcurrentHashMap<>();

    public MarketGuiListener(LanveVelPlugin plugin, MarketPulseManager market, EconomyBridge economy) {
        this.plugin = plugin;
        this.market = market;
        this.economy = economy;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof PulseGuiHolder holder)) return;
        
        if (holder.getGuiType() == PulseGuiHolder.GuiType.MARKET_TICKER) {
            // Every click is cancelled while the ticker is open, including in the player's own
            // inventory, so nothing can be moved into or out of the GUI.
            event.setCancelled(true);
            if (event.getClickedInventory() != top) return;
            
            int slot = event.getSlot();
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType().isAir()) return;
            
            // The paging slots only act when they hold an arrow; the target page is the holder's
            // page plus or minus one.
            if (slot == 45 && clicked.getType() == Material.ARROW) {
                // Previous page
                market.openMarketTickerGui(player, holder.getPage() - 1);
            } else if (slot == 53 && clicked.getType() == Material.ARROW) {
                // Next page
                market.openMarketTickerGui(player, holder.getPage() + 1);
            } else if (slot == 47) {
                // Quick Sell box
                market.openQuickSellBox(player);
            } else if (slot == 49) {
                // Order board
                if (plugin.orders() != null) {
                    // The order board opens only when the orders module is present, otherwise this
                    // click does nothing.
                    plugin.orders().openOrderBoardGui(player, 0);
                }
            } else if (slot == 51) {
                // Appraise the current chunk
                player.closeInventory();
                market.appraiseCurrentChunk(player);
            } else {
                // Sell the clicked material if it is sellable
                Material mat = clicked.getType();
                // Any other non-empty slot is treated as a market listing: its material is sold
                // only if the market marks it sellable.
                if (market.isSellable(mat)) {
                    // Direct sale interaction
                    sellSpecificMaterialFromPlayer(player, mat, holder.getPage());
                }
            }
        } else if (holder.getGuiType() == PulseGuiHolder.GuiType.STASH_APPRAISAL) {
            event.setCancelled(true);
            if (event.getClickedInventory() != top) return;
            
            if (event.getSlot() == 31) {
                // Broadcast Stash Flex
                MarketPulseManager.StashReport report = market.getLastReport(player.getUniqueId());
                // Uses the most recent appraisal stored for this player and refuses to broadcast
                // when there is none or its total worth is zero or less.
                if (report == null || report.totalWorth() <= 0.0) {
                    player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Cannot broadcast an empty chunk appraisal!</#ef4444>"));
                    return;
                }
                
                // Cooldown check (anti-spam)
                long now = System.currentTimeMillis();
                // A player with no entry defaults to 0, so their first flex always passes the
                // check.
                long ready = flexCooldowns.getOrDefault(player.getUniqueId(), 0L);
                if (now < ready) {
                    player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Please wait before broadcasting another Stash Flex!</#ef4444>"));
                    return;
                }
                
                // The next allowed time is set to 60,000 ms (one minute) ahead, before the
                // broadcast goes out.
                flexCooldowns.put(player.getUniqueId(), now + 60000L);
                player.closeInventory();
                
                String formattedWorth = economy.formatMoney(report.totalWorth());
                // The lang key can replace the message; the inline text is the default, and its
                // {player}, {amount}, {containers} and {spawners} tokens are filled from the map.
                Bukkit.broadcast(plugin.lang().msg("market.stash-flex-broadcast",
                    "<#a855f7><bold>[💎 VERIFIED STASH]</bold></#a855f7> <white>{player}</white> <gray>appraised a chunk worth</gray> <#22c55e><bold>{amount}</bold></#22c55e> <dark_gray>({containers} containers, {spawners} spawners)</dark_gray>!",
                    Map.of("player", player.getName(), "amount", formattedWorth, 
                           "containers", String.valueOf(report.containerCount()), 
                           "spawners", String.valueOf(report.spawnerCount()))));
                
                // Trigger external notification webhooks
                plugin.webhooks().notifyVerifiedStashFlex(
                        player.getName(), 
                        report.totalWorth(), 
                        formattedWorth, 
                        report.containerCount(), 
                        report.spawnerCount()
                );
            }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        
        Inventory inv = event.getInventory();
        if (!(inv.getHolder() instanceof PulseGuiHolder holder)) return;
        
        if (holder.getGuiType() != PulseGuiHolder.GuiType.QUICK_SELL_BOX) return;
        
        // Sell the sellable items inside the box
        MarketPulseManager.SellBatchResult result = market.sellInventoryContents(player, inv, true, 1.0);
        
        // Auto-return remaining (non-sellable) items to the player's inventory automatically
        int returnedCount = 0;
        // Each leftover slot is emptied and its item is handed to the player; anything addItem
        // cannot fit comes back in the overflow map and is dropped at the player's feet.
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack leftover = inv.getItem(i);
            if (leftover != null && !leftover.getType().isAir()) {
                inv.setItem(i, null);
                returnedCount += leftover.getAmount();
                Map<Integer, ItemStack> overflow = player.getInventory().addItem(leftover);
                for (ItemStack drop : overflow.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), drop);
                }
            }
        }
        
        // A successful sale takes priority over the returned-items notice, so the notice only
        // shows when nothing sold but items were returned.
        if (result.itemsSold() > 0) {
            String formattedTotal = economy.formatMoney(result.totalPayout());
            player.sendMessage(plugin.lang().msg("market.quick-sell-sold",
                    "<#22c55e><bold>SOLD!</bold></#22c55e> <white>{items} items</white> <gray>sold at live market rates for</gray> <#22c55e><bold>{amount}</bold></#22c55e>!",
                    Map.of("items", String.valueOf(result.itemsSold()), "amount", formattedTotal)));
            player.sendActionBar(TextUtil.mm("<#22c55e><bold>+ " + formattedTotal + "</bold></#22c55e> <gray>(" + result.itemsSold() + " items sold)</gray>"));
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.25f);
        } else if (returnedCount > 0) {
            player.sendMessage(plugin.lang().msg("market.quick-sell-returned",
                    "<#f59e0b>Unsellable items & Shulker Boxes were safely returned to your inventory.</#f59e0b>", Map.of()));
        }
    }

    /**
     * Sells every stack of one material that has no item meta or has meta whose persistent data
     * container has no keys, then reopens the ticker on the same page.
     */
    private void sellSpecificMaterialFromPlayer(Player player, Material mat, int currentPage) {
        Inventory pInv = player.getInventory();
        int count = 0;
        for (ItemStack stack : pInv.getContents()) {
            if (stack != null && stack.getType() == mat) {
                // Stacks whose persistent data container holds any keys are skipped, both here and
                // in the removal pass below.
                if (!stack.hasItemMeta() || stack.getItemMeta().getPersistentDataContainer().getKeys().isEmpty()) {
                    count += stack.getAmount();
                }
            }
        }

        if (count <= 0) {
            player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>You do not have any " + TextUtil.prettyMaterial(mat.name()) + " in your inventory!</#ef4444>"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.8f);
            return;
        }

        double boosterMult = plugin.boosters() != null ? plugin.boosters().getEffectiveSellMultiplier(player) : 1.0;
        // Payout is live unit worth × count × booster; for example 2.5 × 64 × 1.5 = 240.0. Without
        // the boosters module the multiplier is 1.0.
        double payout = market.getLiveUnitWorth(mat) * count * boosterMult;
        // Money is deposited before any items are taken, so a failed deposit returns with the
        // inventory untouched.
        if (!economy.depositMoney(player, payout)) {
            player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Economy transaction failed; your items were not removed.</#ef4444>"));
            return;
        }

        // Removal repeats the counting filter, so exactly the stacks that were counted and paid
        // for are cleared.
        ItemStack[] contents = pInv.getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack stack = contents[i];
            if (stack != null && stack.getType() == mat) {
                if (!stack.hasItemMeta() || stack.getItemMeta().getPersistentDataContainer().getKeys().isEmpty()) {
                    pInv.setItem(i, null);
                }
            }
        }

        // The sold amount is reported to the market as a single-material volume map.
        Map<Material, Integer> map = new EnumMap<>(Material.class);
        map.put(mat, count);
        market.recordSaleVolume(map);

        plugin.data().recordPlayerName(player.getUniqueId(), player.getName());
        // Direct sales add the payout to the player's market-earned total, which the MARKET
        // leaderboard ranks.
        plugin.data().addMarketEarned(player.getUniqueId(), payout);

        plugin.audit().logEconomy("MARKET_DIRECT_SELL", player.getName(), payout,
                "Sold " + count + "x " + mat.name() + " (booster=" + boosterMult + "x)");

        player.sendMessage(TextUtil.mm(plugin.prefix() + "<#22c55e>Sold " + count + "x " + TextUtil.prettyMaterial(mat.name()) + " for <bold>" + economy.formatMoney(payout) + "</bold>!</#22c55e>"));
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.9f, 1.3f);
        market.openMarketTickerGui(player, currentPage);
    }
}
