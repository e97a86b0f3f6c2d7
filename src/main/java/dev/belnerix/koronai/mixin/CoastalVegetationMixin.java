/*
 * Cancels a plant placement inside a Koronai structure by returning false from m_6933_ before that
 * method's body runs. The checks run from cheapest to costliest: first the
 * TempleVegetation.PLACING flag, then the block state, then m_180807_ on the position, and only
 * then the structure lookup.
 */
package dev.belnerix.koronai.mixin;

import dev.belnerix.koronai.KoronaiStructure;
import dev.belnerix.worldgen.hebe.TempleVegetation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Vetoes placement of plants (tagged vegetation, bushes and lily pads) inside the
 * bounding box of a Koronai structure start, unless the temple's own vegetation
 * pass is placing them.
 */
@Mixin(WorldGenRegion.class)
public abstract class CoastalVegetationMixin {

    @Inject(method = "m_6933_", at = @At("HEAD"), cancellable = true, remap = false)
    private void imaginationkiller$koronaiVegetation(BlockPos pos, BlockState state, int flags,
                                                     int recursionLeftCount,
                                                     CallbackInfoReturnable<Boolean> cir) {
        // Checking the flag first lets the temple's own planting through without any tag or
        // structure lookup.
        if (TempleVegetation.PLACING.get()) return;
        // Any state that matches none of these four checks returns at once and is placed normally.
        if (!state.m_204336_(BlockTags.f_13106_)
                && !state.m_204336_(BlockTags.f_13035_)
                && !(state.m_60734_() instanceof BushBlock)
                && !state.m_60713_(Blocks.f_50191_)) return;

        WorldGenRegion r = (WorldGenRegion) (Object) this;
        // A position for which m_180807_ is false is left alone and never reaches the structure
        // lookup.
        if (!r.m_180807_(pos)) return;

        StructureManager sm = r.m_6018_().m_215010_().m_220468_(r);
        // Only keys that are KoronaiStructure can cancel; a start that fails either check lets the
        // loop try the next structure.
        for (Structure s : sm.m_220522_(pos).keySet()) {
            if (!(s instanceof KoronaiStructure)) continue;
            StructureStart start = sm.m_220494_(pos, s);
            if (start.m_73603_() && start.m_73601_().m_71051_(pos)) {
                cir.setReturnValue(false); // cancel the plant placement
                return;
            }
        }
    }
}
