// Stand-in server (stubs/): an arrow with the one who shot it.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Projectile;
import org.bukkit.projectiles.ProjectileSource;

public class StandinArrow extends StandinEntity implements Projectile {
    private final ProjectileSource shooter;

    public StandinArrow(Location location, ProjectileSource shooter) {
        super(location);
        this.shooter = shooter;
    }

    @Override public EntityType getType() { return EntityType.ARROW; }
    @Override public ProjectileSource getShooter() { return shooter; }
}
