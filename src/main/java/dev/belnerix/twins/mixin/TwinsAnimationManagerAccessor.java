/*
 * Exposes two ServerAnimationManager methods through mixin invokers: update, applying a
 * SyncedAnimationState in a ServerLevel, and nextSequence, returning a long sequence number.
 */
package dev.belnerix.twins.mixin;

import net.minecraft.server.level.ServerLevel;

import org.lytharalab.gfbs.gltf.api.sync.SyncedAnimationState;
import org.lytharalab.gfbs.gltf.network.ServerAnimationManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = ServerAnimationManager.class, remap = false)
public interface TwinsAnimationManagerAccessor {
    @Invoker("update") void twins$update(ServerLevel level, SyncedAnimationState state);
    @Invoker("nextSequence") long twins$sequence();
}
