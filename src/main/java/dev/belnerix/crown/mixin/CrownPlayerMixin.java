package dev.belnerix.crown.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.belnerix.crown.CrownCombat;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

/** Player counterpart of {@link CrownLivingMixin}: Player overrides actuallyHurt, so it is wrapped
 *  separately with the same {@link CrownCombat#block} guard. */
@Mixin(Player.class)
public abstract class CrownPlayerMixin {
    /**
     * Keep this guard identical to the LivingEntity one, or players and other entities would be
     * blocked differently.
     */
    @WrapMethod(method = "actuallyHurt")
    private void crown$immune(final DamageSource source, final float amount,
                              final Operation<Void> original) {
        if (!CrownCombat.block((Player) (Object) this, source, amount))
            original.call(source, amount);
    }
}
