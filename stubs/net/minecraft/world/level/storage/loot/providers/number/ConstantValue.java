// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.providers.number.ConstantValue: a constant loot number.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.util.RandomSource;

public class ConstantValue implements NumberProvider {
    private final float value;
    public ConstantValue(float value) { this.value = value; }
    public static ConstantValue m_165692_(float value) { return new ConstantValue(value); }
    @Override public float m_142688_(RandomSource random) { return value; }
}
