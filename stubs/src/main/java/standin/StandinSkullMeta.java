// Stand-in server (stubs/): the meta of a player head, with its owner.
package standin;

import java.util.Objects;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

public class StandinSkullMeta extends StandinItemMeta implements SkullMeta {
    private OfflinePlayer owner;

    @Override public OfflinePlayer getOwningPlayer() { return owner; }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }

    @Override public StandinSkullMeta clone() { return (StandinSkullMeta) super.clone(); }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(id(owner), id(((StandinSkullMeta) o).owner));
    }

    @Override public int hashCode() { return 31 * super.hashCode() + Objects.hashCode(id(owner)); }

    private static Object id(OfflinePlayer player) { return player == null ? null : player.getUniqueId(); }
}
