/*
 * Adds two persistent flags to MobEffectInstance and the one-shot rescaling they guard. hebe$scale
 * changes f_19503_ once, and hebe$titan raises f_19504_, both following the chain in f_19510_. The
 * flags travel with the instance: the copy constructor, setDetailsFrom and update carry them over,
 * and save and loadSpecifiedEffect round-trip them through the tag. This keeps a loaded or merged
 * effect from being scaled a second time.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.EffectBoosting;
import dev.belnerix.hebe.HebeDurationRules;
import dev.belnerix.hebe.HebeEffectState;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MobEffectInstance.class)
public abstract class HebeEffectMixin implements HebeEffectState {
    @Shadow private MobEffectInstance f_19510_;
    @Shadow private int f_19503_;
    @Shadow private int f_19504_;
    @Shadow public abstract MobEffect m_19544_();

    /**
     * Once set, hebe$scale and hebe$titan both return at once. Only merges, copies and loads clear
     * it or change it.
     */
    @Unique private boolean hebe$scaled;
    /**
     * Only stored and copied here; readers outside this mixin decide what a fixed level means.
     */
    @Unique private boolean hebe$fixed;

    @Override public boolean hebe$fixedLevel() { return this.hebe$fixed; }
    @Override public void hebe$fixLevel() { this.hebe$fixed = true; }
    @Override public boolean hebe$processed() { return this.hebe$scaled; }
    @Override public void hebe$mark() { this.hebe$scaled = true; }

    @Override
    public void hebe$titan() {
        // Does not set hebe$scaled, so each call made before hebe$scale adds one more.
        if (this.hebe$scaled) {
            return;
        }
        // Raises f_19504_ by one for beneficial effects only; the bound stops the increment from
        // wrapping past Integer.MAX_VALUE.
        if (m_19544_().m_19483_() == MobEffectCategory.BENEFICIAL && f_19504_ < Integer.MAX_VALUE) {
            f_19504_++;
        }
        if (f_19510_ != null) {
            ((HebeEffectState) f_19510_).hebe$titan();
        }
    }

    @Override
    public void hebe$scale() {
        if (this.hebe$scaled) {
            return;
        }
        // Marked before any check, so an instant or zero f_19503_ effect also counts as processed
        // and is never revisited.
        this.hebe$scaled = true;
        if (!m_19544_().m_8093_() && f_19503_ > 0) {
            if (m_19544_().m_19483_() == MobEffectCategory.BENEFICIAL) {
                // Doubles in long arithmetic and caps the result. For example, 1,500,000,000
                // doubles to 3,000,000,000, which is capped to 2,147,483,647 instead of
                // overflowing negative.
                f_19503_ = (int) Math.min(Integer.MAX_VALUE, f_19503_ * 2L);
            } else if (EffectBoosting.isNegative(m_19544_())) {
                // Effects that are neither beneficial nor negative under EffectBoosting keep
                // f_19503_ unchanged.
                f_19503_ = HebeDurationRules.retainedHarmfulTicks(f_19503_);
            }
        }
        // Recurses so that every instance in the f_19510_ chain is scaled once.
        if (f_19510_ != null) {
            ((HebeEffectState) f_19510_).hebe$scale();
        }
    }

    @Inject(method = "<init>(Lnet/minecraft/world/effect/MobEffectInstance;)V",
        at = @At("RETURN"))
    private void hebe$copy(MobEffectInstance other, CallbackInfo ci) {
        // A copied instance inherits both flags, so copying cannot lead to scaling twice.
        this.hebe$scaled = ((HebeEffectState) other).hebe$processed();
        this.hebe$fixed = ((HebeEffectState) other).hebe$fixedLevel();
    }

    @Inject(method = "setDetailsFrom", at = @At("RETURN"))
    private void hebe$details(MobEffectInstance other, CallbackInfo ci) {
        this.hebe$scaled = ((HebeEffectState) other).hebe$processed();
        this.hebe$fixed = ((HebeEffectState) other).hebe$fixedLevel();
    }

    @Inject(method = "update", at = @At("RETURN"))
    private void hebe$merge(MobEffectInstance other,
        CallbackInfoReturnable<Boolean> ci) {
        // Can only set the processed flag, never clear it.
        if (((HebeEffectState) other).hebe$processed()) this.hebe$scaled = true;
        // The fixed flag follows the other instance only when update reports that it changed
        // something.
        if (ci.getReturnValue()) this.hebe$fixed = ((HebeEffectState) other).hebe$fixedLevel();
    }

    @Inject(method = "save",
        at = @At("RETURN"))
    private void hebe$save(CompoundTag nbt,
        CallbackInfoReturnable<CompoundTag> ci) {
            // Both flags are written into the tag that save returns, under keys that hebe$load
            // reads back.
            ci.getReturnValue().m_128379_("HebeDurationProcessed", this.hebe$scaled);
            ci.getReturnValue().m_128379_("HebeFixedLevel", this.hebe$fixed);
        }

    @Inject(method = "loadSpecifiedEffect", at = @At("RETURN"))
    private static void hebe$load(MobEffect effect, CompoundTag nbt,
        CallbackInfoReturnable<MobEffectInstance> ci) {
        // Each flag is restored only when the tag holds true for it; a missing key leaves the new
        // instance unflagged.
        if (ci.getReturnValue() != null
            && nbt.m_128471_("HebeFixedLevel"))
            ((HebeEffectState) ci.getReturnValue()).hebe$fixLevel();
        if (ci.getReturnValue() != null
            && nbt.m_128471_("HebeDurationProcessed"))
            ((HebeEffectState) ci.getReturnValue()).hebe$mark();
    }
}
