/*
 * Carries a tidal rage hit as the belnerix:tidal_rage damage type, with the boss as source and the
 * intended victim recorded. The stored amount adds one percent of the boss's m_21233_ value to the
 * base, and beforeFinalProtection passes that stored amount to ExProtectionBridge.protect when the
 * protected entity shares a life with the victim.
 */
package dev.belnerix.kyknoscombat;

import dev.belnerix.kyknoscombat.api.OutgoingDamageContext;
import dev.belnerix.pegasus.PegasusBond;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

public final class TidalRageDamageSource extends DamageSource implements OutgoingDamageContext {
    public static final ResourceKey<DamageType> TYPE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("belnerix","tidal_rage"));
    private final LivingEntity victim; public final float amount;
    public TidalRageDamageSource(KyknosFighter boss,LivingEntity victim,float amount){super(boss.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(TYPE),boss);this.victim=victim;this.amount=amount+boss.m_21233_()*.01F;}
    @Override public float armorFraction(){return 1F;}
    /**
     * A non-finite or negative remaining value, or a target that does not share the victim's life,
     * passes remaining through unchanged.
     */
    @Override public float beforeFinalProtection(LivingEntity target,float remaining){return PegasusBond.sameLife(target,victim)&&Float.isFinite(remaining)&&remaining>=0F?ExProtectionBridge.protect(target,this,amount):remaining;}
}
