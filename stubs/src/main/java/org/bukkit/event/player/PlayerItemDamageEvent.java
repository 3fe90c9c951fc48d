// Stand-in for Paper's org.bukkit.event.player.PlayerItemDamageEvent (stubs/).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class PlayerItemDamageEvent extends PlayerEvent implements Cancellable {
    private final ItemStack item;
    /**
     * Fixed here, unlike Paper, whose setDamage lets a listener change the durability loss.
     */
    private final int damage;
    private boolean cancelled;

    public PlayerItemDamageEvent(Player player, ItemStack what, int damage) {
        super(player);
        this.item = what;
        this.damage = damage;
    }

    public ItemStack getItem() { return item; }
    public int getDamage() { return damage; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
