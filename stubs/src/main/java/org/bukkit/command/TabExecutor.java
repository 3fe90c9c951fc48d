// Stand-in for Paper's org.bukkit.command.TabExecutor (stubs/).
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
