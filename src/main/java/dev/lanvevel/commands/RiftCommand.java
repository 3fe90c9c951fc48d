/*
 * Serves the /rift command and its tab completion against an AmethystRiftManager. Every use first
 * requires the AMETHYST_RIFT module to be enabled. A missing argument or status then reports the
 * active rift to anyone, while the spawn, random and clear actions need lanvevel.admin. Tab
 * completion offers the same first-argument words, cut down to status for senders without that
 * permission.
 */
package dev.lanvevel.commands;

import dev.lanvevel.LanveVelPlugin;
import dev.lanvevel.core.TextUtil;
import dev.lanvevel.modules.ModuleManager;
import dev.lanvevel.modules.rift.AmethystRiftManager;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Standalone /rift command handler:
 * - View rift status and live countdown.
 * - Force-spawn rifts at the sender's position or at random.
 * - Clear the active rift.
 */
public class RiftCommand implements TabExecutor {

    private final LanveVelPlugin plugin;
    private final AmethystRiftManager rift;

    public RiftCommand(LanveVelPlugin plugin, AmethystRiftManager rift) {
        this.plugin = plugin;
        this.rift = rift;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // This gate comes before the status branch, so even the read-only status is refused while
        // the module is off.
        if (!plugin.getModuleManager().isEnabled(ModuleManager.PulseModule.AMETHYST_RIFT)) {
            sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>The Amethyst Rift module is currently disabled.</#ef4444>"));
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("status")) {
            AmethystRiftManager.ActiveRift r = rift.getActiveRift();
            if (r == null) {
                sender.sendMessage(TextUtil.mm(plugin.prefix() + "<gray>No Amethyst Rift is active right now.</gray>"));
                return true;
            }
            // The remaining time is cut to whole seconds by integer division: unlocksAt 90,900 ms
            // after now gives a 90-second countdown, and once now reaches unlocksAt the unlocked
            // text is shown instead.
            long now = System.currentTimeMillis();
            String state = now < r.unlocksAt
                    ? "<#f59e0b>🔒 Unlocks in " + TextUtil.formatLiveCountdown((r.unlocksAt - now) / 1000L) + "</#f59e0b>"
                    : "<#22c55e><bold>🔓 UNLOCKED — Ready to Breach!</bold></#22c55e>";
            sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#a855f7><bold>☄ Active Amethyst Rift:</bold></#a855f7> <white>" + r.x + ", " + r.y + ", " + r.z + " (" + r.worldName + ")</white> <dark_gray>•</dark_gray> " + state));
            return true;
        }

        if (!sender.hasPermission("lanvevel.admin")) {
            sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>You lack permission (lanvevel.admin)!</#ef4444>"));
            return true;
        }

        // Lowercased with Locale.ROOT so matching does not depend on the server's default locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "spawn", "here" -> {
                // spawn random and here random behave exactly like the random subcommand.
                if (args.length >= 2 && args[1].equalsIgnoreCase("random")) {
                    rift.spawnRandomRift();
                    sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#22c55e>Dispatched a random Amethyst Rift supply drop!</#22c55e>"));
                    return true;
                }
                // A player gets a rift at the block their location falls in, snapped to whole
                // block coordinates; console has no location and falls back to a random rift.
                if (sender instanceof Player p) {
                    rift.spawnRiftAt(p.getLocation().getBlock().getLocation());
                } else {
                    rift.spawnRandomRift();
                    sender.sendMessage("Spawned random Amethyst Rift.");
                }
            }
            case "random" -> {
                rift.spawnRandomRift();
                sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#22c55e>Dispatched a random Amethyst Rift supply drop!</#22c55e>"));
            }
            case "stop", "clear", "cancel" -> {
                rift.cleanupActiveRift(true);
                sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b>Active Amethyst Rift cleared.</#f59e0b>"));
            }
            default -> sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b>Usage: /rift [status|here|random|stop]</#f59e0b>"));
        }
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Only the first argument is completed; later positions get an empty list, which in Bukkit
        // suppresses the default online-player-name suggestions.
        if (args.length == 1) {
            if (sender.hasPermission("lanvevel.admin")) {
                return List.of("status", "here", "random", "stop");
            }
            return List.of("status");
        }
        return List.of();
    }
}
