/*
 * Runs escrow-backed buy orders. A buyer pays amount times unit price plus a listing fee up front.
 * Suppliers sell clean matching items from their inventory into an order and are paid the unit
 * price at once. Delivered items wait on the order until the buyer claims them, or the buyer
 * cancels the unfilled rest for a refund. Orders live in an id-keyed map that is loaded from the
 * data store's "orders" section at construction and written back through serializeOrders, and
 * changes call markDirty. A paged public board and a per-buyer vault are built here as chest GUIs,
 * and onGuiClick routes their clicks back to orders by slot position.
 */
package dev.lanvevel.modules.orders;

import dev.lanvevel.LanveVelPlugin;
import dev.lanvevel.core.DataStore;
import dev.lanvevel.core.EconomyBridge;
import dev.lanvevel.core.PulseGuiHolder;
import dev.lanvevel.core.TextUtil;
import dev.lanvevel.modules.market.MarketPulseManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class BuyOrderManager implements Listener {

    /**
     * One order's state. The identity, price and requested quantity are fixed at creation, while
     * the filled and claimable counts change through delivery, claiming and cancelling.
     */
    public static final class BuyOrder {
        public final String id;
        public final UUID buyerUuid;
        public final String buyerName;
        public final Material material;
        public final int requestedAmount;
        /**
         * Counts delivered items, but a cancel sets it to requestedAmount, so after a cancel it
         * means the quantity that is closed rather than the quantity delivered.
         */
        public volatile int filledAmount;
        public volatile int claimableAmount; // Delivered items ready for withdrawal
        /**
         * Escrowed price per item; the listing fee is not part of it.
         */
        public final double priceEach;
        public final long createdAt;

        public BuyOrder(String id, UUID buyerUuid, String buyerName, Material material, int requestedAmount, int filledAmount, int claimableAmount, double priceEach, long createdAt) {
            this.id = id;
            this.buyerUuid = buyerUuid;
            this.buyerName = buyerName;
            this.material = material;
            this.requestedAmount = requestedAmount;
            this.filledAmount = filledAmount;
            this.claimableAmount = claimableAmount;
            this.priceEach = priceEach;
            this.createdAt = createdAt;
        }

        /**
         * Clamped at zero, so a stored record with filled above requested reads as nothing left;
         * for example, requested 64 and filled 70 gives 0.
         */
        public int remainingToFill() {
            return Math.max(0, requestedAmount - filledAmount);
        }

        /**
         * True only when nothing is left to fill and no delivered items are waiting. This is the
         * test used to drop an order from the map, skip it on load and leave it out of
         * serialization.
         */
        public boolean isCompletedAndClaimed() {
            return remainingToFill() <= 0 && claimableAmount <= 0;
        }
    }

    private final LanveVelPlugin plugin;
    private final DataStore dataStore;
    private final EconomyBridge economy;
    /**
     * Keyed by the 8-character order id. Changes to an order's counters happen inside the
     * synchronized methods of this manager, not through the map.
     */
    private final Map<String, BuyOrder> ordersById = new ConcurrentHashMap<>();

    public BuyOrderManager(LanveVelPlugin plugin, DataStore dataStore, EconomyBridge economy) {
        this.plugin = plugin;
        this.dataStore = dataStore;
        this.economy = economy;
        // Loading in the constructor means stored orders exist before any GUI can be opened.
        loadOrders();
    }

    /**
     * Rebuilds the map from scratch. Numeric fields fall back to defaults, but a bad uuid or
     * material throws IllegalArgumentException, and that record is logged and skipped.
     */
    public void loadOrders() {
        ordersById.clear();
        YamlConfiguration yaml = dataStore.readRawYaml();
        ConfigurationSection sec = yaml.getConfigurationSection("orders");
        if (sec == null) return;

        for (String id : sec.getKeys(false)) {
            ConfigurationSection node = sec.getConfigurationSection(id);
            if (node == null) continue;
            try {
                // UUID.fromString rejects the empty default, so a record without buyer-uuid lands
                // in the catch block.
                UUID buyerUuid = UUID.fromString(node.getString("buyer-uuid", ""));
                String buyerName = node.getString("buyer-name", "Player");
                // Material.valueOf throws IllegalArgumentException for a name that is not a
                // Material constant.
                Material mat = Material.valueOf(node.getString("material", "STONE"));
                int req = node.getInt("requested", 64);
                int filled = node.getInt("filled", 0);
                int claimable = node.getInt("claimable", 0);
                double priceEach = node.getDouble("price-each", 1.0);
                long created = node.getLong("created-at", System.currentTimeMillis());

                BuyOrder order = new BuyOrder(id, buyerUuid, buyerName, mat, req, filled, claimable, priceEach, created);
                // Finished records are not restored, so they vanish on the next save.
                if (!order.isCompletedAndClaimed()) {
                    ordersById.put(id, order);
                }
            } catch (IllegalArgumentException ex) {
                // The warning reports the escrow still held for the skipped record as (requested −
                // filled) × price-each; for example, requested 640, filled 128 and price 25 report
                // 12800.0.
                plugin.getLogger().warning("Could not load buy order " + id + " of " + node.getString("buyer-name", "?") + " (" + node.getString("buyer-uuid", "")
                        + "): " + ex.getMessage() + "; escrow left: " + (node.getInt("requested", 64) - node.getInt("filled", 0)) * node.getDouble("price-each", 1.0));
            }
        }
    }

    /**
     * Produces id → field map using the same keys loadOrders reads, skipping finished orders, so a
     * save followed by a load round-trips the open state.
     */
    public Map<String, Object> serializeOrders() {
        Map<String, Object> out = new HashMap<>();
        for (BuyOrder o : ordersById.values()) {
            if (o.isCompletedAndClaimed()) continue;
            Map<String, Object> m = new HashMap<>();
            m.put("buyer-uuid", o.buyerUuid.toString());
            m.put("buyer-name", o.buyerName);
            m.put("material", o.material.name());
            m.put("requested", o.requestedAmount);
            m.put("filled", o.filledAmount);
            m.put("claimable", o.claimableAmount);
            m.put("price-each", o.priceEach);
            m.put("created-at", o.createdAt);
            out.put(o.id, m);
        }
        return out;
    }

    /**
     * Lists only orders with quantity still to fill, so filled-but-unclaimed orders leave the
     * board. They are sorted by highest unit price first, and newest first among equal prices.
     */
    public List<BuyOrder> getOpenPublicOrders() {
        List<BuyOrder> list = new ArrayList<>();
        for (BuyOrder o : ordersById.values()) {
            if (o.remainingToFill() > 0) {
                list.add(o);
            }
        }
        // reversed() applies only to the price comparator; the createdAt tiebreak is reversed
        // separately.
        list.sort(Comparator.comparingDouble((BuyOrder o) -> o.priceEach).reversed()
                .thenComparing(Comparator.comparingLong((BuyOrder o) -> o.createdAt).reversed()));
        return list;
    }

    /**
     * Includes filled-but-unclaimed orders, newest first. The vault GUI and its click handler both
     * index into this ordering.
     */
    public List<BuyOrder> getPlayerOrders(UUID buyerUuid) {
        List<BuyOrder> list = new ArrayList<>();
        for (BuyOrder o : ordersById.values()) {
            if (o.buyerUuid.equals(buyerUuid) && !o.isCompletedAndClaimed()) {
                list.add(o);
            }
        }
        list.sort(Comparator.comparingLong((BuyOrder o) -> o.createdAt).reversed());
        return list;
    }

    // ==========================================
    // Create Buy Order
    // ==========================================
    public boolean createBuyOrder(Player buyer, Material material, int amount, double priceEach) {
        // Rejects non-item materials, air and any shulker box type before anything is charged.
        if (!material.isItem() || material.isAir() || MarketPulseManager.isShulkerBox(material)) {
            buyer.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>That material cannot be requested in Buy-Orders!</#ef4444>"));
            return false;
        }
        int maxAmt = plugin.getConfig().getInt("buy-orders.max-items-per-order", 25000);
        if (amount < 1 || amount > maxAmt) {
            buyer.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Order quantity must be between 1 and " + maxAmt + "!</#ef4444>"));
            return false;
        }
        double minUnit = plugin.getConfig().getDouble("buy-orders.min-unit-price", 0.5);
        // NaN fails every comparison, so NaN < minUnit is false and needs the explicit check;
        // positive infinity passes the minimum and is caught by isInfinite.
        if (priceEach < minUnit || Double.isNaN(priceEach) || Double.isInfinite(priceEach)) {
            buyer.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Minimum price per item is " + economy.formatMoney(minUnit) + "!</#ef4444>"));
            return false;
        }

        int maxPerPlayer = plugin.getConfig().getInt("buy-orders.max-active-per-player", 7);
        // The count includes delivered-but-unclaimed orders, so those hold a slot until claimed;
        // holders of lanvevel.admin skip the limit.
        if (getPlayerOrders(buyer.getUniqueId()).size() >= maxPerPlayer && !buyer.hasPermission("lanvevel.admin")) {
            buyer.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>You already have " + maxPerPlayer + " active orders! Claim or cancel old ones via /orders collect.</#ef4444>"));
            return false;
        }

        // Amount is widened to double; for example, 640 × 25.0 gives 16000.0 held in escrow.
        double escrowPrincipal = amount * priceEach;
        // The configured fee is clamped to 0–25 percent whatever the config says.
        double feePct = Math.max(0.0, Math.min(25.0, plugin.getConfig().getDouble("buy-orders.listing-fee-percent", 2.0)));
        // With the default 2 percent, 16000 × 1.02 charges 16320. Cancelling later refunds only
        // unit price × remaining, so the fee is never returned.
        double totalCharge = escrowPrincipal * (1.0 + (feePct / 100.0));
        // Money is taken before the order exists, so a failed withdrawal leaves no order behind.
        if (!economy.withdrawMoney(buyer, totalCharge)) {
            buyer.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Insufficient funds! Escrow + " + feePct + "% fee requires <white>" + economy.formatMoney(totalCharge) + "</white>.</#ef4444>"));
            return false;
        }

        // The id is the first 8 characters of a random UUID; it contains no commas, which the
        // board's comma-joined id list depends on.
        String id = UUID.randomUUID().toString().substring(0, 8);
        BuyOrder created = new BuyOrder(id, buyer.getUniqueId(), buyer.getName(), material, amount, 0, 0, priceEach, System.currentTimeMillis());
        ordersById.put(id, created);
        dataStore.recordPlayerName(buyer.getUniqueId(), buyer.getName());
        // Marks data for a later save instead of writing now.
        dataStore.markDirty();

        String prettyMat = TextUtil.prettyMaterial(material.name());
        Bukkit.broadcast(TextUtil.mm(plugin.prefix() + 
                "<#38bdf8><bold>📋 NEW BUY-ORDER!</bold></#38bdf8> <white>" + buyer.getName() + "</white> <gray>is buying</gray> " +
                "<#f59e0b><bold>" + amount + "x " + prettyMat + "</bold></#f59e0b> <gray>at</gray> <#22c55e><bold>" + economy.formatMoney(priceEach) + "/ea</bold></#22c55e> " +
                "<dark_gray>(Fill via /orders)</dark_gray>!"));
        buyer.playSound(buyer.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.25f);

        // The audit entry records the escrow principal, not the total including the fee.
        plugin.audit().logEconomy("BUY_ORDER_CREATE", buyer.getName(), escrowPrincipal, "Ordered " + amount + "x " + material.name() + " @ $" + priceEach);
        return true;
    }

    // ==========================================
    // Supply clicked Order from Inventory
    // ==========================================
    public synchronized void tryDeliverToOrder(Player supplier, BuyOrder order, int currentPage) {
        // The order is null when the board's stored id no longer maps to a live order, for example
        // one removed after being claimed. The board is reopened so the player sees current data.
        if (order == null || order.remainingToFill() <= 0) {
            supplier.sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b>This Buy-Order has already been completely filled!</#f59e0b>"));
            openOrderBoardGui(supplier, currentPage);
            return;
        }
        // Suppliers cannot fill their own order; unlike the branch above, the board is not
        // reopened here.
        if (order.buyerUuid.equals(supplier.getUniqueId())) {
            supplier.sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b>You cannot supply your own Buy-Order! Open 'My Orders & Vault' below to claim or cancel it.</#f59e0b>"));
            return;
        }

        // Scan inventory for clean matching items
        Inventory inv = supplier.getInventory();
        // First pass only counts clean matching items across the whole contents array; nothing is
        // taken yet.
        int available = 0;
        ItemStack[] contents = inv.getContents();
        for (ItemStack stack : contents) {
            if (isCleanMatchingItem(stack, order.material)) {
                available += stack.getAmount();
            }
        }

        if (available <= 0) {
            supplier.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>You do not have any clean " + TextUtil.prettyMaterial(order.material.name()) + " in your inventory!</#ef4444>"));
            supplier.playSound(supplier.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.8f);
            return;
        }

        // Delivery is capped by both stock and need; for example, 200 held against 150 remaining
        // delivers 150 and pays 150 × 25 = 3750.
        int deliverCount = Math.min(available, order.remainingToFill());
        double payout = deliverCount * order.priceEach;

        // Deposit first; if it fails, no items are taken
        if (!economy.depositMoney(supplier, payout)) {
            supplier.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Economy deposit failed; no items were taken.</#ef4444>"));
            return;
        }

        // Remove the delivered items
        int leftToTake = deliverCount;
        // Second pass walks the same contents array from slot 0, taking from earlier slots first
        // until deliverCount is used up.
        for (int i = 0; i < contents.length && leftToTake > 0; i++) {
            ItemStack stack = contents[i];
            if (isCleanMatchingItem(stack, order.material)) {
                int take = Math.min(leftToTake, stack.getAmount());
                leftToTake -= take;
                // A fully consumed stack clears the slot; otherwise the reduced stack is written
                // back with setItem.
                if (take >= stack.getAmount()) {
                    inv.setItem(i, null);
                } else {
                    stack.setAmount(stack.getAmount() - take);
                    inv.setItem(i, stack);
                }
            }
        }

        // Update order metrics
        order.filledAmount += deliverCount;
        order.claimableAmount += deliverCount;
        dataStore.recordPlayerName(supplier.getUniqueId(), supplier.getName());
        // The payout is added to the supplier's market earnings stat as well as paid out.
        dataStore.addMarketEarned(supplier.getUniqueId(), payout); // track delivery earnings
        dataStore.markDirty();

        String prettyMat = TextUtil.prettyMaterial(order.material.name());
        supplier.sendMessage(TextUtil.mm(plugin.prefix() + 
                "<#22c55e><bold>ORDER SUPPLIED!</bold></#22c55e> <gray>Delivered</gray> <white>" + deliverCount + "x " + prettyMat + "</white> <gray>to " + order.buyerName + " for</gray> " +
                "<#22c55e><bold>" + economy.formatMoney(payout) + "</bold></#22c55e>!"));
        supplier.playSound(supplier.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.3f);

        plugin.audit().logEconomy("BUY_ORDER_FILL", supplier.getName(), payout, "Supplied " + deliverCount + "x " + order.material.name() + " to " + order.buyerName);

        // Send notice to buyer if online
        Player buyerOnline = Bukkit.getPlayer(order.buyerUuid);
        if (buyerOnline != null && buyerOnline.isOnline()) {
            // Runs on the buyer's own entity scheduler so the message and sound execute on the
            // thread that owns that player.
            buyerOnline.getScheduler().run(plugin, t -> {
                buyerOnline.sendMessage(TextUtil.mm(plugin.prefix() + 
                        "<#38bdf8>📥 <white>" + supplier.getName() + "</white> delivered <bold>" + deliverCount + "x " + prettyMat + "</bold> to your Buy-Order! Claim via <#22c55e>/orders collect</#22c55e>.</#38bdf8>"));
                buyerOnline.playSound(buyerOnline.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.8f, 1.2f);
            }, null);
        }

        // Reopens the same page so the reduced remaining count and any vanished order show at
        // once.
        openOrderBoardGui(supplier, currentPage); // Refresh page
    }

    /**
     * Accepts only plain stacks of the exact material: no custom name, lore, enchantments or
     * persistent data keys. Item meta does not disqualify a stack unless it has one of these.
     */
    private boolean isCleanMatchingItem(ItemStack stack, Material mat) {
        if (stack == null || stack.getType() != mat) return false;
        if (!stack.hasItemMeta()) return true;
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return true;
        if (meta.hasDisplayName() || meta.hasLore() || meta.hasEnchants()) return false;
        return meta.getPersistentDataContainer().getKeys().isEmpty();
    }

    // ==========================================
    // Claim or Cancel Orders
    // ==========================================
    private synchronized void claimOrCancelOwnOrder(Player buyer, BuyOrder order, boolean cancelUnfilled) {
        // Silently ignores orders that do not belong to the clicking player.
        if (order == null || !order.buyerUuid.equals(buyer.getUniqueId())) return;

        if (cancelUnfilled) {
            int rem = order.remainingToFill();
            if (rem > 0) {
                // For example, 512 remaining at 25 refunds 12800; the listing fee paid at creation
                // stays withheld.
                double refund = rem * order.priceEach;
                if (!economy.depositMoney(buyer, refund)) {
                    buyer.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Economy deposit failed; the order was not cancelled.</#ef4444>"));
                    return;
                }
                // Closing by setting filled to requested leaves claimableAmount alone, so items
                // delivered before the cancel can still be withdrawn.
                order.filledAmount = order.requestedAmount;
                buyer.sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b>Cancelled remaining " + rem + "x " + TextUtil.prettyMaterial(order.material.name()) + " and refunded <#22c55e><bold>" + economy.formatMoney(refund) + "</bold></#22c55e> from escrow!</#f59e0b>"));
                buyer.playSound(buyer.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.5f, 1.4f);
            }
        } else {
            if (order.claimableAmount > 0) {
                // Math.max guards against a zero stack size, which would make every batch 0 and
                // the loop never end.
                int maxStack = Math.max(1, order.material.getMaxStackSize());
                int claimedNow = 0;
                while (order.claimableAmount > 0) {
                    int batch = Math.min(maxStack, order.claimableAmount);
                    ItemStack stack = new ItemStack(order.material, batch);
                    // addItem returns the items that did not fit; their summed amounts give what
                    // was refused.
                    Map<Integer, ItemStack> left = buyer.getInventory().addItem(stack);
                    int leftover = left.values().stream().mapToInt(ItemStack::getAmount).sum();
                    int accepted = batch - leftover;
                    order.claimableAmount -= accepted;
                    claimedNow += accepted;
                    // For example, with 200 claimable and stacks of 64, two full batches leave 72.
                    // If the next 64 fits only 20, claimable drops to 52 and the loop stops.
                    if (leftover > 0) break; // Full inventory
                }
                if (claimedNow > 0) {
                    buyer.sendMessage(TextUtil.mm(plugin.prefix() + "<#22c55e>Claimed <bold>" + claimedNow + "x " + TextUtil.prettyMaterial(order.material.name()) + "</bold> into your inventory!</#22c55e>"));
                    buyer.playSound(buyer.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.15f);
                } else {
                    buyer.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Your inventory is full!</#ef4444>"));
                }
            }
        }

        // Orders that are fully filled or cancelled and fully claimed leave the map here.
        if (order.isCompletedAndClaimed()) {
            ordersById.remove(order.id);
        }
        dataStore.markDirty();
        // Rebuilds the vault so counts, lore lines and removed orders are current.
        openMyOrdersGui(buyer); // Dynamic refresh
    }

    // ==========================================
    // GUI: The Public Order Market Board
    // ==========================================
    public void openOrderBoardGui(Player player, int page) {
        List<BuyOrder> open = getOpenPublicOrders();
        int perPage = 28;
        // Java integer division truncates toward zero, so 0 orders give (−1)/28 = 0, meaning one
        // page, while 29 orders give 28/28 = 1, meaning two pages.
        int maxPage = Math.max(0, (open.size() - 1) / perPage);
        // Clamps stale or out-of-range page numbers, such as next-page after orders vanished, into
        // 0..maxPage.
        int safePage = Math.max(0, Math.min(page, maxPage));

        // The holder keeps a comma-joined snapshot of every open id in board order, so a click
        // resolves to the order that was drawn in that slot, not to the current list.
        PulseGuiHolder holder = new PulseGuiHolder(PulseGuiHolder.GuiType.BUY_ORDER_BOARD, safePage, String.join(",", open.stream().map(o -> o.id).toList()));
        String title = plugin.styleTitle("<#38bdf8><bold>📋 BUY-ORDER CONTRACTS</bold></#38bdf8> <dark_gray>(" + (safePage + 1) + "/" + (maxPage + 1) + ")</dark_gray>");
        Inventory inv = Bukkit.createInventory(holder, 54, TextUtil.mm(title));
        holder.setInventory(inv);

        // Background Borders
        ItemStack border = MarketPulseManager.createPane(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 54; i++) {
            int r = i / 9; int c = i % 9;
            // Borders rows 0 and 5 and columns 0 and 8, leaving a 4×7 grid of 28 slots that
            // matches perPage.
            if (r == 0 || r == 5 || c == 0 || c == 8) {
                inv.setItem(i, border);
            }
        }

        // Index of the first order on this page; the loops below fill the grid row by row from
        // there.
        int start = safePage * perPage;
        int end = Math.min(open.size(), start + perPage);
        int cursor = start;
        for (int row = 1; row <= 4 && cursor < end; row++) {
            for (int col = 1; col <= 7 && cursor < end; col++) {
                BuyOrder o = open.get(cursor++);
                int rem = o.remainingToFill();
                // Math.max(1, …) avoids dividing by zero for a stored order with a requested
                // amount of 0.
                double ratio = (double) o.filledAmount / Math.max(1, o.requestedAmount);
                ItemStack icon = MarketPulseManager.createButton(o.material,
                        "<#f59e0b><bold>" + TextUtil.prettyMaterial(o.material.name()) + "</bold></#f59e0b> <dark_gray>#" + o.id + "</dark_gray>",
                        List.of(
                                "<gray>Buyer:</gray> <white>" + o.buyerName + "</white>",
                                "<gray>Paying:</gray> <#22c55e><bold>" + economy.formatMoney(o.priceEach) + "</bold></#22c55e> <dark_gray>/ item</dark_gray>",
                                "<gray>Stack Payout (64x):</gray> <#38bdf8>" + economy.formatMoney(o.priceEach * 64.0) + "</#38bdf8>",
                                "<gray>Remaining Needed:</gray> <white><bold>" + rem + "</bold> / " + o.requestedAmount + "</white>",
                                "<gray>Progress:</gray> " + TextUtil.progressBar(ratio, 10),
                                "",
                                "<#22c55e>▸ Click to Deliver from Inventory & Get Paid!</#22c55e>"
                        ));
                // Row and column map back to the chest slot; onGuiClick inverts this same formula.
                inv.setItem(row * 9 + col, icon);
            }
        }

        // Pagination Buttons
        if (safePage > 0) {
            inv.setItem(45, MarketPulseManager.createButton(Material.ARROW, "<#38bdf8>◀ Previous Page</#38bdf8>", List.of()));
        }
        inv.setItem(48, MarketPulseManager.createButton(Material.ENDER_CHEST, "<#a855f7><bold>📥 MY ORDERS & DELIVERY VAULT</bold></#a855f7>",
                List.of("<gray>Collect items delivered to your contracts</gray>", "<gray>or cancel open orders for an escrow refund!</gray>", "", "<#a855f7>▸ Click to Open Vault</#a855f7>")));
        inv.setItem(50, MarketPulseManager.createButton(Material.WRITABLE_BOOK, "<#22c55e><bold>➕ HOW TO POST A BUY-ORDER</bold></#22c55e>",
                List.of("<gray>Lock cash in escrow to order bulk items:</gray>", "<white>/orders create <MATERIAL> <amount> <priceEach></white>", "<dark_gray>Example: /orders create GUNPOWDER 640 25</dark_gray>")));
        // Likewise, the next arrow in slot 53 appears only before the last page.
        if (safePage < maxPage) {
            inv.setItem(53, MarketPulseManager.createButton(Material.ARROW, "<#38bdf8>Next Page ▶</#38bdf8>", List.of()));
        }

        player.openInventory(inv);
    }

    // ==========================================
    // GUI: The My Orders / Vault Panel
    // ==========================================
    public void openMyOrdersGui(Player player) {
        // Uses the same newest-first list that the vault click handler re-queries.
        List<BuyOrder> mine = getPlayerOrders(player.getUniqueId());
        PulseGuiHolder holder = new PulseGuiHolder(PulseGuiHolder.GuiType.MY_BUY_ORDERS);
        String title = plugin.styleTitle("<#a855f7><bold>📥 MY ORDERS & DELIVERY VAULT</bold></#a855f7>");
        Inventory inv = Bukkit.createInventory(holder, 36, TextUtil.mm(title));
        holder.setInventory(inv);

        ItemStack border = MarketPulseManager.createPane(Material.PURPLE_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 36; i++) {
            // Frames the top and bottom rows and the outer columns, leaving two rows of seven
            // inner slots.
            if (i < 9 || i >= 27 || i % 9 == 0 || i % 9 == 8) {
                inv.setItem(i, border);
            }
        }

        // Only 14 orders fit. This array must match the one in onGuiClick, which maps clicks back
        // by the same positions.
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};
        for (int i = 0; i < Math.min(slots.length, mine.size()); i++) {
            BuyOrder o = mine.get(i);
            int rem = o.remainingToFill();
            List<String> lore = new ArrayList<>();
            lore.add("<gray>Unit Price:</gray> <#22c55e>" + economy.formatMoney(o.priceEach) + "</#22c55e>");
            lore.add("<gray>Filled:</gray> <white>" + o.filledAmount + " / " + o.requestedAmount + "</white>");
            lore.add("<gray>Ready to Claim:</gray> <#38bdf8><bold>" + o.claimableAmount + " items</bold></#38bdf8>");
            lore.add("");
            if (o.claimableAmount > 0) {
                lore.add("<#22c55e>▸ Left-Click: Withdraw Delivered Items</#22c55e>");
            }
            if (rem > 0) {
                // The refund figure shown excludes the listing fee, matching what a cancel pays
                // back.
                lore.add("<#ef4444>▸ Shift + Right-Click: Cancel & Refund (" + economy.formatMoney(rem * o.priceEach) + ")</#ef4444>");
            }

            inv.setItem(slots[i], MarketPulseManager.createButton(o.material,
                    "<#f59e0b><bold>" + TextUtil.prettyMaterial(o.material.name()) + "</bold></#f59e0b> <dark_gray>#" + o.id + "</dark_gray>", lore));
        }

        // Slot 31 sits in the bottom border row and replaces the pane there.
        inv.setItem(31, MarketPulseManager.createButton(Material.ARROW, "<#38bdf8>◀ Back to Contract Board</#38bdf8>", List.of("<gray>Return to public Buy-Orders</gray>")));
        player.openInventory(inv);
    }

    @EventHandler
    public void onGuiClick(InventoryClickEvent event) {
        // Only players are handled; any other clicker is ignored.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        // GUIs are recognized by their holder type rather than their title.
        if (!(top.getHolder() instanceof PulseGuiHolder holder)) return;

        if (holder.getGuiType() == PulseGuiHolder.GuiType.BUY_ORDER_BOARD) {
            // Every click is cancelled while the board is open, including clicks in the player's
            // own inventory, and then ignored unless they hit the board itself.
            event.setCancelled(true);
            if (event.getClickedInventory() != top) return;
            int slot = event.getSlot();
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType().isAir()) return;

            // The type check stops a click on the border pane at 45 or 53 from paging.
            if (slot == 45 && clicked.getType() == Material.ARROW) {
                openOrderBoardGui(player, holder.getPage() - 1);
                return;
            }
            if (slot == 53 && clicked.getType() == Material.ARROW) {
                openOrderBoardGui(player, holder.getPage() + 1);
                return;
            }
            if (slot == 48) {
                openMyOrdersGui(player);
                return;
            }

            // Order click trigger: the ids of the orders as the board showed them
            String[] open = holder.getContextKey().split(",");
            int row = slot / 9; int col = slot % 9;
            if (row >= 1 && row <= 4 && col >= 1 && col <= 7) {
                // Inverts the board layout; for example, page 1, slot 20 (row 2, column 2) gives
                // 28 + 7 + 1 = 36.
                int idx = (holder.getPage() * 28) + ((row - 1) * 7) + (col - 1);
                if (idx >= 0 && idx < open.length) {
                    // The id may no longer be in the map, in which case tryDeliverToOrder receives
                    // null and reopens the board.
                    tryDeliverToOrder(player, ordersById.get(open[idx]), holder.getPage());
                }
            }

        } else if (holder.getGuiType() == PulseGuiHolder.GuiType.MY_BUY_ORDERS) {
            // Same cancel-then-filter pattern as the board, so items cannot be taken from the
            // vault GUI.
            event.setCancelled(true);
            if (event.getClickedInventory() != top) return;
            int slot = event.getSlot();
            if (slot == 31) {
                openOrderBoardGui(player, 0);
                return;
            }

            int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};
            // Re-queried at click time and matched by slot position, relying on getPlayerOrders
            // returning the same order the vault was drawn in.
            List<BuyOrder> mine = getPlayerOrders(player.getUniqueId());
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] == slot && i < mine.size()) {
                    // Shift+right-click cancels the unfilled rest; any other click on an order
                    // claims delivered items.
                    boolean cancel = event.isShiftClick() && event.isRightClick();
                    claimOrCancelOwnOrder(player, mine.get(i), cancel);
                    return;
                }
            }
        }
    }
}
