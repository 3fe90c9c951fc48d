/*
 * Handles the market commands for in-game players, choosing one GUI or action per call. The
 * constructor flag lets one class serve two behaviours: with appraiseMode set, every call past the
 * checks appraises the player's current chunk; otherwise the label and first argument pick the
 * quick-sell box or the order board, with the market ticker as the fallback. The checks run in a
 * fixed order: players only, then the admin shortcut, then the Market Pulse switch.
 */
package dev.lanvevel.commands;

import dev.lanvevel.LanveVelPlugin;
import dev.lanvevel.core.TextUtil;
import dev.lanvevel.modules.ModuleManager;
import dev.lanvevel.modules.market.MarketPulseManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class MarketCommand implements CommandExecutor {

    private final LanveVelPlugin plugin;
    private final MarketPulseManager market;
    /**
     * Fixed at construction; when true, arguments other than an admin shortcut are ignored.
     */
    private final boolean appraiseMode;

    public MarketCommand(LanveVelPlugin plugin, MarketPulseManager market, boolean appraiseMode) {
        this.plugin = plugin;
        this.market = market;
        this.appraiseMode = appraiseMode;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be executed in-game.");
            return true;
        }

        // Handle 'admin' subcommand if player wants the admin UI directly
        if (args.length > 0 && args[0].equalsIgnoreCase("admin") && player.hasPermission("lanvevel.admin")) {
            // This runs before the module check, so it works even with Market Pulse disabled;
            // without the permission, "admin" falls through and ends at the ticker.
            plugin.openAdminPanel(player);
            return true;
        }

        // Check if module is enabled
        if (!plugin.getModuleManager().isEnabled(ModuleManager.PulseModule.MARKET_PULSE)) {
            player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>The Market Pulse module is currently disabled.</#ef4444>"));
            return true;
        }

        if (appraiseMode) {
            market.appraiseCurrentChunk(player);
            return true;
        }

        // The quicksell label opens the box whatever the arguments, as does a first word of sell
        // under any label.
        if (label.equalsIgnoreCase("quicksell") || (args.length > 0 && args[0].equalsIgnoreCase("sell"))) {
            market.openQuickSellBox(player);
            return true;
        }

        if (args.length > 0 && (args[0].equalsIgnoreCase("orders") || args[0].equalsIgnoreCase("order"))) {
            // When plugin.orders() returns null the command ends quietly with nothing opened.
            if (plugin.orders() != null) {
                plugin.orders().openOrderBoardGui(player, 0);
            }
            return true;
        }

        // No arguments or any other word opens page 0 of the ticker.
        market.openMarketTickerGui(player, 0);
        return true;
    }
}
