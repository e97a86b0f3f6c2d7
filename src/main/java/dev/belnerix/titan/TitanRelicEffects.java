/*
 * Registers two mob effects during RegisterEvent on the mod bus. fate_revenge adds a 0.25
 * MULTIPLY_TOTAL modifier and calls TitanRevengeAttributes on apply and remove. moon_suppression
 * is a plain harmful effect. Both fields stay null until registration runs, so TitanMoon.suppress
 * depends on it having happened.
 */
package dev.belnerix.titan;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid="belnerix",bus=Mod.EventBusSubscriber.Bus.MOD)
public final class TitanRelicEffects {
    public static MobEffect REVENGE,SUPPRESSION;
    /**
     * The m_7048_ override returns 0.25 whatever a and x are. TitanRevengeAttributes.apply runs
     * before the superclass step, and remove runs after it.
     */
    @SubscribeEvent public static void register(final RegisterEvent e){e.register(Registries.f_256929_,h->{h.register(new ResourceLocation("belnerix","fate_revenge"),REVENGE=new MobEffect(MobEffectCategory.BENEFICIAL,0xab583a){public void m_6385_(LivingEntity e,AttributeMap m,int a){TitanRevengeAttributes.apply(e,a);super.m_6385_(e,m,a);}public void m_6386_(LivingEntity e,AttributeMap m,int a){super.m_6386_(e,m,a);TitanRevengeAttributes.remove(e);}public double m_7048_(int a,AttributeModifier x){return .25;}}.m_19472_(Attributes.f_22279_,"f9a4148e-efef-4909-a641-7fda8d488504",.25,AttributeModifier.Operation.MULTIPLY_TOTAL));h.register(new ResourceLocation("belnerix","moon_suppression"),SUPPRESSION=new MobEffect(MobEffectCategory.HARMFUL,0x697baf){});});}
    private TitanRelicEffects(){}
}
