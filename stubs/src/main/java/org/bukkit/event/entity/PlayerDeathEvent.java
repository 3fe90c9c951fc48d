// Stand-in for Paper's org.bukkit.event.entity.PlayerDeathEvent (stubs/).
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    /**
     * Lacks Bukkit's death message and experience fields.
     */
    public PlayerDeathEvent(Player player, List<ItemStack> drops) { super(player, drops); }

    @Override public Player getEntity() { return (Player) entity; }
    public Player getPlayer() { return getEntity(); }
}
