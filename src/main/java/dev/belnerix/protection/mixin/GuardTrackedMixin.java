/*
 * Gives ChunkMap's tracked-entity entry an oe$entity accessor that returns its shadowed final
 * Entity field, so other code can compare instances directly.
 */
package dev.belnerix.protection.mixin;

import dev.belnerix.protection.GuardTrackedAccess;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Exposes the entity of a tracked entry for identity checks. */
@Mixin(targets="net.minecraft.server.level.ChunkMap$TrackedEntity")public abstract class GuardTrackedMixin implements GuardTrackedAccess{
    @Shadow @Final private Entity f_140472_;@Override public Entity oe$entity(){return f_140472_;}
}
