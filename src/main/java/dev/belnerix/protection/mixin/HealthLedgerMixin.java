/*
 * Ties LivingEntity to the shared guard. Health reads are replaced by SharedGuard.read of the
 * original value, every completed setHealth is followed by SharedGuard.observe, and each tick
 * starts with GuardLife.repair. It also implements the guard access interfaces, handing out
 * SharedGuard's state for this entity and a way to clear the death state.
 */
package dev.belnerix.protection.mixin;

import dev.belnerix.protection.GuardLife;
import dev.belnerix.protection.GuardLivingAccess;
import dev.belnerix.protection.GuardState;
import dev.belnerix.protection.GuardStateAccess;
import dev.belnerix.protection.SharedGuard;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value=LivingEntity.class, remap=false, priority=1200)
public abstract class HealthLedgerMixin implements GuardStateAccess,GuardLivingAccess{
    @Shadow(aliases="dead") public boolean f_20890_;

    @Override public GuardState ikguard$state(){return SharedGuard.state((LivingEntity)(Object)this);}
    /**
     * Resets both the shadowed flag aliased dead and f_20919_ to zero in one call.
     */
    @Override public void oe$clearDeath(){f_20890_=false;((LivingEntity)(Object)this).f_20919_=0;}
    /**
     * Runs at HEAD so that any repair is in place before the rest of the tick reads the entity.
     */
    @Inject(method={"tick","m_8119_"},at=@At("HEAD"))private void guard$repairTick(CallbackInfo ignored){GuardLife.repair((LivingEntity)(Object)this);}
    @Inject(method={"getHealth","m_21223_"},at=@At("RETURN"),cancellable=true)private void ikguard$read(CallbackInfoReturnable<Float> callback){callback.setReturnValue(SharedGuard.read((LivingEntity)(Object)this,callback.getReturnValue()));}
    /**
     * The hook fires after setHealth returns, so observe sees whatever state the write left.
     */
    @Inject(method={"setHealth","m_21153_"},at=@At("RETURN"))private void ikguard$observe(float tentativeHealth,CallbackInfo ignored){SharedGuard.observe((LivingEntity)(Object)this);}
}
