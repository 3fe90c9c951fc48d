/*
 * Routes money calls to a Vault economy provider when one can be hooked, and to the built-in
 * balances in DataStore otherwise. Shard balances always live in DataStore. The constructor tries
 * the Vault hook once, and every money method then re-checks isUsingVault, so a provider that
 * stops reporting ready sends later calls to the built-in store. Non-positive amounts
 * short-circuit before either backend is touched, and the set methods clamp negatives to zero.
 */
package dev.lanvevel.core;

import dev.lanvevel.LanveVelPlugin;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class EconomyBridge {

    private final LanveVelPlugin plugin;
    private final DataStore dataStore;
    private VaultHook vaultHook;
    private boolean usingVault = false;

    public EconomyBridge(LanveVelPlugin plugin, DataStore dataStore) {
        this.plugin = plugin;
        this.dataStore = dataStore;
        tryHookVault();
    }

    /**
     * Public, so it can be run again after construction. A successful setup stores the hook and
     * returns early. A false setup or any Throwable falls through to the built-in branch, which
     * clears the flag but leaves any earlier vaultHook in place; that hook is ignored because
     * isUsingVault needs the flag.
     */
    public void tryHookVault() {
        if (Bukkit.getPluginManager().getPlugin("Vault") != null) {
            try {
                VaultHook candidate = new VaultHook();
                if (candidate.setup()) {
                    vaultHook = candidate;
                    usingVault = true;
                    plugin.getLogger().info("Hooked into Vault Economy provider: " + candidate.getProviderName());
                    return;
                }
            } catch (Throwable t) {
                // Vault present but no Econ provider registered → fall through to built-in
                plugin.getLogger().warning("Vault detected without an active Economy provider; using Built-in LanveVel Economy.");
            }
        }
        usingVault = false;
        plugin.getLogger().info("Using Built-in LanveVel Economy (will automatically hook Vault if installed).");
    }

    public boolean isUsingVault() {
        // All three checks run on every call, so provider readiness is re-evaluated for each
        // transaction.
        return usingVault && vaultHook != null && vaultHook.isReady();
    }

    public String getModeDisplay() {
        return isUsingVault() ? "Vault (" + vaultHook.getProviderName() + ")" : "Built-in LanveVel";
    }

    // ---- Symbols + formatting from config -----------------------------------

    public String currencySymbol() {
        return plugin.getConfig().getString("general.currency-symbol", "$");
    }

    public String shardSymbol() {
        return plugin.getConfig().getString("general.shard-symbol", "✦");
    }

    public String formatMoney(double amount) {
        return TextUtil.formatMoney(amount, currencySymbol());
    }

    public String formatShards(long shards) {
        return TextUtil.formatShards(shards, shardSymbol());
    }

    // ---- Money API ----------------------------------------------------------

    public double getMoney(OfflinePlayer player) {
        if (isUsingVault()) return vaultHook.getBalance(player);
        return dataStore.getFallbackMoney(player.getUniqueId());
    }

    public boolean hasMoney(OfflinePlayer player, double amount) {
        // A zero or negative amount counts as affordable, e.g. hasMoney(p, -5) is true without any
        // balance lookup.
        if (amount <= 0) return true;
        if (isUsingVault()) return vaultHook.has(player, amount);
        return dataStore.getFallbackMoney(player.getUniqueId()) >= amount;
    }

    public boolean withdrawMoney(OfflinePlayer player, double amount) {
        if (amount <= 0) return true;
        if (isUsingVault()) return vaultHook.withdraw(player, amount);
        return dataStore.withdrawFallbackMoney(player.getUniqueId(), amount);
    }

    public boolean depositMoney(OfflinePlayer player, double amount) {
        if (amount <= 0) return true;
        if (isUsingVault()) return vaultHook.deposit(player, amount);
        // The built-in deposit has no failure path here, so it reports success unconditionally.
        dataStore.depositFallbackMoney(player.getUniqueId(), amount);
        return true;
    }

    public void setFallbackMoney(UUID uuid, double amount) {
        // Negative inputs are clamped, e.g. -10 is stored as 0.0; this writes DataStore even in
        // Vault mode.
        dataStore.setFallbackMoney(uuid, Math.max(0.0, amount));
    }

    // ---- Shards API (always LanveVel) -------------------------------------

    public long getShards(UUID uuid) {
        return dataStore.getShards(uuid);
    }

    public boolean hasShards(UUID uuid, long amount) {
        return amount <= 0 || dataStore.getShards(uuid) >= amount;
    }

    public boolean withdrawShards(UUID uuid, long amount) {
        if (amount <= 0) return true;
        return dataStore.withdrawShards(uuid, amount);
    }

    public void addShards(UUID uuid, long amount) {
        // Non-positive amounts are ignored rather than subtracted.
        if (amount <= 0) return;
        dataStore.addShards(uuid, amount);
    }

    public void setShards(UUID uuid, long amount) {
        dataStore.setShards(uuid, Math.max(0L, amount));
    }
}
