/*
 * Lists the toggleable gameplay modules and reads or flips their on/off state under
 * "modules.<key>" in the plugin config. A module whose key is absent counts as enabled. toggle
 * writes the inverted value and saves the config at once, so the change survives a restart.
 */
package dev.lanvevel.modules;

import dev.lanvevel.LanveVelPlugin;

public class ModuleManager {

    private final LanveVelPlugin plugin;

    public enum PulseModule {
        AMETHYST_ARSENAL("amethyst-arsenal", "Amethyst Timed Arsenal"),
        MARKET_PULSE("market-pulse", "Live Market Pulse & Appraiser"),
        BUY_ORDERS("buy-orders", "Escrow Buy-Orders & Boosters"),
        STASH_RADAR("stash-radar", "Seismic Radar, Jammer & Decoy"),
        PVP_LOOTGUARD("pvp-lootguard", "Blood Bounty & PvP Loot-Guard"),
        AMETHYST_RIFT("amethyst-rift", "Amethyst Rift Supply Drops");

        /**
         * configKey becomes the path suffix after "modules.", while displayName is a readable
         * label that this class never reads.
         */
        private final String configKey;
        private final String displayName;

        PulseModule(String configKey, String displayName) {
            this.configKey = configKey;
            this.displayName = displayName;
        }

        public String getConfigKey() {
            return configKey;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public ModuleManager(LanveVelPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled(PulseModule module) {
        return plugin.getConfig().getBoolean("modules." + module.getConfigKey(), true);
    }

    /**
     * Returns the new state. An absent key reads as true, so the first toggle stores false and
     * returns false.
     */
    public boolean toggle(PulseModule module) {
        boolean next = !isEnabled(module);
        plugin.getConfig().set("modules." + module.getConfigKey(), next);
        plugin.saveConfig();
        return next;
    }
}
