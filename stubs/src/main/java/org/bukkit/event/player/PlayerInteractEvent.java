// Stand-in for Paper's org.bukkit.event.player.PlayerInteractEvent (stubs/).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Cancelling denies both the use of the clicked block and of the item in hand. */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final BlockFace blockFace;
    private final EquipmentSlot hand;
    /**
     * Neither result has a setter here, unlike Paper, so listeners change both only through
     * setCancelled.
     */
    private Result useClickedBlock;
    private Result useItemInHand;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace, EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.blockFace = clickedFace;
        this.hand = hand;
        this.useClickedBlock = clickedBlock == null ? Result.DENY : Result.ALLOW;
        this.useItemInHand = item == null ? Result.DENY : Result.DEFAULT;
    }

    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clickedBlock; }
    public BlockFace getBlockFace() { return blockFace; }
    public EquipmentSlot getHand() { return hand; }
    public Result useInteractedBlock() { return useClickedBlock; }
    public Result useItemInHand() { return useItemInHand; }

    @Override
    public boolean isCancelled() { return useClickedBlock == Result.DENY; }

    @Override
    public void setCancelled(boolean cancel) {
        useClickedBlock = cancel ? Result.DENY : useClickedBlock == Result.DENY ? Result.DEFAULT : useClickedBlock;
        useItemInHand = cancel ? Result.DENY : useItemInHand == Result.DENY ? Result.DEFAULT : useItemInHand;
    }
}
