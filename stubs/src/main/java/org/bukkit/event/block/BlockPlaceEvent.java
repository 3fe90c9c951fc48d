// Stand-in for Paper's org.bukkit.event.block.BlockPlaceEvent (stubs/).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private final ItemStack itemInHand;
    private boolean cancelled;

    /** The block already has its new type when the event fires; a cancelled place is undone. */
    public BlockPlaceEvent(Block placedBlock, ItemStack itemInHand, Player player) {
        super(placedBlock);
        this.itemInHand = itemInHand;
        this.player = player;
    }

    public Player getPlayer() { return player; }
    public Block getBlockPlaced() { return getBlock(); }
    public ItemStack getItemInHand() { return itemInHand; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
