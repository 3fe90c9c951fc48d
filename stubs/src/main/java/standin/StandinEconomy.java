// Stand-in for a Vault economy provider (stubs/): balances in memory, starting at 0, no overdraft.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;

final class StandinEconomy implements Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    @Override public String getName() { return "StandinEconomy"; }

    @Override
    public synchronized double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public synchronized boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot withdraw negative funds");
        if (balance < amount) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot deposit negative funds");
        balances.put(player.getUniqueId(), balance + amount);
        return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
    }
}
