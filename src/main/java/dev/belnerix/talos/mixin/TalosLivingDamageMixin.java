package dev.belnerix.talos.mixin;

import dev.belnerix.ares.AresDamageHooks;
import dev.belnerix.brazen.BrazenTransactions;
import dev.belnerix.talos.TalosDamage;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Slice;

/**
 * Rejoins split Talos damage once magic absorption has been applied, in LivingEntity's actuallyHurt
 * and in Player's own override of it.
 */
@Mixin(value = {LivingEntity.class, Player.class}, remap = false)
public abstract class TalosLivingDamageMixin {
    /**
     * Targets the first store to the amount argument after the m_6515_ call, because the slice
     * starts there. The rejoined split damage is passed through beforeAbsorption, then Ares
     * shatter, and that result replaces the argument from then on.
     */
    @ModifyVariable(
            method = {"actuallyHurt", "m_6475_"},
            at = @At(value = "STORE", ordinal = 0),
            argsOnly = true,
            ordinal = 0,
            slice = @Slice(from = @At(value = "INVOKE",
                    target = "m_6515_"
                            + "(Lnet/minecraft/world/damagesource/DamageSource;F)F")))
    private float talos$rejoin(float physical, DamageSource source, float incoming) {
        return AresDamageHooks.beforeAbsorption((LivingEntity) (Object) this, source,
                BrazenTransactions.beforeAbsorption((LivingEntity) (Object) this, source,
                TalosDamage.rejoin(source, physical)));
    }
}
