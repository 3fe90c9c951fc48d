/*
 * Implements the plugin's main command and its admin control panel. onCommand sends no-argument,
 * bal and help calls to an overview, lets any sender reach the top and tip subcommands, and gates
 * every other subcommand behind lanvevel.admin. Admin subcommands pass work to the injected
 * managers for economy, modules, market, radar, boosters, leaderboards and rift. openAdminPanel
 * builds a 45-slot inventory tagged with a PulseGuiHolder, and onAdminGuiClick maps clicks on
 * fixed slots back to the same actions. Both methods must therefore agree on slot numbers. Tab
 * completion offers only the subcommands a sender may use.
 */
package dev.lanvevel.commands;

import dev.lanvevel.LanveVelPlugin;
import dev.lanvevel.core.EconomyBridge;
import dev.lanvevel.core.PulseGuiHolder;
import dev.lanvevel.core.TextUtil;
import dev.lanvevel.modules.ModuleManager;
import dev.lanvevel.modules.amethyst.AmethystManager;
import dev.lanvevel.modules.amethyst.AmethystToolType;
import dev.lanvevel.modules.boosters.BoosterManager;
import dev.lanvevel.modules.leaderboard.LeaderboardManager;
import dev.lanvevel.modules.market.MarketPulseManager;
import dev.lanvevel.modules.radar.RadarManager;
import dev.lanvevel.modules.rift.AmethystRiftManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PulseAdminCommand implements TabExecutor, Listener {

    /**
     * Collaborators are injected once through the constructor and never reassigned; this class
     * holds no mutable state of its own, so every command and click reads live values from these
     * managers.
     */
    private final LanveVelPlugin plugin;
    private final EconomyBridge economy;
    private final ModuleManager modules;
    private final AmethystManager amethyst;
    private final MarketPulseManager market;
    private final RadarManager radar;
    private final BoosterManager boosters;
    private final LeaderboardManager leaderboards;
    private final AmethystRiftManager rift;

    public PulseAdminCommand(LanveVelPlugin plugin, EconomyBridge economy, ModuleManager modules,
                             AmethystManager amethyst, MarketPulseManager market, RadarManager radar,
                             BoosterManager boosters, LeaderboardManager leaderboards, AmethystRiftManager rift) {
        this.plugin = plugin;
        this.economy = economy;
        this.modules = modules;
        this.amethyst = amethyst;
        this.market = market;
        this.radar = radar;
        this.boosters = boosters;
        this.leaderboards = leaderboards;
        this.rift = rift;
    }

    /**
     * Order matters: the overview and the player-facing top and tip branches run before the
     * permission check, so players without lanvevel.admin can still reach them. Every other
     * subcommand falls behind that check. Returning true in all paths stops Bukkit from printing
     * the command's usage line.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("bal") || args[0].equalsIgnoreCase("help")) {
            sendOverview(sender);
            return true;
        }

        // Lower-cased with Locale.ROOT so matching does not depend on the server's default locale.
        // In Turkish, for example, "RIFT" would otherwise lower-case to a dotless i and miss the
        // "rift" case.
        String sub = args[0].toLowerCase(Locale.ROOT);

        // 1. Leaderboard subcommands (available to all players!)
        if (sub.equals("top") || sub.equals("leaderboard") || sub.equals("lb")) {
            if (sender instanceof Player player) {
                leaderboards.openLeaderboardGui(player, LeaderboardManager.BoardType.SHARDS);
            } else {
                sender.sendMessage("Only in-game players can open the Leaderboards GUI.");
            }
            return true;
        }

        if (sub.equals("tip")) {
            if (sender instanceof Player player) {
                boosters.handleTipCommand(player);
            } else {
                sender.sendMessage("Only in-game players can run /lanvevel tip.");
            }
            return true;
        }

        // 2. Admin subcommands (require lanvevel.admin)
        if (!sender.hasPermission("lanvevel.admin")) {
            sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>You lack permission (lanvevel.admin)!</#ef4444>"));
            return true;
        }

        // Reached only by senders with lanvevel.admin. An unknown subcommand falls to default and
        // shows the overview, not an error.
        switch (sub) {
            case "admin", "gui", "panel" -> {
                if (sender instanceof Player player) {
                    openAdminPanel(player);
                } else {
                    sender.sendMessage("Only in-game players can open the Admin Control GUI.");
                }
            }
            case "reload" -> {
                plugin.reloadAllConfigs();
                sender.sendMessage(plugin.lang().msg("general.config-reloaded", "<#22c55e>LanveVel configuration & messages.yml reloaded successfully!</#22c55e>", Map.of()));
            }
            case "rush" -> {
                market.triggerFlashRush();
                sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#22c55e>Flash Market Rush manually triggered!</#22c55e>"));
            }
            case "rift" -> {
                // Only "stop" and "random" are checked. Any other second argument, including the
                // "here" that tab completion suggests, or no argument at all, takes the else
                // branch. That branch spawns at the player's block, or spawns at random for a
                // console sender.
                if (args.length >= 2 && args[1].equalsIgnoreCase("stop")) {
                    rift.cleanupActiveRift(true);
                    sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b>Active Amethyst Rift cleared.</#f59e0b>"));
                } else if (args.length >= 2 && args[1].equalsIgnoreCase("random")) {
                    rift.spawnRandomRift();
                    sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#22c55e>Spawned a random Amethyst Rift supply drop!</#22c55e>"));
                } else {
                    if (sender instanceof Player player) {
                        // Taking the block's location first snaps the position to whole block
                        // coordinates, so the rift lands on the block grid and not at the player's
                        // fractional position.
                        rift.spawnRiftAt(player.getLocation().getBlock().getLocation());
                    } else {
                        rift.spawnRandomRift();
                    }
                }
            }
            case "testwebhook", "webhooktest" -> {
                plugin.webhooks().sendTestEmbed(sender);
            }
            case "give" -> {
                // Needs both a player name and an item key. A missing key would otherwise throw
                // ArrayIndexOutOfBoundsException at args[2].
                if (args.length < 3) {
                    sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b>Usage: /lanvevel give <player> <SELL_AXE|DRILL|EXCAVATOR|TREE_CHOPPER|SPONGE_BUCKET|RESONATOR|JAMMER|DECOY_BEACON|PERSONAL_BOOSTER|GLOBAL_BOOSTER></#f59e0b>"));
                    return true;
                }
                // getPlayerExact matches only an online player with exactly this name. Unlike
                // shards and eco, give never falls back to offline players, because items must go
                // into a live inventory.
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Target player must be online!</#ef4444>"));
                    return true;
                }
                // Upper-cased so "drill" and "DRILL" resolve the same way in createSpecialItem,
                // whose cases and enum lookup are all upper-case.
                String itemKey = args[2].toUpperCase(Locale.ROOT);
                ItemStack stack = createSpecialItem(itemKey);
                if (stack == null) {
                    sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Unknown LanveVel item: " + itemKey + "</#ef4444>"));
                    return true;
                }
                giveOrDrop(target, stack);
                sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#22c55e>Granted " + itemKey + " to " + target.getName() + "!</#22c55e>"));
                target.sendMessage(TextUtil.mm(plugin.prefix() + "<#a855f7>You received a special artifact: <bold>" + itemKey + "</bold>!</#a855f7>"));
                plugin.audit().logEvent("ADMIN_GIVE", sender.getName() + " gave " + itemKey + " to " + target.getName());
            }
            case "shards" -> {
                handleShardsAdmin(sender, args);
            }
            case "eco" -> {
                handleEcoAdmin(sender, args);
            }
            default -> sendOverview(sender);
        }
        return true;
    }

    /**
     * Builds the help card. The balance line appears only for a Player, because the money and
     * shards lookups need a player or UUID. The admin-panel hint appears only for holders of
     * lanvevel.admin. Everything passes through TextUtil.mm, so the strings use MiniMessage-style
     * tags.
     */
    private void sendOverview(CommandSender sender) {
        sender.sendMessage(TextUtil.mm("<dark_gray>\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af</dark_gray>"));
        sender.sendMessage(TextUtil.mm(" <gradient:#a855f7:#38bdf8><bold>⚡ LANVEVEL</bold></gradient> <gray>v" + plugin.getPluginMeta().getVersion() + "</gray>"));
        if (sender instanceof Player p) {
            sender.sendMessage(TextUtil.mm(" <gray>• Balance:</gray> <#22c55e><bold>" + economy.formatMoney(economy.getMoney(p)) + "</bold></#22c55e> <dark_gray>|</dark_gray> <gray>Shards:</gray> <#a855f7><bold>" + economy.formatShards(economy.getShards(p.getUniqueId())) + "</bold></#a855f7>"));
        }
        sender.sendMessage(TextUtil.mm(" <gray>• <#a855f7>/amethyst</#a855f7> — Amethyst Commands & Shard Shop (<white>/amethyst shop</white>)</gray>"));
        sender.sendMessage(TextUtil.mm(" <gray>• <#38bdf8>/market</#38bdf8> & <#38bdf8>/orders</#38bdf8> — Live Market, Quick-Sell & Buy-Orders</gray>"));
        sender.sendMessage(TextUtil.mm(" <gray>• <#f59e0b>/appraise</#f59e0b> — Appraise Chunk Stash Net Worth</gray>"));
        sender.sendMessage(TextUtil.mm(" <gray>• <#ec4899>/radar</#ec4899> — Seismic Radar, Signal Jammer & Decoy Beacon</gray>"));
        sender.sendMessage(TextUtil.mm(" <gray>• <#ef4444>/bounty</#ef4444> & <#a855f7>/rift</#a855f7> — Blood Bounties & Amethyst Rift Drops</gray>"));
        sender.sendMessage(TextUtil.mm(" <gray>• <#f59e0b>/lanvevel top</#f59e0b> — Server Leaderboards (<white>/spulse tip</white> for Boosters)</gray>"));
        if (sender.hasPermission("lanvevel.admin")) {
            sender.sendMessage(TextUtil.mm(" <gray>• <#22c55e>/lanvevel admin</#22c55e> — Open Admin Control Panel GUI</gray>"));
        }
        sender.sendMessage(TextUtil.mm("<dark_gray>\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af</dark_gray>"));
    }

    /**
     * Expects args laid out as shards <action> <player> <amount>, so four entries are required.
     * The action is read from args[1] only after the amount parses. A bad number therefore reports
     * its error even when the action is also invalid.
     */
    private void handleShardsAdmin(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b>Usage: /lanvevel shards <give|take|set> <player> <amount></#f59e0b>"));
            return;
        }
        OfflinePlayer target = resolveOfflinePlayer(args[2]);
        long amount;
        try {
            // parseLong accepts a leading minus, so a negative amount parses and goes straight to
            // the economy call unchanged. Text such as "10.5" or "abc" throws and is reported.
            amount = Long.parseLong(args[3]);
        } catch (NumberFormatException e) {
            sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Amount must be a whole number!</#ef4444>"));
            return;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        // "add" and "remove" are accepted as aliases even though tab completion offers only give,
        // take and set. The default branch returns early, so an invalid action is neither audited
        // nor confirmed.
        switch (action) {
            case "give", "add" -> economy.addShards(target.getUniqueId(), amount);
            case "take", "remove" -> economy.withdrawShards(target.getUniqueId(), amount);
            case "set" -> economy.setShards(target.getUniqueId(), amount);
            default -> {
                sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Invalid action (use give, take, or set).</#ef4444>"));
                return;
            }
        }
        // Logs the raw name from args[2], not a resolved name, so the audit line records exactly
        // what the admin typed.
        plugin.audit().logEvent("ADMIN_SHARDS", sender.getName() + " " + action + " " + amount + " Shards -> " + args[2]);
        sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#22c55e>Updated " + args[2] + "'s Shards balance to: <bold>" + economy.formatShards(economy.getShards(target.getUniqueId())) + "</bold></#22c55e>"));
    }

    /**
     * Mirrors handleShardsAdmin, but the amount is a double, since money is fractional. Setting a
     * balance needs separate handling depending on the economy backend.
     */
    private void handleEcoAdmin(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b>Usage: /lanvevel eco <give|take|set> <player> <amount></#f59e0b>"));
            return;
        }
        OfflinePlayer target = resolveOfflinePlayer(args[2]);
        double amount;
        try {
            // Double.parseDouble also accepts forms like "1e3" and "NaN". Any value it accepts
            // goes to the economy calls unchanged.
            amount = Double.parseDouble(args[3]);
        } catch (NumberFormatException e) {
            sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Amount must be numeric!</#ef4444>"));
            return;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "give", "add" -> economy.depositMoney(target, amount);
            case "take", "remove" -> economy.withdrawMoney(target, amount);
            // With Vault, the new balance is reached by moving the difference between current and
            // target. For example, current 150 with target 100 withdraws 50, and current 40 with
            // target 100 deposits 60. Equal values move nothing. Without Vault, the fallback store
            // is written directly.
            case "set" -> {
                if (economy.isUsingVault()) {
                    double cur = economy.getMoney(target);
                    if (cur > amount) {
                        economy.withdrawMoney(target, cur - amount);
                    } else if (amount > cur) {
                        economy.depositMoney(target, amount - cur);
                    }
                } else {
                    economy.setFallbackMoney(target.getUniqueId(), amount);
                }
            }
            default -> {
                sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Invalid action (use give, take, or set).</#ef4444>"));
                return;
            }
        }
        // Logged only after a valid action has run. The confirmation then re-reads the balance, so
        // it shows what the backend actually holds after the change.
        plugin.audit().logEvent("ADMIN_ECO", sender.getName() + " " + action + " $" + amount + " -> " + args[2]);
        sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#22c55e>Updated " + args[2] + "'s balance to: <bold>" + economy.formatMoney(economy.getMoney(target)) + "</bold></#22c55e>"));
    }

    /**
     * Rebuilt from scratch on every call, and the click handler calls it again after a toggle or
     * reload, so state such as module on/off is always read fresh. The holder gets its inventory
     * after creation so clicks can later be recognised through top.getHolder().
     */
    public void openAdminPanel(Player admin) {
        PulseGuiHolder holder = new PulseGuiHolder(PulseGuiHolder.GuiType.ADMIN_PANEL);
        String title = plugin.styleTitle("<#a855f7><bold>⚙ LANVEVEL ADMIN PANEL</bold></#a855f7>");
        // 45 slots is five rows of nine. The border loop below fills every slot first, and later
        // setItem calls overwrite the few slots that hold buttons.
        Inventory inv = Bukkit.createInventory(holder, 45, TextUtil.mm(title));
        holder.setInventory(inv);

        ItemStack border = MarketPulseManager.createPane(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 45; i++) inv.setItem(i, border);

        // Runtime metrics
        boolean papiOn = plugin.papi() != null && plugin.papi().isRegistered();
        boolean webhookOn = plugin.webhooks() != null && plugin.webhooks().isConfigured();

        inv.setItem(4, MarketPulseManager.createButton(Material.BEACON,
                "<#38bdf8><bold>RUNTIME DIAGNOSTICS</bold></#38bdf8>",
                List.of(
                        "<gray>Economy Provider:</gray> <#22c55e>" + economy.getModeDisplay() + "</#22c55e>",
                        "<gray>Storage Engine:</gray> <#38bdf8>" + plugin.data().getStorageModeDisplay() + "</#38bdf8>",
                        "<gray>PlaceholderAPI:</gray> " + (papiOn ? "<#22c55e>Hooked (%lanvevel_*%)</#22c55e>" : "<gray>Not Installed</gray>"),
                        "<gray>Discord Webhook:</gray> " + (webhookOn ? "<#22c55e>Active</#22c55e>" : "<#f59e0b>Disabled in config.yml</#f59e0b>"),
                        "<gray>Minecraft Version:</gray> <white>" + Bukkit.getMinecraftVersion() + "</white>"
                )
        ));

        // Module Toggles
        int[] modSlots = {10, 11, 12, 14, 15, 16};
        // Icons are paired with module enum values by index. The loop is bounded by both the enum
        // length and the slot array, so extra enum values are not drawn. This array must hold at
        // least as many entries as the slots used, or indexing it throws.
        Material[] modIcons = {
                Material.AMETHYST_CLUSTER, Material.EMERALD, Material.BOOKSHELF,
                Material.ECHO_SHARD, Material.NETHERITE_SWORD, Material.RESPAWN_ANCHOR
        };
        ModuleManager.PulseModule[] vals = ModuleManager.PulseModule.values();
        for (int i = 0; i < vals.length && i < modSlots.length; i++) {
            ModuleManager.PulseModule mod = vals[i];
            boolean on = modules.isEnabled(mod);
            // The name's colour tag is opened and closed with matching choices from the same
            // boolean, so the MiniMessage tags stay balanced in either state.
            inv.setItem(modSlots[i], MarketPulseManager.createButton(modIcons[i],
                    (on ? "<#22c55e><bold>✔ " : "<#ef4444><bold>✗ ") + mod.getDisplayName() + "</bold>" + (on ? "</#22c55e>" : "</#ef4444>"),
                    List.of(
                            "<gray>State:</gray> " + (on ? "<#22c55e>ENABLED</#22c55e>" : "<#ef4444>DISABLED</#ef4444>"),
                            "",
                            "<#f59e0b>▸ Click to Hot-Toggle Module</#f59e0b>"
                    )
            ));
        }

        // Quick Actions
        inv.setItem(28, MarketPulseManager.createButton(Material.NETHER_STAR,
                "<#a855f7><bold>🎁 CLAIM FULL ADMIN TEST KIT</bold></#a855f7>",
                List.of(
                        "<gray>Receive all 5 Amethyst Tools, Resonator, Jammer,</gray>",
                        "<gray>Decoy Beacon, & Personal/Global Sell Boosters!</gray>",
                        "",
                        "<#a855f7>▸ Click to Claim Test Kit</#a855f7>"
                )
        ));

        inv.setItem(30, MarketPulseManager.createButton(Material.BLAZE_POWDER,
                "<#ec4899><bold>⚡ TRIGGER FLASH MARKET RUSH (2x)</bold></#ec4899>",
                List.of(
                        "<gray>Immediately pick 2 random commodities</gray>",
                        "<gray>for a server-wide 2.0x Flash Rush surge!</gray>",
                        "",
                        "<#ec4899>▸ Click to Trigger Rush</#ec4899>"
                )
        ));

        inv.setItem(31, MarketPulseManager.createButton(Material.RESPAWN_ANCHOR,
                "<#a855f7><bold>☄ SPAWN AMETHYST RIFT HERE</bold></#a855f7>",
                List.of(
                        "<gray>Drop a locked PvP Amethyst Rift supply cache</gray>",
                        "<gray>at your current coordinates with BossBar timer!</gray>",
                        "",
                        "<#a855f7>▸ Click to Spawn Rift</#a855f7>"
                )
        ));

        inv.setItem(32, MarketPulseManager.createButton(Material.AMETHYST_SHARD,
                "<#38bdf8><bold>🔔 SEND DISCORD WEBHOOK TEST</bold></#38bdf8>",
                List.of(
                        "<gray>Dispatch an async test embed to your</gray>",
                        "<gray>configured Discord channel webhook URL.</gray>",
                        "",
                        "<#38bdf8>▸ Click to Test Webhook</#38bdf8>"
                )
        ));

        inv.setItem(34, MarketPulseManager.createButton(Material.WRITABLE_BOOK,
                "<#22c55e><bold>🔄 RELOAD CONFIG & FLUSH DATA</bold></#22c55e>",
                List.of(
                        "<gray>Reload config.yml + messages.yml and save all</gray>",
                        "<gray>Shards, Orders, Bounties, Jammers, & SQL rows.</gray>",
                        "",
                        "<#22c55e>▸ Click to Reload</#22c55e>"
                )
        ));

        admin.openInventory(inv);
    }

    /**
     * Handles clicks only when the top inventory carries a PulseGuiHolder of type ADMIN_PANEL;
     * other GUIs sharing the holder class are left to their own listeners.
     */
    @EventHandler
    public void onAdminGuiClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player admin)) return;
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof PulseGuiHolder holder)) return;
        if (holder.getGuiType() != PulseGuiHolder.GuiType.ADMIN_PANEL) return;
        // Cancelled before the clicked-inventory check, so clicks in the player's own inventory
        // are also cancelled. Without this, a shift-click from below could push items into the
        // panel or pull buttons out of it.
        event.setCancelled(true);
        if (event.getClickedInventory() != top) return;
        // Permission is checked again at click time, so an admin whose permission was removed
        // while the panel was open can no longer trigger actions.
        if (!admin.hasPermission("lanvevel.admin")) return;

        int slot = event.getSlot();

        // Module Toggles
        int[] modSlots = {10, 11, 12, 14, 15, 16};
        ModuleManager.PulseModule[] vals = ModuleManager.PulseModule.values();
        for (int i = 0; i < modSlots.length && i < vals.length; i++) {
            if (slot == modSlots[i]) {
                // Pitch gives audible feedback on the new state: 1.3 when the module is now on and
                // 0.8 when it is off.
                boolean nowOn = modules.toggle(vals[i]);
                admin.playSound(admin.getLocation(), Sound.UI_BUTTON_CLICK, 0.9f, nowOn ? 1.3f : 0.8f);
                openAdminPanel(admin); // Refresh GUI
                return;
            }
        }

        // Actions
        if (slot == 28) {
            // The kit is handed out item by item through giveOrDrop. With a full inventory, the
            // remaining tools drop at the admin's feet and are not lost.
            for (AmethystToolType t : AmethystToolType.values()) {
                giveOrDrop(admin, amethyst.createTool(t, amethyst.getDefaultDurationSeconds()));
            }
            giveOrDrop(admin, radar.createResonatorItem());
            giveOrDrop(admin, radar.createDecoyBeaconItem());
            giveOrDrop(admin, radar.createJammerItem());
            giveOrDrop(admin, boosters.createPersonalBoosterItem());
            giveOrDrop(admin, boosters.createGlobalBoosterItem());
            admin.sendMessage(TextUtil.mm(plugin.prefix() + "<#a855f7>Full LanveVel v1.2.0 Test Kit added to your inventory!</#a855f7>"));
            admin.playSound(admin.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.25f);
            admin.closeInventory();
        } else if (slot == 30) {
            market.triggerFlashRush();
            admin.closeInventory();
        } else if (slot == 31) {
            // The panel closes before the rift spawns; the spawn point is the admin's current
            // block.
            admin.closeInventory();
            rift.spawnRiftAt(admin.getLocation().getBlock().getLocation());
        } else if (slot == 32) {
            admin.closeInventory();
            plugin.webhooks().sendTestEmbed(admin);
        } else if (slot == 34) {
            plugin.reloadAllConfigs();
            admin.sendMessage(plugin.lang().msg("general.config-reloaded", "<#22c55e>LanveVel configuration & messages.yml reloaded successfully!</#22c55e>", Map.of()));
            admin.playSound(admin.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f);
            // Reopened rather than closed, so module states and diagnostics shown in the panel
            // reflect the reloaded configuration.
            openAdminPanel(admin);
        }
    }

    /**
     * Fixed radar and booster keys are matched first, with "DECOY" as an extra alias. Any other
     * key is tried as an AmethystToolType constant name. valueOf is case-sensitive, which is why
     * callers upper-case first. An unmatched key yields null, which onCommand reports as unknown.
     */
    private ItemStack createSpecialItem(String key) {
        return switch (key) {
            case "RESONATOR" -> radar.createResonatorItem();
            case "JAMMER" -> radar.createJammerItem();
            case "DECOY_BEACON", "DECOY" -> radar.createDecoyBeaconItem();
            case "PERSONAL_BOOSTER" -> boosters.createPersonalBoosterItem();
            case "GLOBAL_BOOSTER" -> boosters.createGlobalBoosterItem();
            default -> {
                try {
                    AmethystToolType t = AmethystToolType.valueOf(key);
                    yield amethyst.createTool(t, amethyst.getDefaultDurationSeconds());
                } catch (IllegalArgumentException e) {
                    yield null;
                }
            }
        };
    }

    /**
     * An exact online match is preferred so a live Player is returned. Otherwise it falls back to
     * Bukkit's name lookup, which lets shards and eco adjust balances of players who are offline.
     */
    private OfflinePlayer resolveOfflinePlayer(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        return Bukkit.getOfflinePlayer(name);
    }

    /**
     * addItem returns the stacks it could not fit, keyed by argument index. Each leftover is
     * dropped at the player's location, so nothing is silently lost when the inventory is full.
     */
    private void giveOrDrop(Player player, ItemStack item) {
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
        for (ItemStack left : overflow.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Non-admins see only the three public subcommands. The first argument is used as the
        // filter only while it is being typed; past that, the empty filter matches every option.
        if (!sender.hasPermission("lanvevel.admin")) {
            return filterPrefix(List.of("top", "tip", "bal"), args.length == 1 ? args[0] : "");
        }
        if (args.length == 1) {
            return filterPrefix(List.of("admin", "top", "tip", "give", "shards", "eco", "rush", "rift", "webhooktest", "reload", "bal"), args[0]);
        }
        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("shards") || args[0].equalsIgnoreCase("eco")) {
                return filterPrefix(List.of("give", "take", "set"), args[1]);
            }
            if (args[0].equalsIgnoreCase("rift")) {
                return filterPrefix(List.of("here", "random", "stop"), args[1]);
            }
            if (args[0].equalsIgnoreCase("give")) {
                // Returning null, not an empty list, makes Bukkit fall back to suggesting online
                // player names for the target argument.
                return null;
            }
        }
        if (args.length == 3) {
            if (args[0].equalsIgnoreCase("give")) {
                List<String> items = new ArrayList<>();
                // Tool constants are listed first, followed by the fixed radar and booster keys,
                // so the list follows the two groups createSpecialItem accepts. The "DECOY" alias
                // is left out.
                Arrays.stream(AmethystToolType.values()).forEach(t -> items.add(t.name()));
                items.addAll(List.of("RESONATOR", "JAMMER", "DECOY_BEACON", "PERSONAL_BOOSTER", "GLOBAL_BOOSTER"));
                return filterPrefix(items, args[2]);
            }
            if (args[0].equalsIgnoreCase("shards") || args[0].equalsIgnoreCase("eco")) {
                return null;
            }
        }
        return List.of();
    }

    /**
     * Filters case-insensitively by prefix: input "SH" keeps "shards", and empty input keeps every
     * option. toList returns an unmodifiable list.
     */
    private List<String> filterPrefix(List<String> options, String input) {
        String low = input.toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(o -> o.toLowerCase(Locale.ROOT).startsWith(low))
                .toList();
    }
}
