/*
 * Beneficial effect whose two attribute modifiers each multiply their attribute's total by 1.20
 * while the effect is active.
 */
package dev.belnerix.thyrsus;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class FrenzyEffect extends MobEffect {
    public FrenzyEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x9D45A9);
        m_19472_(Attributes.f_22279_, "f1d6dc04-0c61-4ba4-8cdf-1528c37166da", 0.20, AttributeModifier.Operation.MULTIPLY_TOTAL);
        m_19472_(Attributes.f_22283_, "e4f77ff9-dd44-4d04-b595-2b348f2f73c3", 0.20, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    /**
     * Returns the modifier's base amount whatever the amplifier is, so every level of the effect
     * gives the same +20% as level 0.
     */
    @Override
    public double m_7048_(int amplifier, AttributeModifier modifier) { return modifier.m_22218_(); }
}
