// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions: a particle type plus its parameters.
package net.minecraft.core.particles;

public interface ParticleOptions {
    /** getType */ ParticleType<?> m_6012_();
}
