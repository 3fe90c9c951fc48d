package dev.lanvevel.core;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Vault's Economy provider, looked up through the ServicesManager. Kept apart from
 * {@link EconomyBridge} so a server without Vault never loads Vault's classes.
 */
class VaultHook {

    private Economy economy;

    boolean setup() {
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (rsp == null) return false;
        economy = rsp.getProvider();
        return economy != null;
    }

    boolean isReady() {
        return economy != null;
    }

    String getProviderName() {
        return economy.getName();
    }

    double getBalance(OfflinePlayer player) {
        return economy.getBalance(player);
    }

    boolean has(OfflinePlayer player, double amount) {
        return economy.has(player, amount);
    }

    boolean withdraw(OfflinePlayer player, double amount) {
        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    boolean deposit(OfflinePlayer player, double amount) {
        return economy.depositPlayer(player, amount).transactionSuccess();
    }
}
