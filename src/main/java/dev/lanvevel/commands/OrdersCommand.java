/*
 * Handles /orders for in-game players, the buy-order board. After the same player, admin-shortcut
 * and module checks used by the market command, no arguments or an unknown word opens page 0 of
 * the board, collect and its aliases open the player's own orders, and create parses a material,
 * amount and unit price before passing them to BuyOrderManager. MarketPulseManager is held only so
 * tab completion can list tracked materials.
 */
package dev.lanvevel.commands;

import dev.lanvevel.LanveVelPlugin;
import dev.lanvevel.core.TextUtil;
import dev.lanvevel.modules.ModuleManager;
import dev.lanvevel.modules.market.MarketPulseManager;
import dev.lanvevel.modules.orders.BuyOrderManager;

import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrdersCommand implements TabExecutor {

    private final LanveVelPlugin plugin;
    private final BuyOrderManager orders;
    /**
     * Used only by onTabComplete, for material suggestions.
     */
    private final MarketPulseManager market;

    public OrdersCommand(LanveVelPlugin plugin, BuyOrderManager orders, MarketPulseManager market) {
        this.plugin = plugin;
        this.orders = orders;
        this.market = market;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be executed in-game.");
            return true;
        }

        // Handle 'admin' subcommand if player wants the admin UI directly
        if (args.length > 0 && args[0].equalsIgnoreCase("admin") && player.hasPermission("lanvevel.admin")) {
            // Runs before the Buy-Orders module check, so admins reach the panel even with the
            // module off; without the node "admin" falls to the default branch.
            plugin.openAdminPanel(player);
            return true;
        }

        // Check if module is enabled
        if (!plugin.getModuleManager().isEnabled(ModuleManager.PulseModule.BUY_ORDERS)) {
            player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>The Buy-Orders module is currently disabled.</#ef4444>"));
            return true;
        }

        if (args.length == 0) {
            orders.openOrderBoardGui(player, 0);
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "create", "post", "new" -> {
                // Usage: /orders create <MATERIAL> <amount> <priceEach>
                if (args.length < 4) {
                    player.sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b>Usage: /orders create <MATERIAL> <amount> <priceEach></#f59e0b>"));
                    return true;
                }
                Material mat;
                try {
                    // Any case works, so "stone" becomes STONE; an unknown name is echoed back in
                    // the error.
                    mat = Material.valueOf(args[1].toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Unknown material: " + args[1] + "</#ef4444>"));
                    return true;
                }
                int amt;
                double priceEach;
                // Both numbers are parsed in one try, so a bad amount and a bad price share one
                // message.
                try {
                    amt = Integer.parseInt(args[2]);
                    priceEach = Double.parseDouble(args[3]);
                } catch (NumberFormatException e) {
                    player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Amount & price must be valid numbers!</#ef4444>"));
                    return true;
                }
                // For example, /orders create stone 640 5 passes STONE, 640 and 5.0.
                orders.createBuyOrder(player, mat, amt, priceEach);
            }
            case "collect", "claim", "vault", "mine" -> orders.openMyOrdersGui(player);
            default -> orders.openOrderBoardGui(player, 0);
        }
        return true;
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (args.length == 1) {
            // Only create and collect are suggested, though the other aliases are accepted too.
            return filterPrefix(List.of("create", "collect"), args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("create")) {
            // Suggestions are limited to the market's tracked materials, while create itself
            // accepts any Material name.
            List<String> mats = market.getTrackedMaterials().stream().map(Enum::name).toList();
            return filterPrefix(mats, args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("create")) {
            // Sample amounts only; any integer can be typed.
            return filterPrefix(List.of("64", "320", "640", "1728"), args[2]);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("create")) {
            return filterPrefix(List.of("5", "15", "50", "250"), args[3]);
        }
        return List.of();
    }

    /**
     * Same case-insensitive prefix filter as in the amethyst command, keeping option order.
     */
    private List<String> filterPrefix(List<String> options, String input) {
        String low = input.toLowerCase(Locale.ROOT);
        return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(low)).toList();
    }
}
