// Stand-in for Paper's org.bukkit.event.player.PlayerJoinEvent (stubs/).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player playerJoined) { super(playerJoined); }
}
