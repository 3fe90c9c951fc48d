// Stand-in for Paper's org.bukkit.inventory.meta.SkullMeta (stubs/).
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

/**
 * Declares only the owning-player part of Paper's SkullMeta.
 */
public interface SkullMeta extends ItemMeta {
    OfflinePlayer getOwningPlayer();

    boolean setOwningPlayer(OfflinePlayer owner);

    @Override
    SkullMeta clone();
}
