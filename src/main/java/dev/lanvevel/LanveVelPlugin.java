/*
 * Bootstraps the plugin. On enable it loads the config and fills in keys missing from the bundled
 * defaults, loads the data store, then builds the shared services and feature managers in
 * dependency order, passing the economy bridge and data store into most of them. It then registers
 * listeners and command executors, schedules repeating tasks on the global region and async
 * schedulers, and retries the economy and placeholder hooks one second later. On disable it
 * cancels those tasks, flushes the managers that hold live state, and saves bounties, jammers,
 * decoys and buy orders with the sync flag set.
 */
package dev.lanvevel;

import dev.lanvevel.commands.AmethystCommand;
import dev.lanvevel.commands.BountyCommand;
import dev.lanvevel.commands.MarketCommand;
import dev.lanvevel.commands.OrdersCommand;
import dev.lanvevel.commands.PulseAdminCommand;
import dev.lanvevel.commands.RadarCommand;
import dev.lanvevel.commands.RiftCommand;
import dev.lanvevel.core.AuditLogger;
import dev.lanvevel.core.DataStore;
import dev.lanvevel.core.DiscordWebhookManager;
import dev.lanvevel.core.EconomyBridge;
import dev.lanvevel.core.LangManager;
import dev.lanvevel.core.PapiBridge;
import dev.lanvevel.core.TextUtil;
import dev.lanvevel.core.UpdateChecker;
import dev.lanvevel.modules.ModuleManager;
import dev.lanvevel.modules.amethyst.AmethystListener;
import dev.lanvevel.modules.amethyst.AmethystManager;
import dev.lanvevel.modules.boosters.BoosterManager;
import dev.lanvevel.modules.leaderboard.LeaderboardManager;
import dev.lanvevel.modules.market.MarketGuiListener;
import dev.lanvevel.modules.market.MarketPulseManager;
import dev.lanvevel.modules.orders.BuyOrderManager;
import dev.lanvevel.modules.pvp.PvpBountyManager;
import dev.lanvevel.modules.pvp.PvpListener;
import dev.lanvevel.modules.radar.RadarListener;
import dev.lanvevel.modules.radar.RadarManager;
import dev.lanvevel.modules.rift.AmethystRiftManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds one instance of each service and manager for the plugin's lifetime. Every field stays null
 * until onEnable assigns it, which is why onDisable and savePersistentData check for null before
 * use.
 */
public class LanveVelPlugin extends JavaPlugin {

    /**
     * Loaded before any manager that takes it as a constructor argument is built.
     */
    private DataStore dataStore;
    private LangManager langManager;
    private DiscordWebhookManager webhookManager;
    private AuditLogger auditLogger;
    private UpdateChecker updateChecker;
    private EconomyBridge economyBridge;
    private PapiBridge papiBridge;
    /**
     * Each scheduled task asks this before running its feature, so turning a module off pauses its
     * work without cancelling the timer.
     */
    private ModuleManager moduleManager;

    private MarketPulseManager marketManager;
    private AmethystManager amethystManager;
    private BoosterManager boosterManager;
    private BuyOrderManager buyOrderManager;
    private RadarManager radarManager;
    private PvpBountyManager bountyManager;
    private LeaderboardManager leaderboardManager;
    private AmethystRiftManager riftManager;
    /**
     * Kept as a field, unlike the other command executors, so openAdminPanel can delegate to it;
     * null until registerListenersAndCommands runs.
     */
    private PulseAdminCommand adminCommand;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when no file exists, so the merge step is what adds
        // keys present in the defaults but absent from an existing file.
        saveDefaultConfig();
        mergeMissingConfigDefaults();

        this.dataStore = new DataStore(this);
        dataStore.load();

        this.langManager = new LangManager(this);
        this.webhookManager = new DiscordWebhookManager(this);
        this.auditLogger = new AuditLogger(this);
        this.updateChecker = new UpdateChecker(this);

        // Created before every manager that receives it, since nearly all of them take it in their
        // constructors.
        this.economyBridge = new EconomyBridge(this, dataStore);
        this.moduleManager = new ModuleManager(this);
        this.boosterManager = new BoosterManager(this, economyBridge);

