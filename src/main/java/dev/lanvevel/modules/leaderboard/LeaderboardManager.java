/*
 * Builds ranked leaderboards from the per-player totals in DataStore and shows them in a 45-slot
 * chest GUI with four category tabs and a podium of player heads. getTopEntries filters, sorts and
 * formats one category's values, and openLeaderboardGui lays those entries out. onClick turns a
 * tab click back into another openLeaderboardGui call for the chosen BoardType. The join and quit
 * handlers keep DataStore's name cache current, and when MySQL is active they load or flush that
 * player's row on the async scheduler.
 */
package dev.lanvevel.modules.leaderboard;

import dev.lanvevel.LanveVelPlugin;
import dev.lanvevel.core.DataStore;
import dev.lanvevel.core.EconomyBridge;
import dev.lanvevel.core.PulseGuiHolder;
import dev.lanvevel.core.TextUtil;
import dev.lanvevel.modules.market.MarketPulseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class LeaderboardManager implements Listener {

    private final LanveVelPlugin plugin;
    private final DataStore dataStore;
    private final EconomyBridge economy;

    public LeaderboardManager(LanveVelPlugin plugin, DataStore dataStore, EconomyBridge economy) {
        this.plugin = plugin;
        this.dataStore = dataStore;
        this.economy = economy;
    }

    /**
     * Declaration order matters: the GUI and onClick both index tabSlots {2, 3, 5, 6} by position
     * in values(), so SHARDS is slot 2 and STASH is slot 6, and each added constant needs a
     * matching slot in both arrays.
     */
    public enum BoardType {
        SHARDS("✦ Top Shards", Material.AMETHYST_CLUSTER),
        MARKET("💰 Top Market Sellers", Material.EMERALD),
        BOUNTY("💀 Top Bounty Hunters", Material.SKELETON_SKULL),
        STASH("💎 Top Appraised Stashes", Material.SPYGLASS);

        public final String title;
        public final Material icon;

        BoardType(String title, Material icon) {
            this.title = title;
            this.icon = icon;
        }
    }

    /**
     * rank is 1-based, and rawNumeric keeps the unformatted value next to the display string.
     */
    public record RankedEntry(int rank, UUID uuid, String name, String formattedValue, double rawNumeric) {}

    /**
     * Copies one category's map into a list of (uuid, value) pairs, sorts it highest first, and
     * keeps the first limit entries, resolving a name and formatting the value for each; a limit
     * of zero or less, or a category with no positive values, yields an empty list.
     */
    public List<RankedEntry> getTopEntries(BoardType type, int limit) {
        List<Map.Entry<UUID, Double>> pairs = new ArrayList<>();
        switch (type) {
            case SHARDS:
                for (Map.Entry<UUID, Long> e : dataStore.getShardsMap().entrySet()) {
                    // Only players with a positive total are ranked, so zero or negative values
                    // never reach the board.
                    if (e.getValue() > 0) pairs.add(Map.entry(e.getKey(), e.getValue().doubleValue()));
                }
                break;
            case MARKET:
                for (Map.Entry<UUID, Double> e : dataStore.getMarketEarnedMap().entrySet()) {
                    if (e.getValue() > 0) pairs.add(Map.entry(e.getKey(), e.getValue()));
                }
                break;
            case BOUNTY:
                for (Map.Entry<UUID, Double> e : dataStore.getBountiesClaimedMap().entrySet()) {
                    if (e.getValue() > 0) pairs.add(Map.entry(e.getKey(), e.getValue()));
                }
                break;
            case STASH:
                for (Map.Entry<UUID, Double> e : dataStore.getBestStashMap().entrySet()) {
                    if (e.getValue() > 0) pairs.add(Map.entry(e.getKey(), e.getValue()));
                }
                break;
        }

        // Descending by value: for shards {A=50, B=0, C=120}, B is dropped, C becomes rank 1 and A
        // rank 2.
        pairs.sort(Map.Entry.<UUID, Double>comparingByValue().reversed());

        int count = Math.min(limit, pairs.size());
        List<RankedEntry> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Map.Entry<UUID, Double> entry = pairs.get(i);
            UUID uuid = entry.getKey();
            String name = resolveName(uuid);
            // Shard totals are truncated to a long and use the shard format; every other category
            // is shown as money.
            String fmt = (type == BoardType.SHARDS) ? economy.formatShards(entry.getValue().longValue()) : economy.formatMoney(entry.getValue());
            out.add(new RankedEntry(i + 1, uuid, name, fmt, entry.getValue()));
        }
        return out;
    }

    /**
     * Tries the DataStore name cache first, then the server's offline-player record, caching any
     * name found there; if neither has one, it falls back to the first 8 characters of the UUID
     * string, e.g. "123e4567" for "123e4567-e89b-...".
     */
    private String resolveName(UUID uuid) {
        String cached = dataStore.getPlayerName(uuid);
        if (cached != null && !cached.isEmpty()) return cached;
        OfflinePlayer off = Bukkit.getOfflinePlayer(uuid);
        if (off.getName() != null) {
            dataStore.recordPlayerName(uuid, off.getName());
            return off.getName();
        }
        return uuid.toString().substring(0, 8);
    }

    public void openLeaderboardGui(Player viewer, BoardType selected) {
        // The holder carries the selected type's ordinal and name, and onClick uses its GUI type
        // to recognise this inventory.
        PulseGuiHolder holder = new PulseGuiHolder(PulseGuiHolder.GuiType.LEADERBOARD, selected.ordinal(), selected.name());
        String title = plugin.styleTitle("<#f59e0b><bold>🏆 LEADERBOARDS: " + selected.name() + "</bold></#f59e0b>");
        Inventory inv = Bukkit.createInventory(holder, 45, TextUtil.mm(title));
        holder.setInventory(inv);

        // 1. Paint border frame
        ItemStack border = MarketPulseManager.createPane(Material.GRAY_STAINED_GLASS_PANE, " ");
        // With 9 columns, the first row (0-8), the last row (36-44), column 0 and column 8 become
        // glass; slot 17 is framed because 17 % 9 == 8.
        for (int i = 0; i < 45; i++) {
            if (i < 9 || i >= 36 || i % 9 == 0 || i % 9 == 8) {
                inv.setItem(i, border);
            }
        }

        // 2. Navigation Category Tabs in Row 1
        int[] tabSlots = {2, 3, 5, 6};
        // The tabs go into the top border row and overwrite the glass placed there just before;
        // the active tab is green and marked as currently viewing.
        BoardType[] types = BoardType.values();
        for (int i = 0; i < types.length; i++) {
            BoardType bt = types[i];
            boolean active = (bt == selected);
            inv.setItem(tabSlots[i], MarketPulseManager.createButton(bt.icon,
                    (active ? "<#22c55e><bold>▸ " : "<#94a3b8>") + bt.title + (active ? "</bold></#22c55e>" : "</#94a3b8>"),
                    List.of(active ? "<#22c55e>Currently Viewing</#22c55e>" : "<#f59e0b>▸ Click to Switch Category</#f59e0b>")));
        }

        // 3. Fetch and organize top entries
        List<RankedEntry> top = getTopEntries(selected, 10);

        // Podium layout:
        // Row 2 (Podium Winner center): Slot 13 (#1)
        // Row 3 (Silver & Bronze): Slot 21 (#2), Slot 23 (#3)
        // Row 4 (Supporting ranks to #10): Slots 28-34
        int[] rankSlots = {13, 21, 23, 28, 29, 30, 31, 32, 33, 34};

        // rankSlots maps rank 1 to slot 13, ranks 2 and 3 to slots 21 and 23, and ranks 4 to 10 to
        // slots 28-34, so at most ten heads are placed.
        for (int i = 0; i < top.size() && i < rankSlots.length; i++) {
            RankedEntry entry = top.get(i);
            String badge = switch (entry.rank()) {
                case 1 -> "<#f59e0b><bold>👑 #1</bold></#f59e0b>";
                case 2 -> "<#cbd5e1><bold>🥈 #2</bold></#cbd5e1>";
                case 3 -> "<#d97706><bold>🥉 #3</bold></#d97706>";
                default -> "<#38bdf8><bold>#" + entry.rank() + "</bold></#38bdf8>";
            };

            ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) skull.getItemMeta();
            // An exception from setting the skull owner is swallowed, which leaves a plain head
            // while keeping the name and lore.
            try {
                meta.setOwningPlayer(Bukkit.getOfflinePlayer(entry.uuid()));
            } catch (Exception ignored) {}
            meta.displayName(TextUtil.itemMm(badge + " <white><bold>" + entry.name() + "</bold></white>"));
            meta.lore(TextUtil.itemLore(List.of(
                    "<gray>Category:</gray> <white>" + selected.title + "</white>",
                    "<gray>Record:</gray> <#22c55e><bold>" + entry.formattedValue() + "</bold></#22c55e>"
            )));
            skull.setItemMeta(meta);
            inv.setItem(rankSlots[i], skull);
        }

        // Slot 22 sits between the silver and bronze positions and only gets the barrier when no
        // player has a positive total.
        if (top.isEmpty()) {
            inv.setItem(22, MarketPulseManager.createButton(Material.BARRIER,
                    "<#ef4444><bold>No Records Yet!</bold></#ef4444>", List.of("<gray>Be the first player on the server to claim #1!</gray>")));
        }

        viewer.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        
        Inventory top = event.getView().getTopInventory();
        // Returns early for any inventory not held by a leaderboard PulseGuiHolder, so this
        // handler ignores all other GUIs.
        if (!(top.getHolder() instanceof PulseGuiHolder holder) || holder.getGuiType() != PulseGuiHolder.GuiType.LEADERBOARD) return;
        
        // The click is cancelled before the clicked-inventory check, so while the board is open
        // the player's own inventory is locked too.
        event.setCancelled(true);
        if (event.getClickedInventory() != top) return;
        
        int slot = event.getSlot();
        int[] tabSlots = {2, 3, 5, 6};
        BoardType[] types = BoardType.values();
        
        // A tab click re-opens the whole GUI for the matching BoardType; clicks on heads or the
        // border do nothing.
        for (int i = 0; i < tabSlots.length; i++) {
            if (slot == tabSlots[i]) {
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 1.2f);
                openLeaderboardGui(player, types[i]);
                return;
            }
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        UUID uuid = p.getUniqueId();
        String name = p.getName();
        dataStore.recordPlayerName(uuid, name);

        // The name is stored synchronously first; if MySQL is active, an async task reloads the
        // player's data and then records the name again, so it is set after the reload.
        if (dataStore.isMysqlActive()) {
            Bukkit.getAsyncScheduler().runNow(plugin, task -> {
                dataStore.refreshPlayerFromSql(uuid);
                dataStore.recordPlayerName(uuid, name);
            });
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        dataStore.recordPlayerName(uuid, event.getPlayer().getName());
        // The name is saved before the async flush is queued, so it is already in the data that
        // flushSinglePlayerToSql writes.
        if (dataStore.isMysqlActive()) {
            Bukkit.getAsyncScheduler().runNow(plugin, task -> dataStore.flushSinglePlayerToSql(uuid));
        }
    }
}
