/*
 * Exposes ServerPlayer's private spawnInvulnerableTime counter as a read-only int getter.
 */
package dev.belnerix.orpheus.mixin;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerPlayer.class)
public interface ServerPlayerSpawnAccessor {
    @Accessor("spawnInvulnerableTime")
    int orpheus$spawnProtection();
}