        this.marketManager = new MarketPulseManager(this, dataStore, economyBridge);
        this.buyOrderManager = new BuyOrderManager(this, dataStore, economyBridge);
        this.amethystManager = new AmethystManager(this, economyBridge);
        this.radarManager = new RadarManager(this, dataStore, economyBridge);
        this.bountyManager = new PvpBountyManager(this, dataStore, economyBridge);
        this.leaderboardManager = new LeaderboardManager(this, dataStore, economyBridge);
        // Depends on the amethyst and booster managers, so it must be constructed after both.
        this.riftManager = new AmethystRiftManager(this, economyBridge, amethystManager, boosterManager);

        this.papiBridge = new PapiBridge(this);

        // Listeners, commands and timers all use the managers above, so these calls must come
        // after every manager is assigned.
        registerListenersAndCommands();
        startFoliaSafeBackgroundTasks();

        // Initial bind sweep
        papiBridge.tryRegister(economyBridge, marketManager, bountyManager, boosterManager, leaderboardManager);
        
        // Asynchronous check for updates
        updateChecker.checkAsync();

        // Retry the hooks one second later in case Vault or PAPI were slow to bind during startup
        Bukkit.getGlobalRegionScheduler().runDelayed(this, task -> {
            // The delay is 20 ticks, one second at the normal tick rate; each hook is retried only
            // if the first attempt did not take.
            if (!economyBridge.isUsingVault()) {
                economyBridge.tryHookVault();
            }
            if (!papiBridge.isRegistered()) {
                papiBridge.tryRegister(economyBridge, marketManager, bountyManager, boosterManager, leaderboardManager);
            }
        }, 20L);

