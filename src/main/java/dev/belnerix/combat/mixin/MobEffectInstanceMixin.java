/*
 * Adds a boosted marker to MobEffectInstance that raises f_19504_ by one while it is set, and
 * keeps that marker through copying and saving. Setting the marker adjusts f_19504_ and passes the
 * same request down the f_19510_ chain. The copy constructor and setDetailsFrom take the flag from
 * their source. save writes the flag and the unboosted value, and loadSpecifiedEffect reapplies
 * the boost from those keys.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.BoostedEffect;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MobEffectInstance.class)
public abstract class MobEffectInstanceMixin implements BoostedEffect {
    @Unique private static final String IMAGINATIONKILLER_BOOST = "ImaginationKillerBoosted";
    @Unique private static final String IMAGINATIONKILLER_BASE = "ImaginationKillerBaseAmplifier";

    @Unique private boolean imaginationkiller$boosted;
    @Shadow private int f_19504_;
    @Shadow private MobEffectInstance f_19510_;

    @Override
    public boolean imaginationkiller$isBoosted() {
        return this.imaginationkiller$boosted;
    }

    @Override
    public void imaginationkiller$restoreBoostedAmplifier(int savedAmplifier) {
        // Clamped to 1..255 because a boosted value is one above a base of at least 0; a saved
        // base of 2 arrives as 3 and is kept.
        this.f_19504_ = Math.max(1, Math.min(255, savedAmplifier));
        this.imaginationkiller$boosted = true;
    }

    @Override
    public boolean imaginationkiller$setBoosted(boolean boosted) {
        // True only when this instance's flag actually flipped. Turning the boost on at 255 leaves
        // both the flag and f_19504_ unchanged, and turning it off at 0 keeps f_19504_ at 0 but
        // still clears the flag.
        boolean changed = false;
        if (boosted != this.imaginationkiller$boosted) {
            if (!boosted) {
                this.f_19504_ = Math.max(0, this.f_19504_ - 1);
                this.imaginationkiller$boosted = false;
                changed = true;
            } else if (this.f_19504_ < 255) {
                this.f_19504_++;
                this.imaginationkiller$boosted = true;
                changed = true;
            }
        }

        // The linked instance gets the requested state whether or not this one changed, and
        // recurses down its own chain.
        if (this.f_19510_ != null) {
            ((BoostedEffect) this.f_19510_).imaginationkiller$setBoosted(boosted);
        }
        return changed;
    }

    @Inject(method = "<init>(Lnet/minecraft/world/effect/MobEffectInstance;)V", at = @At("RETURN"))
    private void imaginationkiller$copyMarker(MobEffectInstance source, CallbackInfo callback) {
        // Copies only the flag and does not add the extra one again.
        this.imaginationkiller$boosted = ((BoostedEffect) source).imaginationkiller$isBoosted();
    }

    @Inject(method = "setDetailsFrom", at = @At("RETURN"))
    private void imaginationkiller$copyHiddenMarker(MobEffectInstance source, CallbackInfo callback) {
        this.imaginationkiller$boosted = ((BoostedEffect) source).imaginationkiller$isBoosted();
    }

    @Inject(method = "save", at = @At("RETURN"))
    private void imaginationkiller$saveMarker(CompoundTag tag, CallbackInfoReturnable<CompoundTag> callback) {
        CompoundTag result = callback.getReturnValue();
        // Also writes the unboosted value over "Amplifier", so a reader that ignores these keys
        // sees the base level. For example, f_19504_ of 3 saves a base of 2 and an Amplifier of 2.
        if (this.imaginationkiller$boosted) {
            result.m_128379_(IMAGINATIONKILLER_BOOST, true);
            result.m_128405_(IMAGINATIONKILLER_BASE, this.f_19504_ - 1);
            result.m_128344_("Amplifier", (byte) (this.f_19504_ - 1));
        } else {
            // Removes keys the tag may already hold from an earlier boosted save.
            result.m_128473_(IMAGINATIONKILLER_BOOST);
            result.m_128473_(IMAGINATIONKILLER_BASE);
        }
    }

    @Inject(method = "loadSpecifiedEffect", at = @At("RETURN"))
    private static void imaginationkiller$loadMarker(MobEffect effect, CompoundTag tag,
                                                     CallbackInfoReturnable<MobEffectInstance> callback) {
        if (callback.getReturnValue() != null) {
            BoostedEffect state = (BoostedEffect) callback.getReturnValue();
            // Without the flag the loaded instance stays as built from the tag. With it, a stored
            // base of 2 is restored as 3.
            if (tag.m_128471_(IMAGINATIONKILLER_BOOST)) {
                state.imaginationkiller$restoreBoostedAmplifier(tag.m_128451_(IMAGINATIONKILLER_BASE) + 1);
            }
        }
    }
}
