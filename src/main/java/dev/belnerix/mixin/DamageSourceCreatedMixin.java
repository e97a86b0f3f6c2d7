package dev.belnerix.mixin;

import dev.belnerix.coeus.CoeusWeaponMemory;
import dev.belnerix.orionextras.OrionRewards;
import dev.belnerix.relics.LootContributions;
import dev.belnerix.twins.TwinsLoot;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands every new damage source to the parts that record how it was made. */
@Mixin(DamageSource.class)
public abstract class DamageSourceCreatedMixin {
    /**
     * Every other constructor delegates to this one, so each source is recorded once, with the
     * attacker's held item as it is when the source is made.
     */
    @Inject(method = "<init>(Lnet/minecraft/core/Holder;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;)V", at = @At("RETURN"))
    private void belnerix$created(Holder<DamageType> type, Entity direct, Entity causing, Vec3 position, CallbackInfo ci) {
        DamageSource source = (DamageSource) (Object) this;
        OrionRewards.created(source);
        TwinsLoot.created(source);
        CoeusWeaponMemory.created(source);
        LootContributions.created(source);
    }
}
