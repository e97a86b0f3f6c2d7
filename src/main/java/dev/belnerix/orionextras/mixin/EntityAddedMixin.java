/*
 * After any entity is added to a world, passes it to MoonEyePassive.added if it is a projectile;
 * other entities are left alone.
 */
package dev.belnerix.orionextras.mixin;

import dev.belnerix.orionextras.MoonEyePassive;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityAddedMixin {
    /**
     * remap = false keeps the target method name exactly as written rather than remapping it.
     */
    @Inject(
        method = "onAddedToWorld",
        at = @At("RETURN"),
        remap = false
)
    private void moon$added(CallbackInfo ci) {
        if ((Object)this instanceof Projectile projectile)
        {
            MoonEyePassive.added(projectile);
        }
    }
}
