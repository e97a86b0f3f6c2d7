/*
 * Hooks the start of the glTF geometry pipeline's static emit method and passes every argument on
 * to HydraStream.emit. When that call returns true, the original emit is cancelled and
 * HydraStream's output stands in for the pipeline's. When it returns false, the original method
 * runs unchanged.
 */
package dev.belnerix.hydra.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.hydra.HydraStream;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lytharalab.gfbs.gltf.api.model.GltfMaterial;
import org.lytharalab.gfbs.gltf.api.model.GltfPrimitive;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "org.lytharalab.gfbs.gltf.client.render.GltfGeometryPipeline", remap = false)
public class HydraGeometryMixin {
    /**
     * With require = 0, the game still starts if no emit method matches this signature; the hook
     * then simply never fires.
     */
    @Inject(method = "emit", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void hydra$bulk(VertexConsumer consumer, GltfPrimitive p, GltfMaterial m,
            @Coerce Object pass, Matrix4f model, Matrix3f normal, float[] skin, int joints, float[] morph,
            int light, int overlay, float alpha, CallbackInfo ci) {
        if (HydraStream.emit(consumer, p, m, pass, model, normal, skin, joints, morph, light, overlay, alpha)) ci.cancel();
    }
}
