/*
 * Hooks the start of the glTF geometry pipeline's static emit method and passes every argument to
 * TwinsStream.emit. When that call returns true, the original emit is cancelled; otherwise the
 * pipeline's own emit runs as usual. The mixin keeps no state of its own, so whether
 * TwinsStream.emit takes over is decided afresh on each call.
 */
package dev.belnerix.twins.render.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.twins.render.TwinsStream;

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
public class TwinsGeometryMixin {

    @Inject(method = "emit", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void twins$bulk(VertexConsumer consumer, GltfPrimitive p, GltfMaterial m,
                                   @Coerce Object pass, Matrix4f model, Matrix3f normal,
                                   float[] skin, int joints, float[] morph, int light, int overlay,
                                   float alpha, CallbackInfo ci) {
        if (TwinsStream.emit(consumer, p, m, pass, model, normal, skin, joints, morph,
                light, overlay, alpha)) ci.cancel();
    }
}
