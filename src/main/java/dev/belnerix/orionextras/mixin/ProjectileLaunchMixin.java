/*
 * Marks a projectile as issued when shoot returns on the server and tells OrionRewards.launched
 * about it. The mark is exposed through LaunchOriginAccess so other code can read or reset it.
 */
package dev.belnerix.orionextras.mixin;

import dev.belnerix.orionextras.LaunchOriginAccess;
import dev.belnerix.orionextras.OrionRewards;

import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Projectile.class)
public abstract class ProjectileLaunchMixin implements LaunchOriginAccess {
    /**
     * Plain field, neither synched nor saved here, so every new instance starts false, including
     * one loaded from disk.
     */
    @Unique
    private boolean moon$issued;

    @Override
    public boolean moon$issued() {
        return moon$issued;
    }

    @Override
    public void moon$issued(boolean value) {
        moon$issued = value;
    }

    @Inject(
        method = "shoot",
        at = @At("RETURN")
)
    private void moon$launch(
            double x,
            double y,
            double z,
            float speed,
            float deviation,
            CallbackInfo ci
    ) {
        Projectile p = (Projectile)(Object)this;
        if (!p.m_9236_().f_46443_)
        {
            // Set before the launched call so the reward code already sees the mark.
            moon$issued = true;
            OrionRewards.launched(p);
        }
    }
}
