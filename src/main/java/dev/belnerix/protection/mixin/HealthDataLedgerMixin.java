/*
 * Intercepts writes and reads of a living entity's health entry in synched entity data, matched by
 * the id of OmphalosHealthAccessor's health key. Float writes pass through HealthWriteRecursion, a
 * permitted GuardBoundary scope and SharedGuard.dataWrite before the original set runs. Reads are
 * first repaired by SharedGuard.repairMalformed and then passed to
 * NativeHealthDispatch.readMirror. All other entities and keys are untouched.
 */
package dev.belnerix.protection.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.belnerix.combat.ex.NativeHealthDispatch;
import dev.belnerix.combat.mixin.OmphalosHealthAccessor;
import dev.belnerix.protection.GuardBoundary;
import dev.belnerix.protection.HealthWriteRecursion;
import dev.belnerix.protection.SharedGuard;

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
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Routes health metadata writes through the guard and repairs malformed health reads via the mirror. */
@Mixin(value=SynchedEntityData.class,remap=false,priority=1200)
public abstract class HealthDataLedgerMixin {
    @Unique private static final Object guard$dataPermit=GuardBoundary.issue(SynchedEntityData.class,"guard$dataWrite");
    /**
     * The alias lets the shadow also match the field's plain name, which matters because remapping
     * is turned off for this mixin.
     */
    @Shadow(aliases="entity") @Final private Entity f_135344_;

    /**
     * Both the plain and the SRG descriptor are listed because remap=false stops names from being
     * translated, so whichever one exists at runtime is the one wrapped.
     */
    @WrapMethod(method={"set(Lnet/minecraft/network/syncher/EntityDataAccessor;Ljava/lang/Object;Z)V","m_276349_(Lnet/minecraft/network/syncher/EntityDataAccessor;Ljava/lang/Object;Z)V"})
    private <T> void guard$dataWrite(EntityDataAccessor<T> accessor,T value,boolean forced,Operation<Void> original){
        // Accessors are compared by m_135015_ rather than by instance, so any accessor carrying
        // the same id as the health key is caught.
        if(f_135344_ instanceof LivingEntity living&&accessor.m_135015_()==OmphalosHealthAccessor.omphalos$healthKey().m_135015_()){
            if(value instanceof Float health)HealthWriteRecursion.run(this,accessor.m_135015_(),health,()->GuardBoundary.run(guard$dataPermit,living,()->SharedGuard.dataWrite(living,health,()->original.call(accessor,value,forced))));
            else if(!SharedGuard.protects(living))original.call(accessor,value,forced);
        }else original.call(accessor,value,forced);
    }

    @Inject(method={"get","m_135370_"},at=@At("RETURN"),cancellable=true)
    private <T> void guard$dataRead(EntityDataAccessor<T> accessor,CallbackInfoReturnable<T> callback){
        if(f_135344_ instanceof LivingEntity living&&accessor.m_135015_()==OmphalosHealthAccessor.omphalos$healthKey().m_135015_()){
            Object value=SharedGuard.repairMalformed(living,callback.getReturnValue());
            value=NativeHealthDispatch.readMirror(living,value);
            // The return value is replaced only when either step produced a different object by
            // identity. The raw cast is needed because the result is typed Object rather than T.
            if(value!=callback.getReturnValue())((CallbackInfoReturnable)callback).setReturnValue(value);
        }
    }
}
