package dev.belnerix.brazen.mixin;

import dev.belnerix.ares.AresDamageHooks;
import dev.belnerix.brazen.BrazenTransactions;
import dev.belnerix.colchis.BattleSettlement;
import dev.belnerix.combat.TrueDamageSettlement;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * With remapping off, each injection lists both the mapped and the SRG method name, so it matches
 * in either environment.
 */
@Mixin(value=LivingEntity.class,remap=false,priority=900)
public abstract class BrazenHurtMixin {
    /**
     * BattleSettlement opens before BrazenTransactions, and end closes them in reverse, so the
     * transaction scope sits inside the settlement scope; the true-damage frame opens next and the
     * Ares hit scope last, innermost (its end reads the still-open true-damage frame).
     */
    @Inject(method={"hurt","m_6469_"},at=@At("HEAD"))private void brazen$begin(DamageSource s,float a,CallbackInfoReturnable<Boolean> r){BattleSettlement.begin((LivingEntity)(Object)this,s);BrazenTransactions.begin((LivingEntity)(Object)this,s);TrueDamageSettlement.begin((LivingEntity)(Object)this,s,a);AresDamageHooks.begin((LivingEntity)(Object)this,s);}
    /**
     * finally lets BattleSettlement close even if BrazenTransactions.end throws.
     */
    @Inject(method={"hurt","m_6469_"},at=@At("RETURN"))private void brazen$end(DamageSource s,float a,CallbackInfoReturnable<Boolean> r){try{AresDamageHooks.end((LivingEntity)(Object)this,s);TrueDamageSettlement.end((LivingEntity)(Object)this,s);BrazenTransactions.end((LivingEntity)(Object)this,s,r.getReturnValueZ());}finally{BattleSettlement.end((LivingEntity)(Object)this,s);}}
    /**
     * This fires only when actuallyHurt returns, which happens inside hurt, so it falls between
     * begin and end.
     */
    @Inject(method={"actuallyHurt","m_6475_"},at=@At("RETURN"))private void brazen$settled(DamageSource s,float a,CallbackInfo i){BrazenTransactions.committed((LivingEntity)(Object)this,s);}
}
