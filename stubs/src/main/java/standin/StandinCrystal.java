// Stand-in server (stubs/): an end crystal.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.EntityType;

public class StandinCrystal extends StandinEntity implements EnderCrystal {
    public StandinCrystal(Location location) { super(location); }

    @Override public EntityType getType() { return EntityType.END_CRYSTAL; }
}
