/*
 * Handles /radar for players only. Console senders get a refusal. A first argument of admin from a
 * holder of lanvevel.admin is passed to the plugin's admin panel. Otherwise the radar guide GUI
 * opens, but only while the STASH_RADAR module is enabled.
 */
package dev.lanvevel.commands;

import dev.lanvevel.LanveVelPlugin;
import dev.lanvevel.core.TextUtil;
import dev.lanvevel.modules.ModuleManager;
import dev.lanvevel.modules.radar.RadarManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Standalone /radar command handler:
 * - Launches the Radar Guide GUI.
 * - Supports /radar admin to open Admin Management Panel.
 */
public class RadarCommand implements CommandExecutor {

    private final LanveVelPlugin plugin;
    private final RadarManager radar;

    public RadarCommand(LanveVelPlugin plugin, RadarManager radar) {
        this.plugin = plugin;
        this.radar = radar;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be executed in-game.");
            return true;
        }

        // Without the permission, /radar admin is not refused; it falls through and is treated
        // like a plain /radar.
        if (args.length > 0 && args[0].equalsIgnoreCase("admin") && player.hasPermission("lanvevel.admin")) {
            plugin.openAdminPanel(player);
            return true;
        }

        // Checked after the admin branch, so the admin panel stays reachable while the module is
        // disabled.
        if (!plugin.getModuleManager().isEnabled(ModuleManager.PulseModule.STASH_RADAR)) {
            player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>The Seismic Radar module is currently disabled.</#ef4444>"));
            return true;
        }

        radar.openRadarGuideGui(player);
        return true;
    }
}
