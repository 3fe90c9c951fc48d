// Stand-in for Paper's org.bukkit.command.CommandSender (stubs/).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/**
 * Bukkit's also extends Permissible.
 */
public interface CommandSender extends Audience {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String permission);
}
