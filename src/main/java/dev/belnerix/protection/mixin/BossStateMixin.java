/*
 * Adds boss state to living entities: a glowing-effect veto, a combat reset and a lazily made
 * BossRuntime, each acting only when BossRegistry reports the entity as a boss. The runtime is
 * cached in a per-entity field on first request, so later calls share one instance, and the getter
 * returns null for any entity that is not a PathfinderMob boss.
 */
package dev.belnerix.protection.mixin;

import dev.belnerix.bosscore.BossAccess;
import dev.belnerix.bosscore.BossRegistry;
import dev.belnerix.bosscore.BossRuntime;

import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class BossStateMixin implements BossAccess {
    /**
     * Mutable lets this final tracker be replaced wholesale by the reset below.
     */
    @Shadow @Final @Mutable private CombatTracker f_20944_;
    @Shadow protected Player f_20888_;
    @Shadow protected int f_20889_;

    @Unique
    private BossRuntime bossCore$runtime;

    // Bosses cannot receive the glowing effect.
    @Inject(method = "canBeAffected", at = @At("HEAD"), cancellable = true)
    private void bossCore$glowing(MobEffectInstance effect, CallbackInfoReturnable<Boolean> ci) {
        // canBeAffected is cut short with false only for the matching effect on a boss; other
        // effects and non-bosses fall through to the normal check.
        if (BossRegistry.isBoss((LivingEntity) (Object) this)
                && effect.m_19544_() == MobEffects.f_19619_) {
            ci.setReturnValue(false);
        }
    }

    @Override
    public void bossCore$resetCombat() {
        // Non-bosses keep their combat state untouched.
        if (!BossRegistry.isBoss((LivingEntity) (Object) this)) {
            return;
        }
        // A fresh tracker drops every recorded combat entry, and the shadowed player reference and
        // int counter are cleared with it.
        this.f_20944_ = new CombatTracker((LivingEntity) (Object) this);
        this.f_20888_ = null;
        this.f_20889_ = 0;
    }

    @Override
    public BossRuntime bossCore$runtime() {
        // The runtime is built on the first call where the entity is both a PathfinderMob and a
        // registered boss; while it is not yet a boss, each later call checks again.
        if (this.bossCore$runtime == null && (Object) this instanceof PathfinderMob mob && BossRegistry.isBoss(mob)) {
            this.bossCore$runtime = new BossRuntime(mob);
        }
        return this.bossCore$runtime;
    }
}
