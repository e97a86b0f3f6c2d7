/*
 * Hooks the player damage path so lyre prevention can cancel a hit before health or armor is
 * touched. hurt is bracketed by BrazenTransactions begin and end calls. Each actuallyHurt pushes a
 * frame at its start and pops it at its return, so nested hits keep separate state. While a frame
 * is eligible, armor damage is held back in it. capture runs the damage chain and may zero the
 * amount. finish applies the held armor damage only when no lyre or dream activation cancelled the
 * hit.
 */
package dev.belnerix.orpheus.mixin;

import dev.belnerix.ModEffects;
import dev.belnerix.brazen.BrazenTransactions;
import dev.belnerix.fleece.FleeceDamage;
import dev.belnerix.hebe.LethalOrder;
import dev.belnerix.mirror.MirrorService;
import dev.belnerix.orpheus.LyreDamageFrame;
import dev.belnerix.orpheus.LyrePower;
import dev.belnerix.titan.TitanDream;
import dev.belnerix.titan.TitanMarrow;
import dev.belnerix.titan.TitanRepaymentSource;
import dev.belnerix.titan.TitanRevenge;
import dev.belnerix.twins.TwinsDamage;
import dev.belnerix.twins.TwinsRelicDamage;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Player.class, priority = 1250)
public abstract class LyrePlayerMixin {
    /**
     * The RETURN injection runs at each normal return of hurt, so every begin is paired with an
     * end unless hurt throws.
     */
    @Inject(method = "hurt", at = @At("HEAD"))
    private void titan$coreBegin(DamageSource s, float n, CallbackInfoReturnable<Boolean> ci) { BrazenTransactions.beginCoreHit((Player)(Object)this, s); }

    @Inject(method = "hurt", at = @At("RETURN"))
    private void titan$coreEnd(DamageSource s, float n, CallbackInfoReturnable<Boolean> ci) { BrazenTransactions.endCoreHit((Player)(Object)this, s); }

    /**
     * Called only from finish, while orpheus$committing is set, so defer skips any armor call made
     * during it.
     */
    @Shadow protected abstract void m_6472_(DamageSource source, float amount);
    /**
     * One frame per actuallyHurt in progress, with the innermost call on top; defer, capture and
     * finish all read only the top frame.
     */
    @Unique private final Deque<LyreDamageFrame> orpheus$frames = new ArrayDeque<>();
    @Unique private boolean orpheus$committing;

    @Inject(method = "actuallyHurt", at = @At("HEAD"))
    private void begin(DamageSource source, float amount, CallbackInfo ci) {
        // Non-server players get a frame that is never eligible, so their armor damage is never
        // deferred.
        LyreDamageFrame f = new LyreDamageFrame();
        if ((Object) this instanceof ServerPlayer p) {
            f.eligible = LyrePower.eligible(p, source)
                    || p.m_21023_(ModEffects.DIONYSIAN_DREAM.get());
            // Snapshot taken before the hit, so the prevention paths can put back absorption that
            // the hit already used.
            f.absorption = p.m_6103_();
        }
        orpheus$frames.push(f);
    }

    @Inject(method = "hurtArmor", at = @At("HEAD"), cancellable = true)
    private void defer(DamageSource source, float amount, CallbackInfo ci) {
        // Deferral happens only inside an actuallyHurt frame; repeated armor calls add up, for
        // example 2 and then 3 gives 5, and the last source wins.
        if (!orpheus$committing && !orpheus$frames.isEmpty()) {
            LyreDamageFrame f = orpheus$frames.peek();
            if (f.eligible) { f.armorSource = source; f.armorDamage += amount; ci.cancel(); }
        }
    }

    /** Adjusts the damage amount stored right after Forge's living-damage hook,
     * before it is taken from health. */
    @ModifyVariable(
            method = "actuallyHurt",
            at = @At(value = "STORE", ordinal = 0),
            ordinal = 1,
            slice = @Slice(from = @At(value = "INVOKE", target =
                    "Lnet/minecraftforge/common/ForgeHooks;onLivingDamage(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;F)F", remap = false)))
    private float capture(float amount, DamageSource source, float incoming) {
        // Each step receives the previous step's output, so the order sets which effect sees the
        // reduced amount; any early return of 0 skips the steps after it.
        if ((Object) this instanceof ServerPlayer p && !orpheus$frames.isEmpty()) {
            amount = TwinsDamage.afterDamage(p, source, amount);
            amount = TwinsRelicDamage.beforeLethal(p, source, amount);
            amount = TitanMarrow.shield(p, source, amount);
            amount = FleeceDamage.resolve(p, source, amount);
            amount = TwinsRelicDamage.afterDefenses(p, source, amount);
            amount = MirrorService.absorbSettled(p, source, amount);
            amount = TitanRepaymentSource.cap(p, source, amount);
            amount = TitanDream.settle(p, source, amount);
            // Marking the frame activated makes finish drop the deferred armor damage for this
            // hit.
            if (TitanDream.woke(p, source)) {
                LyreDamageFrame dream = orpheus$frames.peek();
                dream.activated = true;
                p.m_7911_(dream.absorption);
                return 0.0F;
            }
            amount = TitanMarrow.rescue(p, source, amount);
            // This path restores absorption but leaves activated false, so finish still applies
            // any deferred armor damage.
            if (TitanRevenge.prevent(p, source, amount)) {
                TwinsDamage.prevent(p, source);
                p.m_7911_(orpheus$frames.peek().absorption);
                return 0.0F;
            }
            // Zeroes the hit without restoring absorption or marking the frame, unlike the lyre
            // and dream paths.
            if (LethalOrder.beforeLyre(p, source, amount)) {
                TwinsDamage.prevent(p, source);
                return 0.0F;
            }
            LyreDamageFrame f = orpheus$frames.peek();
            // Because of the short-circuit, LyrePower.activate is never called for an ineligible
            // frame.
            if (f.eligible && LyrePower.activate(p, source, amount)) {
                f.activated = true; TwinsDamage.prevent(p, source);
                // Restore the absorption the prevented hit had already consumed.
                p.m_7911_(f.absorption);
                return 0.0F;
            }
            if (LethalOrder.afterLyre(p, source, amount)) {
                TwinsDamage.prevent(p, source);
                return 0.0F;
            }
        }
        // Non-server players, and calls with no frame, pass the amount through unchanged.
        return amount;
    }

    @Inject(method = "actuallyHurt", at = @At("RETURN"))
    private void finish(DamageSource source, float amount, CallbackInfo ci) {
        // Guards against a return with no matching begin, so pop cannot throw on an empty deque.
        if (orpheus$frames.isEmpty()) return;
        LyreDamageFrame f = orpheus$frames.pop();
        // Apply the deferred armor damage when the Lyre did not cancel the hit.
        if (f.eligible && !f.activated && f.armorSource != null) {
            // The flag keeps defer from cancelling this commit; the finally clause clears it even
            // if the call throws.
            orpheus$committing = true;
            try { m_6472_(f.armorSource, f.armorDamage); }
            finally { orpheus$committing = false; }
        }
    }
}
