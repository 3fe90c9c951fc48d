// Stand-in for Paper's org.bukkit.command.ConsoleCommandSender (stubs/).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
