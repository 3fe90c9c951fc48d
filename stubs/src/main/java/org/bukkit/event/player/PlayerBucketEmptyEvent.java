// Stand-in for Paper's org.bukkit.event.player.PlayerBucketEmptyEvent (stubs/).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class PlayerBucketEmptyEvent extends PlayerBucketEvent {
    public PlayerBucketEmptyEvent(Player who, Block block) { super(who, block); }
}
