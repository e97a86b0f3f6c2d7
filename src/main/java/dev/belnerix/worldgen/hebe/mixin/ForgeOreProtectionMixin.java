/*
 * Cancels the ore placement method of OreFeature at its start when the context's m_159774_ value
 * is a WorldGenRegion and TempleVegetation.oreIntersectsForge reports a hit for m_159777_ and the
 * configuration's f_67839_; otherwise the original method runs unchanged.
 */
package dev.belnerix.worldgen.hebe.mixin;

import dev.belnerix.worldgen.hebe.TempleVegetation;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.OreFeature;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(OreFeature.class)
public abstract class ForgeOreProtectionMixin {
    @Inject(
            method = "m_142674_",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void belnerix$protectForge(final FeaturePlaceContext<OreConfiguration> context,
            final CallbackInfoReturnable<Boolean> ci) {
        // Any other kind of level fails the instanceof pattern, so placement goes ahead with no
        // check.
        if (context.m_159774_() instanceof WorldGenRegion region
                && TempleVegetation.oreIntersectsForge(region, context.m_159777_(),
                ((OreConfiguration) (Object) context.m_159778_()).f_67839_)) {
            // Setting a return value on the cancellable callback skips the original method, and
            // false is returned.
            ci.setReturnValue(false);
        }
    }

}
