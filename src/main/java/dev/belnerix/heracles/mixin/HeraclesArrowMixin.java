/*
 * Gives every arrow two synced flags, venom and unstoppable, and hooks onHitEntity so that
 * HeraclesImpact sees each hit in a fixed order. That order is begin at the head, firstImpact
 * rewriting the damage passed to hurt, directFinished after hurt, accepted after the post-hurt
 * effects, and end on return or on the early exit that piercing arrows take. Before any of this,
 * the piercing side of the same arrow, reached through HeraclesPiercingAccess, decides at the head
 * whether the hit counts at all. A saved mark restores the flags on load, and while a flag is on,
 * each tick can add dust particles.
 */
package dev.belnerix.heracles.mixin;

import dev.belnerix.heracles.HeraclesAmmo;
import dev.belnerix.heracles.HeraclesArrowAccess;
import dev.belnerix.heracles.HeraclesImpact;
import dev.belnerix.heracles.HeraclesPiercingAccess;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractArrow.class)
public abstract class HeraclesArrowMixin implements HeraclesArrowAccess {
    /**
     * Both keys are registered against AbstractArrow, so every arrow subclass carries them;
     * heracles$define supplies their defaults.
     */
    @Unique private static final EntityDataAccessor<Boolean> HERACLES_VENOM =
            SynchedEntityData.m_135353_(AbstractArrow.class, EntityDataSerializers.f_135035_);
    @Unique private static final EntityDataAccessor<Boolean> HERACLES_UNSTOPPABLE =
            SynchedEntityData.m_135353_(AbstractArrow.class, EntityDataSerializers.f_135035_);

    @Override
    public boolean heracles$venom() {
        // The getters and setters go through the arrow's synched entity data rather than a plain
        // field, so both flags live in the same store as the arrow's own synced entries.
        return ((AbstractArrow) (Object) this).m_20088_().m_135370_(HERACLES_VENOM);
    }

    @Override
    public void heracles$venom(boolean venom) {
        ((AbstractArrow) (Object) this).m_20088_().m_135381_(HERACLES_VENOM, venom);
    }

    @Override
    public boolean heracles$unstoppable() {
        return ((AbstractArrow) (Object) this).m_20088_().m_135370_(HERACLES_UNSTOPPABLE);
    }

    @Override
    public void heracles$unstoppable(boolean unstoppable) {
        ((AbstractArrow) (Object) this).m_20088_().m_135381_(HERACLES_UNSTOPPABLE, unstoppable);
    }

    /**
     * The getters and setters rely on these entries being defined with the arrow's own data; each
     * flag starts out false.
     */
    @Inject(method = "defineSynchedData", at = @At("RETURN"))
    private void heracles$define(CallbackInfo ci) {
        SynchedEntityData data = ((AbstractArrow) (Object) this).m_20088_();
        data.m_135372_(HERACLES_VENOM, false);
        data.m_135372_(HERACLES_UNSTOPPABLE, false);
    }

    /**
     * A false from heracles$contact means a piercing arrow met a victim it already recorded.
     * Cancelling here returns before HeraclesImpact.begin, so no later hook in onHitEntity runs
     * for that hit, including end.
     */
    @Inject(method = "onHitEntity", at = @At("HEAD"), cancellable = true)
    private void heracles$begin(EntityHitResult hit, CallbackInfo ci) {
        if (!((HeraclesPiercingAccess) this).heracles$contact(hit.m_82443_())) {
            ci.cancel();
            return;
        }
        HeraclesImpact.begin((AbstractArrow) (Object) this, hit.m_82443_());
    }

    @Inject(
            method = "onHitEntity",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
                    shift = At.Shift.AFTER
            )
    )
    private void heracles$direct(EntityHitResult hit, CallbackInfo ci) {
        // This runs after hurt has finished, whatever result hurt returned.
        HeraclesImpact.directFinished((AbstractArrow) (Object) this, hit.m_82443_());
    }

    @Inject(
            method = "onHitEntity",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;setRemainingFireTicks(I)V",
                    shift = At.Shift.AFTER
            ),
            cancellable = true
    )
    private void heracles$continuePastRejected(EntityHitResult hit, CallbackInfo ci) {
        // For piercing arrows the method returns here and skips the vanilla code after this call.
        // A cancel never reaches the RETURN hook, so end must be called by hand first.
        AbstractArrow arrow = (AbstractArrow) (Object) this;
        if (HeraclesAmmo.piercing(arrow)) {
            HeraclesImpact.end(arrow);
            ci.cancel();
        }
    }

    @Inject(
            method = "onHitEntity",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/projectile/AbstractArrow;doPostHurtEffects(Lnet/minecraft/world/entity/LivingEntity;)V",
                    shift = At.Shift.AFTER
            )
    )
    private void heracles$accepted(EntityHitResult hit, CallbackInfo ci) {
        // Only living targets reach accepted; any other entity still gets end when the method
        // returns.
        if (hit.m_82443_() instanceof LivingEntity target) {
            HeraclesImpact.accepted((AbstractArrow) (Object) this, target);
        }
    }

    @ModifyArg(
            method = "onHitEntity",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"
            ),
            index = 1
    )
    private float titan$first(float damage) {
        // Index 1 is the float damage argument of hurt, so the value firstImpact returns is the
        // damage hurt actually receives.
        return HeraclesImpact.firstImpact((AbstractArrow) (Object) this, damage);
    }

    @Inject(method = "onHitEntity", at = @At("RETURN"))
    private void heracles$end(EntityHitResult hit, CallbackInfo ci) {
        // Pairs with begin on every normal return. The early exits above either never began or
        // called end themselves.
        HeraclesImpact.end((AbstractArrow) (Object) this);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("RETURN"))
    private void heracles$load(CompoundTag tag, CallbackInfo ci) {
        CompoundTag mark = tag.m_128469_("ForgeData").m_128469_("belnerix:heracles_arrow");
        // Only a mark with Version 1 restores anything. Such an arrow always comes back venomous,
        // takes unstoppable from the mark, and gets pickup set to DISALLOWED.
        if (mark.m_128451_("Version") == 1) {
            this.heracles$venom(true);
            this.heracles$unstoppable(mark.m_128471_("Unstoppable"));
            ((AbstractArrow) (Object) this).f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        }
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void heracles$trail(CallbackInfo ci) {
        AbstractArrow arrow = (AbstractArrow) (Object) this;
        // Dust is added only when the level's f_46443_ flag is set, the arrow is venomous, the
        // tick count is a multiple of 3, and the squared length of m_20184_() exceeds 0.01, which
        // means a length above 0.1.
        if (arrow.m_9236_().f_46443_
                && this.heracles$venom()
                && arrow.f_19797_ % 3 == 0
                && arrow.m_20184_().m_82556_() > 0.01) {
            arrow.m_9236_().m_7106_(
                    new DustParticleOptions(new Vector3f(0.22F, 0.45F, 0.065F), 0.65F),
                    arrow.m_20185_(), arrow.m_20186_(), arrow.m_20189_(),
                    0.0, 0.008, 0.0
            );
            // Unstoppable arrows add a second, smaller dust on multiples of 6, which are always
            // multiples of 3 as well. So tick 6 shows both dusts, while tick 9 shows only the
            // first.
            if (this.heracles$unstoppable() && arrow.f_19797_ % 6 == 0) {
                arrow.m_9236_().m_7106_(
                        new DustParticleOptions(new Vector3f(0.64F, 0.35F, 0.13F), 0.55F),
                        arrow.m_20185_(), arrow.m_20186_(), arrow.m_20189_(),
                        0.0, 0.006, 0.0
                );
            }
        }
    }
}
