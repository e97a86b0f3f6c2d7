/*
 * Changes the render types that several RenderType factory methods return while
 * CoeusSpatialPhase.drawing() is true. The single-texture factories then yield m_110473_ for the
 * same texture. The two-argument no-cull factories yield m_110454_ with the same texture and
 * outline flag. Outside drawing, every factory returns its normal result.
 */
package dev.belnerix.coeus.mixin;

import dev.belnerix.coeus.client.CoeusSpatialPhase;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderType.class)
public abstract class CoeusPhaseMaterialMixin {
    /**
     * Injected at RETURN, so the original type is still built and then discarded while drawing is
     * true.
     */
    @Inject(method = {"entitySolid", "entityCutout", "armorCutoutNoCull", "entityDecal"},
            at = @At("RETURN"), cancellable = true)
    private static void coeus$single(ResourceLocation texture, CallbackInfoReturnable<RenderType> ci) {
        if (CoeusSpatialPhase.drawing()) ci.setReturnValue(RenderType.m_110473_(texture));
    }

    /**
     * The full descriptors limit the injection to the overloads that take a texture and a boolean,
     * which matches this handler's parameter list.
     */
    @Inject(method = {
            "entityCutoutNoCull(Lnet/minecraft/resources/ResourceLocation;Z)Lnet/minecraft/client/renderer/RenderType;",
            "entityCutoutNoCullZOffset(Lnet/minecraft/resources/ResourceLocation;Z)Lnet/minecraft/client/renderer/RenderType;"},
            at = @At("RETURN"), cancellable = true)
    private static void coeus$double(ResourceLocation texture, boolean outline,
            CallbackInfoReturnable<RenderType> ci) {
        if (CoeusSpatialPhase.drawing()) ci.setReturnValue(RenderType.m_110454_(texture, outline));
    }
}
