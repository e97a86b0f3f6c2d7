/*
 * Wraps each KyknosFighter.commitIncomingHealth call with two hooks. The HEAD hook snapshots the
 * defense's current hit, its contribution kind, the fighter's m_21223_ value and whether that hit
 * was still uncommitted. The RETURN hook pops the snapshot and reports loot contribution and boss
 * growth only if the hit became committed during this call.
 */
package dev.belnerix.relics.mixin;

import dev.belnerix.forge.growth.ForgeBossGrowth;
import dev.belnerix.kyknoscombat.DivineDefense;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.relics.LootContributions;

import java.util.ArrayDeque;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Records loot contributions and boss growth for hits that a Kyknos fighter commits. */
@Mixin(value = KyknosFighter.class, remap = false)
public abstract class KyknosContributionMixin {
    /**
     * Receipt layout: hit or null, Kind, pre-call m_21223_ as Float, Boolean pending flag. Used as
     * a stack, so nested calls pop their own receipt.
     */
    @Unique private final ArrayDeque<Object[]> relics$receipts = new ArrayDeque<>();

    @Inject(method = "commitIncomingHealth", at = @At("HEAD"))
    private void relics$begin(float requested, CallbackInfo ci) {
        KyknosFighter fighter = (KyknosFighter) (Object) this;
        DivineDefense.Hit hit = fighter.defense.current();
        relics$receipts.push(new Object[] { hit,
                hit == null ? LootContributions.Kind.NON_PLAYER : LootContributions.classify(hit.source),
                fighter.m_21223_(), hit != null && !hit.committed });
    }

    @Inject(method = "commitIncomingHealth", at = @At("RETURN"))
    private void relics$commit(float requested, CallbackInfo ci) {
        Object[] receipt = relics$receipts.pop();
        DivineDefense.Hit hit = (DivineDefense.Hit) receipt[0];
        // A null hit stores false, so hit.committed is never read for it; hits committed before
        // the call are skipped.
        if ((Boolean) receipt[3] && hit.committed) {
            LootContributions.committed((KyknosFighter) (Object) this,
                    (LootContributions.Kind) receipt[1], hit.healthLost, (Float) receipt[2]);
            ForgeBossGrowth.contributed((KyknosFighter) (Object) this, hit.source, hit.healthLost);
        }
    }
}
