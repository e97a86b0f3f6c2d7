/*
 * Loads the cage glTF model once, in the background, and renders it with four named orbit nodes
 * spinning at fixed speeds. A generation counter ties each load to the state it was started in, so
 * a load that finishes after clear() is dropped instead of installed. Load errors are logged and
 * kept as text in failure.
 */
package dev.belnerix.coeus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.lytharalab.gfbs.gltf.api.client.ClientGltfApi;
import org.lytharalab.gfbs.gltf.api.client.GltfInstance;
import org.lytharalab.gfbs.gltf.api.client.GltfRenderer;

public final class CoeusCageModel {
    private static final ResourceLocation MODEL = new ResourceLocation("belnerix", "models/entity/coeus/cage.glb");
    private static GltfInstance instance; private static boolean requested; private static int generation; public static String failure = "";
    /**
     * Bumping generation makes any in-flight load callback ignore its result, and resetting
     * requested lets the next render start a fresh load.
     */
    public static void clear() { generation++; requested = false; if (instance != null) instance.close(); instance = null; failure = ""; }
    public static void render(PoseStack pose, MultiBufferSource buffers, int light, double time) {
        // The completion callback runs on the client thread through execute, so instance and
        // failure are only written there.
        if (!requested) { requested = true; int expected = generation; ClientGltfApi.models().load(MODEL).whenComplete((asset, error) -> Minecraft.m_91087_().execute(() -> { if (expected != generation) return; if (error != null) { failure = error.toString(); LogUtils.getLogger().error("COEUS_CAGE_MODEL_FAILED", error); } else instance = new GltfInstance(asset); })); }
        if (instance == null) return;
        String[] names = {"orbit_low", "orbit_high", "orbit_polar", "orbit_inner"}; float[] ys = {3.60F, 4.19F, 4.17F, 4.25F}; float[] speed = {0.002F, -0.003F, 0.0025F, -0.004F};
        // Each orbit turns about the vertical axis by time·speed; negative speeds spin the other
        // way. At time 1000, orbit_inner turns −4 radians.
        for (int i = 0; i < names.length; i++) { final float y = ys[i], angle = (float) time * speed[i]; instance.nodes().first(names[i]).ifPresent(node -> node.postTransform(new Matrix4f().translate(0, y, 0).rotateY(angle).translate(0, -y, 0).get(new float[16]))); }
        GltfRenderer.render(instance, pose, buffers, light, OverlayTexture.f_118083_);
    }
    private CoeusCageModel() {}
}
