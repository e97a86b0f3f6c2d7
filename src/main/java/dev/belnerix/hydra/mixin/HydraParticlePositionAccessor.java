/*
 * Mixin accessor onto Particle that lets other code move an existing particle into another client
 * level and rewrite both its current and previous coordinates.
 */
package dev.belnerix.hydra.mixin;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Setters for Particle's level and its current and previous position fields. */
@Mixin(Particle.class)
public interface HydraParticlePositionAccessor {
    @Mutable @Accessor("level") void hydra$setLevel(ClientLevel level);

    @Accessor("x") void hydra$setX(double value);
    @Accessor("y") void hydra$setY(double value);
    @Accessor("z") void hydra$setZ(double value);
    @Accessor("xo") void hydra$setXo(double value);
    @Accessor("yo") void hydra$setYo(double value);
    @Accessor("zo") void hydra$setZo(double value);
}
