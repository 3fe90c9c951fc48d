package dev.lanvevel.commands;

import dev.lanvevel.LanveVelPlugin;
import dev.lanvevel.core.TextUtil;
import dev.lanvevel.modules.ModuleManager;
import dev.lanvevel.modules.pvp.PvpBountyManager;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Standalone /bounty command handler:
 * - Opens the Blood Bounty Board GUI.
 * - /bounty add <player> <amount> places a bounty through PvpBountyManager.
 */
public class BountyCommand implements CommandExecutor {

    private final LanveVelPlugin plugin;
    private final PvpBountyManager bountyManager;

    public BountyCommand(LanveVelPlugin plugin, PvpBountyManager bountyManager) {
        this.plugin = plugin;
        this.bountyManager = bountyManager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be executed in-game.");
            return true;
        }

        if (!plugin.getModuleManager().isEnabled(ModuleManager.PulseModule.PVP_LOOTGUARD)) {
            player.sendMessage(plugin.lang().msg("general.module-disabled", "<#ef4444>The <white>{module}</white> module is currently disabled by an administrator.</#ef4444>", Map.of("module", "Blood Bounty")));
            return true;
        }

        if (args.length == 0 || !args[0].equalsIgnoreCase("add")) {
            bountyManager.openBountyBoardGui(player, 0);
            return true;
        }

        if (args.length < 3) {
            player.sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b>Usage: /bounty add <player> <amount></#f59e0b>"));
            return true;
        }
        double amount;
        try {
            amount = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) {
            player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Amount must be numeric!</#ef4444>"));
            return true;
        }
        bountyManager.placeBounty(player, resolveOfflinePlayer(args[1]), amount);
        return true;
    }

    private OfflinePlayer resolveOfflinePlayer(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        return Bukkit.getOfflinePlayer(name);
    }
}
