/*
 * Exposes LivingEntity's static DATA_HEALTH_ID accessor so that other code can match health writes
 * against it.
 */
package dev.belnerix.combat.mixin;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface ExHealthKeyAccessor {
    @Accessor("DATA_HEALTH_ID")
    static EntityDataAccessor<Float> ex$healthKey() { throw new AssertionError(); }
}
