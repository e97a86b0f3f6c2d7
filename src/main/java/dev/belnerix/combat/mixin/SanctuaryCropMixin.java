/*
 * Gives StatueSanctuary a chance to add growth after each block random tick by calling
 * extraCropTicks when BlockStateBase.randomTick returns.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.statue.StatueSanctuary;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the statue sanctuary add extra crop ticks after each random tick. */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class SanctuaryCropMixin {
	/**
	 * Runs for every block state's random tick, not only crops; this hook passes each state on
	 * unfiltered along with the tick's level, position and random source.
	 */
	@Inject(method = "randomTick", at = @At("RETURN"))
	private void sanctuary$growth(ServerLevel level, BlockPos pos, RandomSource random, CallbackInfo ci) {
		StatueSanctuary.extraCropTicks(level, pos, random, (BlockState) (Object) this);
	}
}
