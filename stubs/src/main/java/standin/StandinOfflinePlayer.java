// Stand-in for Paper's OfflinePlayer (stubs/): a player known by UUID (and maybe a name) who is not online.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

final class StandinOfflinePlayer implements OfflinePlayer {
    private final StandinServer server;
    private final UUID id;
    private final String name;

    StandinOfflinePlayer(StandinServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    /** The UUID an offline-mode server gives a name. */
    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return getPlayer() != null; }
    @Override public Player getPlayer() { return server.getPlayer(id); }

    @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && id.equals(p.getUniqueId()); }
    @Override public int hashCode() { return id.hashCode(); }
}
