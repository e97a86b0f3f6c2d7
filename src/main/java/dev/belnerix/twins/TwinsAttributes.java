/*
 * Replaces an entity's armor and armor-toughness attribute instances with ones that compute their
 * value in their own way. Additions are summed onto the base, multiply-base terms scale that sum,
 * and multiply-total terms scale the running result. The result is floored at zero and non-finite
 * results become zero. The old instance's state moves to the new one, and the map's entries are
 * swapped through the accessor.
 */
package dev.belnerix.twins;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.twins.mixin.TwinsAttributeMapAccessor;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class TwinsAttributes {
    public static void install(AloEntity entity) {
        AttributeMap map = entity.m_21204_();
        TwinsAttributeMapAccessor access = (TwinsAttributeMapAccessor) map;
        for (Attribute key : new Attribute[]{Attributes.f_22284_, Attributes.f_22285_}) {
            AttributeInstance old = map.m_22146_(key);
            // Replacement instance whose value is only clamped to be non-negative and finite
            AttributeInstance local = new AttributeInstance(key, access::twins$dirty) {
                @Override
                public double m_22135_() {
                    // Base 10 with +2 gives 12; a 0.5 multiply-base adds 6 for 18; a -0.3
                    // multiply-total gives 12.6.
                    double base = m_22115_();
                    for (AttributeModifier m : m_22104_(AttributeModifier.Operation.ADDITION)) {
                        base += m.m_22218_();
                    }
                    double result = base;
                    for (AttributeModifier m : m_22104_(AttributeModifier.Operation.MULTIPLY_BASE)) {
                        result += base * m.m_22218_();
                    }
                    for (AttributeModifier m : m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL)) {
                        result *= 1.0 + m.m_22218_();
                    }
                    return Double.isFinite(result) ? Math.max(0.0, result) : 0.0;
                }
            };
            // The old instance's state is carried over before the swap so existing modifiers stay
            // in effect.
            local.m_22102_(old);
            map.m_22145_().remove(old);
            access.twins$instances().put(key, local);
            // The new instance is flagged through the same callback it was built with, so the swap
            // is picked up like any other change.
            access.twins$dirty(local);
        }
    }
}
