// Stand-in for Paper's org.bukkit.event.player.PlayerBucketFillEvent (stubs/).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class PlayerBucketFillEvent extends PlayerBucketEvent {
    public PlayerBucketFillEvent(Player who, Block block) { super(who, block); }
}
