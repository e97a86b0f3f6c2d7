package dev.belnerix.crown.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.belnerix.crown.CrownCombat;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

/** Skips vanilla's actuallyHurt for living entities whenever {@link CrownCombat#block} says the hit is
 *  blocked; the decision itself stays in CrownCombat. */
@Mixin(LivingEntity.class)
public abstract class CrownLivingMixin {
    /**
     * Wraps the whole method: when block returns true, none of vanilla's body runs. block sees the
     * amount as passed in.
     */
    @WrapMethod(method = "actuallyHurt")
    private void crown$immune(final DamageSource source, final float amount,
                              final Operation<Void> original) {
        if (!CrownCombat.block((LivingEntity) (Object) this, source, amount))
            original.call(source, amount);
    }
}
