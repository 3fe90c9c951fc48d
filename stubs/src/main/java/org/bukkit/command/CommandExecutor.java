// Stand-in for Paper's org.bukkit.command.CommandExecutor (stubs/).
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
