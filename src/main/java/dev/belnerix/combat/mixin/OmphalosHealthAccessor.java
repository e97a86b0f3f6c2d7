/*
 * Exposes LivingEntity's static DATA_HEALTH_ID key so the health-data hook can recognise health
 * writes; Mixin replaces the body.
 */
package dev.belnerix.combat.mixin;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface OmphalosHealthAccessor {
    @Accessor("DATA_HEALTH_ID")
    static EntityDataAccessor<Float> omphalos$healthKey() {
        throw new AssertionError("Mixin accessor");
    }
}