        getLogger().info("LanveVel v" + getPluginMeta().getVersion() + " enabled! Storage: " + dataStore.getStorageModeDisplay() + " | Paper, Purpur, & Folia 1.21.1 - 26.3.");
    }

    @Override
    public void onDisable() {
        // Cancelling the repeating tasks first keeps the periodic async save and the ticks from
        // running alongside the final flush and save below.
        Bukkit.getAsyncScheduler().cancelTasks(this);
        Bukkit.getGlobalRegionScheduler().cancelTasks(this);
        
        if (amethystManager != null) {
            amethystManager.flushAllOnlinePlayers();
        }
        if (riftManager != null) {
            riftManager.cleanupActiveRift(true);
        }
        if (boosterManager != null) {
            boosterManager.shutdown();
        }
        if (auditLogger != null) {
            auditLogger.flushSync();
        }

        // Passes true for forceSync, unlike the two-minute async timer, which passes false.
        savePersistentData(true);
    }

    /**
     * Saves only when the store and all three serializing managers exist, so a failed or partial
     * enable skips saving instead of throwing a NullPointerException. The four serialized
     * collections go to saveAll in a single call together with the sync flag.
     */
    private void savePersistentData(boolean forceSync) {
        if (dataStore != null && bountyManager != null && radarManager != null && buyOrderManager != null) {
            dataStore.saveAll(
                    bountyManager.serializeBounties(),
                    radarManager.serializeJammers(),
                    radarManager.serializeDecoys(),
                    buyOrderManager.serializeOrders(),
                    forceSync
            );
        }
    }

    /**
     * Adds to the live config each leaf key that is in the bundled config.yml but not in the
     * loaded file, and saves only if something was added. Sections are skipped because setting a
     * leaf creates its parents, and existing values are never overwritten. Any failure is logged
     * as a warning and the config stays as loaded.
     */
    private void mergeMissingConfigDefaults() {
        try (InputStream defStream = getResource("config.yml")) {
            if (defStream == null) return;
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(defStream, StandardCharsets.UTF_8));
            
            boolean modified = false;
            for (String key : defaults.getKeys(true)) {
                if (!defaults.isConfigurationSection(key)) {
                    // When the file already has a base-worth section, none of its entries are
                    // re-added. For example, if the defaults list base-worth.DIAMOND and the user
                    // removed it, it stays removed.
                    if (key.startsWith("market-pulse.base-worth.") && getConfig().isConfigurationSection("market-pulse.base-worth")) {
                        continue;
                    }
                    // With ignoreDefault set to true, contains checks only values actually set in
                    // the file, so a key that only exists as an in-memory default still counts as
                    // missing.
                    if (!getConfig().contains(key, true)) {
                        getConfig().set(key, defaults.get(key));
                        modified = true;
                    }
                }
            }
            if (modified) {
                saveConfig();
            }
        } catch (Exception ex) {
            getLogger().warning("Could not auto-merge config.yml defaults: " + ex.getMessage());
        }
    }

    /**
     * Re-reads config from disk, re-merges the defaults, refreshes language and the market
     * catalog, retries both hooks, then flushes amethyst state and saves with the sync flag. It
     * calls the managers without null checks, so it requires onEnable to have completed.
     */
    public void reloadAllConfigs() {
        reloadConfig();
        mergeMissingConfigDefaults();
        langManager.reload();
        marketManager.reloadCatalog();
        economyBridge.tryHookVault();
        papiBridge.tryRegister(economyBridge, marketManager, bountyManager, boosterManager, leaderboardManager);
        amethystManager.flushAllOnlinePlayers();
        savePersistentData(true);
    }

    private void registerListenersAndCommands() {
        PluginManager pm = Bukkit.getPluginManager();

        pm.registerEvents(new MarketGuiListener(this, marketManager, economyBridge), this);
        pm.registerEvents(new AmethystListener(this, amethystManager, marketManager, radarManager, boosterManager, economyBridge), this);
        pm.registerEvents(new RadarListener(this, radarManager, economyBridge, dataStore), this);
        pm.registerEvents(new PvpListener(this, bountyManager, economyBridge), this);
        // Several managers handle events themselves, so they are registered directly instead of
        // through separate listener objects.
        pm.registerEvents(boosterManager, this);
        pm.registerEvents(buyOrderManager, this);
        pm.registerEvents(leaderboardManager, this);
        pm.registerEvents(riftManager, this);
        pm.registerEvents(updateChecker, this);

        this.adminCommand = new PulseAdminCommand(this, economyBridge, moduleManager, amethystManager, marketManager, radarManager, boosterManager, leaderboardManager, riftManager);
        // The admin command is registered both as a listener and, below, as the executor for
        // lanvevel.
        pm.registerEvents(adminCommand, this);

        bindCommand("lanvevel", adminCommand);
        bindCommand("amethyst", new AmethystCommand(this, amethystManager, economyBridge));
        // One MarketCommand class serves both market and appraise, with the boolean choosing which
        // behaviour the instance takes.
        bindCommand("market", new MarketCommand(this, marketManager, false));
        bindCommand("appraise", new MarketCommand(this, marketManager, true));
        bindCommand("orders", new OrdersCommand(this, buyOrderManager, marketManager));
        bindCommand("radar", new RadarCommand(this, radarManager));
        bindCommand("bounty", new BountyCommand(this, bountyManager));
        bindCommand("rift", new RiftCommand(this, riftManager));
    }

    /**
     * A name not declared in the plugin descriptor makes getCommand return null, and it is skipped
     * without error. An executor that also implements TabCompleter is reused for tab completion.
     */
    private void bindCommand(String name, CommandExecutor executor) {
        PluginCommand cmd = getCommand(name);
        if (cmd != null) {
            cmd.setExecutor(executor);
            if (executor instanceof TabCompleter tc) {
                cmd.setTabCompleter(tc);
            }
        }
    }

    /**
     * Intervals are in ticks, converting minutes as minutes × 60 × 20; the default 15-minute
     * recovery interval becomes 18000 ticks. Every timer's first run comes one full interval after
     * enable.
     */
    private void startFoliaSafeBackgroundTasks() {
        // Main tick updates evaluated once per second (20 ticks)
        Bukkit.getGlobalRegionScheduler().runAtFixedRate(this, task -> {
            // Boosters tick every second regardless of module state, while rift ticks and
            // inventory sweeps are gated per module.
            boosterManager.tickBoosters();
            if (moduleManager.isEnabled(ModuleManager.PulseModule.AMETHYST_RIFT)) {
                riftManager.tickRift();
            }
            if (moduleManager.isEnabled(ModuleManager.PulseModule.AMETHYST_ARSENAL)) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // Each sweep runs on the player's own entity scheduler, which on Folia is the
                    // thread that owns that player's region. The null retired callback means
                    // nothing runs in place of the sweep if the player is removed first.
                    p.getScheduler().run(this, pTask -> amethystManager.sweepInventory(p.getInventory(), p), null);
                }
            }
        }, 20L, 20L);

        // Periodic Equilibrium Decay (Every Recovery Interval)
        long recMin = Math.max(1L, getConfig().getLong("market-pulse.recovery-interval-minutes", 15L));
        // The interval is clamped to at least one minute, so zero or negative settings still give
        // a positive period; unlike the timers below, this one cannot be turned off in config.
        long recTicks = recMin * 60L * 20L;
        Bukkit.getGlobalRegionScheduler().runAtFixedRate(this, task -> {
            if (moduleManager.isEnabled(ModuleManager.PulseModule.MARKET_PULSE)) {
                marketManager.decayMarketVolumes();
            }
        }, recTicks, recTicks);

        // Periodic Flash Rush Surge Generator
        long rushMin = getConfig().getLong("market-pulse.flash-rush-interval-minutes", 30L);
        // A value of zero or less disables the flash rush timer entirely, and runs are skipped
        // while nobody is online.
        if (rushMin > 0) {
            long rushTicks = rushMin * 60L * 20L;
            Bukkit.getGlobalRegionScheduler().runAtFixedRate(this, task -> {
                if (moduleManager.isEnabled(ModuleManager.PulseModule.MARKET_PULSE) && !Bukkit.getOnlinePlayers().isEmpty()) {
                    marketManager.triggerFlashRush();
                }
            }, rushTicks, rushTicks);
        }

        // Amethyst Rift Event Scheduler
        long riftMin = getConfig().getLong("amethyst-rift.interval-minutes", 90L);
        if (riftMin > 0) {
            long riftTicks = riftMin * 60L * 20L;
            Bukkit.getGlobalRegionScheduler().runAtFixedRate(this, task -> {
                if (moduleManager.isEnabled(ModuleManager.PulseModule.AMETHYST_RIFT) && !Bukkit.getOnlinePlayers().isEmpty()) {
                    // A new rift spawns only when none is active, so one that outlasts the
                    // interval pushes the next spawn back to a later run.
                    if (riftManager.getActiveRift() == null) {
                        riftManager.spawnRandomRift();
                    }
                }
            }, riftTicks, riftTicks);
        }

        // Passive Active Shards Generator
        long shardMin = getConfig().getLong("general.passive-shards-interval-minutes", 10L);
        long shardAmt = getConfig().getLong("general.passive-shards-amount", 5L);
        // Both settings must be positive. With the defaults of 10 minutes and 5 shards, every
        // 12000 ticks each online player is credited 5 shards on the global scheduler, then told
        // about it on their own scheduler; the amount is formatted once per run.
        if (shardMin > 0 && shardAmt > 0) {
            long shardTicks = shardMin * 60L * 20L;
            Bukkit.getGlobalRegionScheduler().runAtFixedRate(this, task -> {
                String formattedAmt = economyBridge.formatShards(shardAmt);
                for (Player p : Bukkit.getOnlinePlayers()) {
                    economyBridge.addShards(p.getUniqueId(), shardAmt);
                    p.getScheduler().run(this, pt -> {
                        p.sendMessage(langManager.msg("general.passive-shards-earned", "<#a855f7>You earned <bold>+{amount}</bold> for active playtime! Spend them via <#38bdf8>/amethyst</#38bdf8>.</#a855f7>", Map.of("amount", formattedAmt)));
                    }, null);
                }
            }, shardTicks, shardTicks);
        }

        // Asynchronous Background Data Store Saver (Every 2 Minutes = 120 Seconds)
        Bukkit.getAsyncScheduler().runAtFixedRate(this, task -> savePersistentData(false), 2L, 2L, TimeUnit.MINUTES);
    }

    /**
     * Falls back to the built-in MiniMessage prefix when general.prefix is unset.
     */
    public String prefix() {
        return getConfig().getString("general.prefix", "<#a855f7><bold>ꜱʜᴀʀᴅᴘᴜʟꜱᴇ</bold></#a855f7> <dark_gray>»</dark_gray> ");
    }

    public String styleTitle(String rawMiniMessage) {
        // The setting defaults to true, so a config without this key still converts titles to
        // small caps.
        if (getConfig().getBoolean("general.use-small-caps", true)) {
            return TextUtil.smallCaps(rawMiniMessage);
        }
        return rawMiniMessage;
    }

    // --- Accessors ---
    public DataStore data() { return dataStore; }
    public LangManager lang() { return langManager; }
    public DiscordWebhookManager webhooks() { return webhookManager; }
    public AuditLogger audit() { return auditLogger; }
    public BoosterManager boosters() { return boosterManager; }
    public BuyOrderManager orders() { return buyOrderManager; }
    public PapiBridge papi() { return papiBridge; }
    public ModuleManager getModuleManager() { return moduleManager; }
    
    public void openAdminPanel(Player admin) {
        // Does nothing if called before the admin command was built during enable.
        if (adminCommand != null) {
            adminCommand.openAdminPanel(admin);
        }
    }
}
