/*
 * Hooks entity data reads and writes so that health sync can be watched and rewritten. Each get
 * result is reported to HealthReadScope. Each set value passes through
 * ExSettlement.guardMirrorWrite (health key on a living entity), then
 * HealthReadScope.syncedArgument, then ExSettlement.guardHealth when ex$health accepts it. For
 * accepted health writes, the HEAD and RETURN injections bracket the write: ex$rawHealth() is
 * pushed before it, and the before and after pair goes to ExSettlement.healthWritten once the
 * write returns.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.ex.ExLivingAccess;
import dev.belnerix.combat.ex.ExSettlement;
import dev.belnerix.combat.ex.runtime.HealthReadScope;

import java.util.ArrayDeque;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SynchedEntityData.class)
public abstract class ExHealthDataMixin {
    @Shadow @Final private Entity f_135344_;

    /**
     * Runs at RETURN for every key, not only health, and passes the value that get produced to
     * HealthReadScope.synced without changing it.
     */
    @Inject(method = "get", at = @At("RETURN"))
    private <T> void ex$observeRead(EntityDataAccessor<T> key, CallbackInfoReturnable<T> original) {
        HealthReadScope.synced(this.f_135344_, this, key, original.getReturnValue());
    }

    @Shadow
    public abstract <T> T m_135370_(EntityDataAccessor<T> key);

    // Raw health captured before each guarded health write, consumed once the write returns.
    @Unique private final ArrayDeque<Float> ex$before = new ArrayDeque<>();

    /**
     * True only when the value is a Float, the entity is both ExLivingAccess and a LivingEntity,
     * ExSettlement.usesSynchedHealthReceipts accepts that entity, and the key matches
     * LivingEntity's health accessor by m_135015_(). Both the HEAD and RETURN hooks call it, so a
     * snapshot pushed at HEAD is popped at RETURN only if it answers the same way at both ends of
     * the write.
     */
    @Unique
    private boolean ex$health(EntityDataAccessor<?> key, Object value) {
        return value instanceof Float && this.f_135344_ instanceof ExLivingAccess
            && this.f_135344_ instanceof LivingEntity living
            && ExSettlement.usesSynchedHealthReceipts(living)
            && key.m_135015_() == ExHealthKeyAccessor.ex$healthKey().m_135015_();
    }

    /**
     * The three steps run in order, and ex$health checks the value left by the first two. A value
     * that syncedArgument turns into a non-Float therefore skips guardHealth.
     */
    @ModifyVariable(method = "set(Lnet/minecraft/network/syncher/EntityDataAccessor;Ljava/lang/Object;Z)V",
        at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private Object ex$phaseBoundary(Object value,
        EntityDataAccessor<?> key, Object original, boolean force) {
        // The mirror guard needs only a Float on a LivingEntity with the health key. Unlike
        // ex$health, it does not require ExLivingAccess or synched health receipts.
        if (value instanceof Float f && this.f_135344_ instanceof LivingEntity living && key.m_135015_() ==
            ExHealthKeyAccessor.ex$healthKey().m_135015_())
            value = ExSettlement.guardMirrorWrite(living, f);
        // Applies to every key, whether or not the mirror guard ran.
        value = HealthReadScope.syncedArgument(this.f_135344_, this, key, value);
        return ex$health(key, value) ? ExSettlement.guardHealth(
            (LivingEntity) this.f_135344_, (float) value) : value;
    }

    @Inject(method = "set(Lnet/minecraft/network/syncher/EntityDataAccessor;Ljava/lang/Object;Z)V",
        at = @At("HEAD"))
    private void ex$before(EntityDataAccessor<?> key, Object value,
        boolean force, CallbackInfo ci) {
        // Uses a stack rather than one field, so a health write nested inside another pops its own
        // snapshot first (last in, first out).
        if (ex$health(key, value))
            this.ex$before.push(((ExLivingAccess) this.f_135344_).ex$rawHealth());
    }

    @Inject(method = "set(Lnet/minecraft/network/syncher/EntityDataAccessor;Ljava/lang/Object;Z)V",
        at = @At("RETURN"))
    private void ex$after(EntityDataAccessor<?> key, Object value,
        boolean force, CallbackInfo ci) {
        // The isEmpty check stops pop from throwing NoSuchElementException when no snapshot was
        // pushed for this write.
        if (ex$health(key, value) && !this.ex$before.isEmpty())
            ExSettlement.healthWritten((LivingEntity) this.f_135344_,
                this.ex$before.pop(), ((ExLivingAccess) this.f_135344_).ex$rawHealth());
    }
}
