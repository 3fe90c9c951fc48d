// Stand-in for Paper's org.bukkit.event.player.PlayerItemHeldEvent (stubs/).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Unlike Bukkit's event, this stub declares no getHandlers or static getHandlerList.
 */
public class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {
    private final int previous;
    private final int current;
    private boolean cancelled;

    public PlayerItemHeldEvent(Player player, int previous, int current) {
        super(player);
        this.previous = previous;
        this.current = current;
    }

    public int getPreviousSlot() { return previous; }
    public int getNewSlot() { return current; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
