// Stand-in for Photon's com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction: a number that may vary with randomness (Constant, RandomConstant).
package com.lowdragmc.photon.client.gameobject.emitter.data.number;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

public interface NumberFunction {
    float get(RandomSource random, float t);

    record Constant(float number) implements NumberFunction {
        public float get(RandomSource random, float t) { return number; }
    }
    record RandomConstant(float a, float b, boolean isDecimals) implements NumberFunction {
        public float get(RandomSource random, float t) {
            float v = a + (b - a) * random.m_188501_();
            return isDecimals ? v : Math.round(v);
        }
    }

    static NumberFunction constant(Number number) { return new Constant(number.floatValue()); }

    /** Reads a serialized function ({_type: Constant|RandomConstant, ...}); other types read their "number" or 0. */
    static NumberFunction fromNBT(CompoundTag tag, float fallback) {
        if (tag == null || tag.m_128456_()) return new Constant(fallback);
        return switch (tag.m_128461_("_type")) {
            case "RandomConstant" -> new RandomConstant(tag.m_128457_("a"), tag.m_128457_("b"), tag.m_128471_("isDecimals"));
            // Curve and RandomCurve data end up as a constant here, while Photon reads them as
            // functions whose value changes with t.
            default -> new Constant(tag.m_128441_("number") ? tag.m_128457_("number") : fallback);
        };
    }
}
