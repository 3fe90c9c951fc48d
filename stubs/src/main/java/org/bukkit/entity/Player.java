// Stand-in for Paper's org.bukkit.entity.Player (stubs/).
package org.bukkit.entity;

import java.net.InetSocketAddress;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

/** Messages, action bars and boss bars come from Adventure's Audience through CommandSender. */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    InetSocketAddress getAddress();

    boolean isSneaking();

    void playSound(Location location, Sound sound, float volume, float pitch);

    /** Breaks the block as this player would (fires BlockBreakEvent); false when it was cancelled. */
    boolean breakBlock(Block block);
}
