/*
 * Exposes the particle engine's textureAtlas field through a generated getter; callers cast a
 * ParticleEngine to this interface.
 */
package dev.belnerix.combat.mixin;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.texture.TextureAtlas;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ParticleEngine.class)
public interface RitualParticleAtlasAccessor {
	@Accessor("textureAtlas")
	TextureAtlas imaginationkiller$getParticleAtlas();
}
