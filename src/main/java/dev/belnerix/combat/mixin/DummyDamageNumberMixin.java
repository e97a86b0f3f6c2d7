/*
 * Rewrites the optional dummmmmmy mod's damage-number packet so it reflects this mod's damage
 * sources. After either constructor returns, describe relabels awakened absolute spear strikes and
 * Artemis true shots with the dummmmmmy:true type, and marks Artemis critical shots with their
 * multiplier. @Pseudo and require = 0 let loading continue when that class or constructor is
 * absent.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.ArtemisArrowDamageSource;
import dev.belnerix.combat.SpearDamageSource;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets =
        "net.mehvahdjukaar.dummmmmmy.network.ClientBoundDamageNumberMessage",
        remap = false)
public abstract class DummyDamageNumberMixin {

    @Shadow @Final @Mutable private boolean isCrit;
    @Shadow @Final @Mutable private float critMult;
    @Shadow @Final @Mutable private ResourceLocation damageType;

    @Inject(method =
                    "<init>(Lnet/minecraft/world/entity/LivingEntity;FLnet/minecraft/world/damagesource/DamageSource;Lnet/mehvahdjukaar/dummmmmmy/common/CritRecord;)V",
            at = @At("RETURN"),
            remap = false,
            require = 0)
    private void imaginationkiller$describeArtemisShot(LivingEntity target,
                                                       float damageAmount,
                                                       DamageSource source,
                                                       @Coerce Object critRecord,
                                                       CallbackInfo callback) {
        imaginationkiller$describe(source);
    }

    @Inject(method =
                    "<init>(IFLnet/minecraft/world/damagesource/DamageSource;Lnet/mehvahdjukaar/dummmmmmy/common/CritRecord;)V",
            at = @At("RETURN"),
            remap = false,
            require = 0)
    private void imaginationkiller$describeLegacyShot(int targetId,
                                                       float damageAmount,
                                                       DamageSource source,
                                                       @Coerce Object critRecord,
                                                       CallbackInfo callback) {
        imaginationkiller$describe(source);
    }

    @Unique
    private void imaginationkiller$describe(DamageSource source) {
        if (source instanceof SpearDamageSource spear
                && spear.isAwakened() && spear.isAbsoluteStrike()) {
            damageType = new ResourceLocation("dummmmmmy", "true");
        }
        // The spear check above does not return, so from here on only Artemis shots change the
        // packet; any other source leaves it as constructed.
        if (!(source instanceof ArtemisArrowDamageSource shot)) return;
        if (shot.isCriticalShot()) {
            isCrit = true;
            // This overwrites the multiplier the constructor stored with the shot's own.
            critMult = shot.criticalMultiplier();
        }
        if (shot.isTrueShot()) {
            damageType = new ResourceLocation("dummmmmmy", "true");
        }
    }
}
