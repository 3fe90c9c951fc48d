// Stand-in for Paper's org.bukkit.event.Listener (stubs/).
package org.bukkit.event;

public interface Listener {
}
