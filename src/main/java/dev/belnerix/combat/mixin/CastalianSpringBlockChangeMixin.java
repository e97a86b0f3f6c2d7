/*
 * Reports each block state set on a chunk that belongs to a ServerLevel to
 * CastalianSpringStructureManager.changed, after the change is applied.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.castalia.CastalianSpringStructureManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports server-side chunk block changes to the Castalian spring structure manager.
 */
@Mixin(LevelChunk.class)
public abstract class CastalianSpringBlockChangeMixin {
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void imaginationkiller$castaliaChanged(BlockPos pos, BlockState state, boolean moving,
                                                   CallbackInfoReturnable<BlockState> cir) {
        // Client chunks fail the pattern match and are skipped. The manager receives the position,
        // the setBlockState return value taken from the callback, and the requested state, in that
        // order.
        if (((LevelChunk) (Object) this).m_62953_() instanceof ServerLevel level)
            CastalianSpringStructureManager.changed(level, pos, cir.getReturnValue(), state);
    }
}
