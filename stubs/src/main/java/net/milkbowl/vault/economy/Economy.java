// Stand-in for Vault's net.milkbowl.vault.economy.Economy (stubs/).
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/**
 * Declares only five of Vault's Economy methods, while the real interface also has others such as
 * hasAccount and format.
 */
public interface Economy {
    String getName();

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
