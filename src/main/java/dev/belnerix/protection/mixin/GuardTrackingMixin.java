/*
 * Adds to ChunkMap an identity check on its tracked-entity map, relying on the map's entries
 * implementing GuardTrackedAccess.
 */
package dev.belnerix.protection.mixin;

import dev.belnerix.protection.GuardTrackedAccess;
import dev.belnerix.protection.GuardTrackingAccess;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Verifies tracked-entity identity rather than only map presence. */
@Mixin(ChunkMap.class)public abstract class GuardTrackingMixin implements GuardTrackingAccess{
    @Shadow @Final private Int2ObjectMap<?> f_140150_;
    /**
     * The map is keyed by m_19879_. A missing key yields null, which fails the instanceof. An
     * entry for a different entity under the same key fails the == comparison, so only the exact
     * instance counts as tracked.
     */
    @Override public boolean oe$tracks(Entity entity){Object tracked=f_140150_.get(entity.m_19879_());return tracked instanceof GuardTrackedAccess g&&g.oe$entity()==entity;}
}
