/*
 * Exposes PlayerRespawnLogic's getOverworldRespawnPos as a static call; Mixin replaces the body,
 * so the AssertionError is reached only if this interface was never applied.
 */
package dev.belnerix.combat.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.PlayerRespawnLogic;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerRespawnLogic.class)
public interface HebeRespawnInvoker {
    @Invoker("getOverworldRespawnPos")
    static BlockPos hebe$find(ServerLevel level, int x, int z) {
        throw new AssertionError();
    }
}
