/*
 * Answers PlaceholderAPI requests under the lanvevel identifier by reading live state from the
 * economy, market, bounty, booster and leaderboard managers passed in at construction. onRequest
 * lowercases the parameter and first tries the global placeholders, which need no player. Only
 * after those does it return an empty string for a null player; it then resolves per-player keys
 * and yields null for anything unmatched. persist returning true keeps the expansion registered
 * across PlaceholderAPI reloads.
 */
package dev.lanvevel.core;

import dev.lanvevel.LanveVelPlugin;
import dev.lanvevel.modules.boosters.BoosterManager;
import dev.lanvevel.modules.leaderboard.LeaderboardManager;
import dev.lanvevel.modules.market.MarketPulseManager;
import dev.lanvevel.modules.pvp.BountyEntry;
import dev.lanvevel.modules.pvp.PvpBountyManager;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Built only after {@link PapiBridge#tryRegister} confirms PlaceholderAPI is present. */
final class LanveVelExpansion extends PlaceholderExpansion {

    /**
     * The explicit positive subpattern forces a sign, and the percent suffix scales by 100, e.g. a
     * multiplier of 1.125 gives a diff of 0.125 and prints +12.5%, while 0.9 prints -10.0%.
     */
    private static final DecimalFormat TREND_FMT = new DecimalFormat("+0.0%;-0.0%");

    private final LanveVelPlugin plugin;
    private final EconomyBridge economy;
    private final MarketPulseManager market;
    private final PvpBountyManager bounties;
    private final BoosterManager boosters;
    private final LeaderboardManager leaderboards;

    LanveVelExpansion(LanveVelPlugin plugin, EconomyBridge economy, MarketPulseManager market,
                        PvpBountyManager bounties, BoosterManager boosters, LeaderboardManager leaderboards) {
        this.plugin = plugin;
        this.economy = economy;
        this.market = market;
        this.bounties = bounties;
        this.boosters = boosters;
        this.leaderboards = leaderboards;
    }

    @Override
    public @NotNull String getIdentifier() { return "lanvevel"; }

    @Override
    public @NotNull String getAuthor() { return "LanveVel"; }

    @Override
    public @NotNull String getVersion() { return plugin.getPluginMeta().getVersion(); }

    @Override
    public boolean persist() { return true; }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        // Matching uses the lowercased form, but material names are cut from the original params
        // and uppercased, so price_diamond and PRICE_DIAMOND resolve alike.
        String lower = params.toLowerCase(Locale.ROOT);

        if (lower.equals("economy_mode")) return economy.isUsingVault() ? "Vault" : "Built-in";
        if (lower.equals("storage_mode")) return plugin.data().getStorageModeDisplay();

        if (lower.equals("rush_items")) {
            if (market.getActiveRushItems().isEmpty()) return "None";
            List<String> names = market.getActiveRushItems().stream()
                    .map(mat -> TextUtil.prettyMaterial(mat.name()))
                    .toList();
            return String.join(" & ", names);
        }

        // Global boolean: is a rush wave currently active?
        if (lower.equals("rush_active")) {
            return String.valueOf(!market.getActiveRushItems().isEmpty());
        }

        // Global: %lanvevel_price_<MATERIAL>% — current live unit worth.
        if (lower.startsWith("price_")) {
            String matName = params.substring("price_".length()).toUpperCase(Locale.ROOT);
            try {
                // Material.valueOf throws IllegalArgumentException for unknown names, which maps
                // to N/A instead of an error.
                Material mat = Material.valueOf(matName);
                return economy.formatMoney(market.getLiveUnitWorth(mat));
            } catch (IllegalArgumentException ignored) {
                return "N/A";
            }
        }

        // Global: %lanvevel_trend_<MATERIAL>% — formatted % delta of the live multiplier from 1.0.
        if (lower.startsWith("trend_")) {
            String matName = params.substring("trend_".length()).toUpperCase(Locale.ROOT);
            try {
                Material mat = Material.valueOf(matName);
                // Known but unsellable materials also return N/A.
                if (!market.isSellable(mat)) return "N/A";
                double diff = market.getLiveMultiplier(mat) - 1.0;
                return TREND_FMT.format(diff);
            } catch (IllegalArgumentException ignored) {
                return "N/A";
            }
        }

        // Global: %lanvevel_top_<type>_<rank>_<name|value>% — leaderboard rows.
        if (lower.startsWith("top_")) {
            // Splitting on underscores means only exactly four segments qualify, e.g.
            // top_shards_3_name gives [top, shards, 3, name]. Any other shape, an unknown board, a
            // non-number or a rank outside 1..10 falls through to the player checks and ends as an
            // empty string or null.
            String[] parts = lower.split("_");
            if (parts.length == 4) {
                LeaderboardManager.BoardType type = switch (parts[1]) {
                    case "shards" -> LeaderboardManager.BoardType.SHARDS;
                    case "market" -> LeaderboardManager.BoardType.MARKET;
                    case "bounty" -> LeaderboardManager.BoardType.BOUNTY;
                    case "stash" -> LeaderboardManager.BoardType.STASH;
                    default -> null;
                };
                if (type != null) {
                    try {
                        int rank = Integer.parseInt(parts[2]);
                        if (rank >= 1 && rank <= 10) {
                            // The board is fetched with a limit equal to the rank. If it holds
                            // fewer rows, name yields --- and any other last segment yields 0,
                            // e.g. rank 5 on a three-entry board.
                            List<LeaderboardManager.RankedEntry> top = leaderboards.getTopEntries(type, rank);
                            if (rank > top.size()) return parts[3].equals("name") ? "---" : "0";
                            LeaderboardManager.RankedEntry entry = top.get(rank - 1);
                            // Any last segment other than name returns the formatted value.
                            return parts[3].equals("name") ? entry.name() : entry.formattedValue();
                        }
                    } catch (NumberFormatException ignored) { }
                }
            }
        }

        // Everything below is per-player, so a missing player yields an empty string rather than
        // null.
        if (player == null) return "";

        return switch (lower) {
            case "shards" -> String.valueOf(economy.getShards(player.getUniqueId()));
            case "shards_formatted" -> economy.formatShards(economy.getShards(player.getUniqueId()));
            // Shard count formatted without a symbol.
            case "shards_compact" -> TextUtil.formatMoney(economy.getShards(player.getUniqueId()), "");
            // Locale.US fixes the decimal point, e.g. 1234.5 prints as 1234.50.
            case "money" -> String.format(Locale.US, "%.2f", economy.getMoney(player));
            case "money_formatted" -> economy.formatMoney(economy.getMoney(player));

            // Personal: effective sell multiplier from currently active booster.
            case "active_booster" -> {
                // getPlayer is null for an offline player, and that null is handed to the booster
                // manager as is.
                Player online = player.getPlayer();
                double m = boosters.getEffectiveSellMultiplier(online);
                // For example, a multiplier of 1.5 prints 1.50x.
                yield String.format(Locale.US, "%.2fx", m);
            }

            // Personal bounty placements.
            case "bounty" -> {
                BountyEntry b = bounties.getBountyEntry(player.getUniqueId());
                // A player with no bounty entry reports 0.00.
                yield String.format(Locale.US, "%.2f", b != null ? b.totalReward : 0.0);
            }
            case "bounty_formatted" -> {
                BountyEntry b = bounties.getBountyEntry(player.getUniqueId());
                yield economy.formatMoney(b != null ? b.totalReward : 0.0);
            }
            case "has_bounty" -> {
                BountyEntry b = bounties.getBountyEntry(player.getUniqueId());
                // True only when an entry exists and its reward is above zero.
                yield String.valueOf(b != null && b.totalReward > 0.0);
            }
            default -> null;
        };
    }
}
