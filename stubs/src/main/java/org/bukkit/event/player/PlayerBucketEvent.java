// Stand-in for Paper's org.bukkit.event.player.PlayerBucketEvent (stubs/).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Lacks Bukkit's clicked block, face, bucket and item stack accessors.
 */
public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private final Block block;
    private boolean cancelled;

    protected PlayerBucketEvent(Player who, Block block) {
        super(who);
        this.block = block;
    }

    /** The block being filled from or emptied into. */
    public Block getBlock() { return block; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
