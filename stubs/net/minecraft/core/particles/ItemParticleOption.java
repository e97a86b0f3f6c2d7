// Stand-in for Minecraft's net.minecraft.core.particles.ItemParticleOption: item-textured particle parameters.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack stack;
    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) { this.type = type; this.stack = stack; }
    @Override public ParticleType<ItemParticleOption> m_6012_() { return type; }
}
