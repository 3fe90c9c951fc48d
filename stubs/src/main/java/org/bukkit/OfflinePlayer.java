// Stand-in for Paper's org.bukkit.OfflinePlayer (stubs/).
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();
    /** The last known name, or null when the server never saw this player. */
    String getName();
    boolean isOnline();
    /** The online player, or null. */
    Player getPlayer();
}
