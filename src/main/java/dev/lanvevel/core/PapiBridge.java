/*
 * Registers the lanvevel PlaceholderAPI expansion only when the PlaceholderAPI plugin is loaded,
 * and records success in a flag so repeated tryRegister calls become no-ops.
 */
package dev.lanvevel.core;

import dev.lanvevel.LanveVelPlugin;
import dev.lanvevel.modules.boosters.BoosterManager;
import dev.lanvevel.modules.leaderboard.LeaderboardManager;
import dev.lanvevel.modules.market.MarketPulseManager;
import dev.lanvevel.modules.pvp.PvpBountyManager;

import org.bukkit.Bukkit;

/**
 * PlaceholderAPI bridge. Registers {@link LanveVelExpansion} when PAPI is present; leaderboard
 * placeholders read boards from {@code LeaderboardManager}.
 */
public class PapiBridge {

    private final LanveVelPlugin plugin;
    /**
     * Set only after register() succeeds, so a failed or skipped attempt can be retried.
     */
    private boolean registered = false;

    public PapiBridge(LanveVelPlugin plugin) {
        this.plugin = plugin;
    }

    public void tryRegister(EconomyBridge economy, MarketPulseManager market, PvpBountyManager bounties,
                            BoosterManager boosters, LeaderboardManager leaderboards) {
        if (registered) return;
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                LanveVelExpansion exp = new LanveVelExpansion(plugin, economy, market, bounties, boosters, leaderboards);
                if (exp.register()) {
                    registered = true;
                    plugin.getLogger().info("Hooked into PlaceholderAPI (%lanvevel_*% + leaderboard placeholders active)!");
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("PlaceholderAPI found, but expansion registration failed: " + t.getMessage());
            }
        }
    }

    /**
     * Reports false when PlaceholderAPI is absent or registration failed.
     */
    public boolean isRegistered() { return registered; }
}
