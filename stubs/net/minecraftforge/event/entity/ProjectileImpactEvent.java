// Stand-in for Forge's net.minecraftforge.event.entity.ProjectileImpactEvent: a projectile hits something (cancelable; the impact result says how it goes on).
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ProjectileImpactEvent extends EntityEvent {
    public enum ImpactResult { DEFAULT, SKIP_ENTITY, STOP_AT_CURRENT, STOP_AT_CURRENT_NO_DAMAGE }

    private final Projectile projectile;
    private final ImpactResult result = ImpactResult.DEFAULT;

    public ProjectileImpactEvent(Projectile projectile, HitResult ray) {
        super(projectile);
        this.projectile = projectile;
    }

    public Projectile getProjectile() { return projectile; }

    public ImpactResult getImpactResult() { return isCanceled() ? ImpactResult.SKIP_ENTITY : result; }
}
