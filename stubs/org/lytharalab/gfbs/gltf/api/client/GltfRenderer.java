// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.client.GltfRenderer: draws an instance into a buffer source: every visible primitive goes through the geometry pipeline.
package org.lytharalab.gfbs.gltf.api.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lytharalab.gfbs.gltf.api.animation.ModelPose;
import org.lytharalab.gfbs.gltf.api.client.node.GltfNodeState;
import org.lytharalab.gfbs.gltf.api.client.node.GltfPrimitiveState;
import org.lytharalab.gfbs.gltf.api.model.AlphaMode;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.lytharalab.gfbs.gltf.api.model.GltfMaterial;
import org.lytharalab.gfbs.gltf.api.model.GltfNode;
import org.lytharalab.gfbs.gltf.api.model.GltfTextureInfo;
import org.lytharalab.gfbs.gltf.client.render.GltfGeometryPipeline;

public final class GltfRenderer {
    private static final Map<ResourceLocation, RenderType> DEFAULT_TYPES = new HashMap<>();
    private static final GltfMaterial DEFAULT = new GltfMaterial("default", 1, 1, 1, 1, null, 0, 0, 0, 1, null, 1, 1, AlphaMode.OPAQUE, .5F, false);
    private GltfRenderer() {}

    /** Texture id under which an asset's embedded image is known. */
    static ResourceLocation textureId(GltfAsset asset, int texture) {
        return new ResourceLocation("gfbs", "dynamic/" + asset.id().m_135827_() + "/" + asset.id().m_135815_() + "/" + texture);
    }

    public static void render(GltfInstance instance, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        if (instance.closed()) return;
        GltfAsset asset = instance.asset();
        ModelPose pose = instance.animations().pose();
        long revision = instance.animations().poseRevision();
        float[] world = instance.nodes().computeWorldMatricesView(pose, revision);
        PoseStack.Pose last = poseStack.m_85850_();
        Matrix4f model = new Matrix4f(), node = new Matrix4f();
        Matrix3f normal = new Matrix3f();
        for (int n = 0; n < asset.nodes().size(); n++) {
            GltfNode def = asset.nodes().get(n);
            GltfNodeState state = instance.nodes().node(n);
            if (def.meshes().length == 0 || !visible(instance, n)) continue;
            node.set(world, n * 16);
            last.m_252922_().mul(node, model);
            last.m_252943_().mul(new Matrix3f(node).invert().transpose(), normal);
            float[] palette = null; int joints = 0;
            if (def.skin() >= 0) {
                palette = instance.nodes().computeSkinPaletteView(asset.skins().get(def.skin()), n, pose, revision);
                joints = palette.length / 16;
            }
            for (GltfPrimitiveState primitive : state.primitives()) {
                GltfMaterial material = primitive.resolve(asset.materials());
                if (material == null) material = DEFAULT;
                RenderType type = primitive.renderType() != null ? primitive.renderType() : defaultType(asset, material.baseColorTextureInfo());
                VertexConsumer consumer = buffers.m_6299_(type);
                GltfGeometryPipeline.emit(consumer, primitive.definition(), material,
                        new GltfGeometryPipeline.Pass(GltfGeometryPipeline.Kind.BASE, material.baseColorTextureInfo(), 1F, 1F, 1F, 1F),
                        model, normal, palette, joints, null, light, overlay, 1F);
                boolean glow = material.emissiveStrength() > 0 && (material.emissiveRed() > 0 || material.emissiveGreen() > 0 || material.emissiveBlue() > 0);
                if (glow) {
                    GltfTextureInfo tex = material.emissiveTexture() != null ? material.emissiveTexture() : material.baseColorTextureInfo();
                    GltfGeometryPipeline.emit(buffers.m_6299_(defaultType(asset, tex)), primitive.definition(), material,
                            new GltfGeometryPipeline.Pass(GltfGeometryPipeline.Kind.EMISSIVE, tex, material.emissiveStrength(), 1F, 1F, 1F),
                            model, normal, palette, joints, null, 0xF000F0, overlay, 1F);
                }
            }
        }
    }

    private static boolean visible(GltfInstance instance, int n) {
        for (int i = n; i >= 0; i = instance.asset().nodes().get(i).parent()) if (!instance.nodes().node(i).visible()) return false;
        return true;
    }

    private static RenderType defaultType(GltfAsset asset, GltfTextureInfo texture) {
        ResourceLocation id = texture == null ? new ResourceLocation("gfbs", "white") : textureId(asset, texture.texture());
        return DEFAULT_TYPES.computeIfAbsent(id, k -> GltfRenderTypes.builder(k.m_135815_().replace('/', '_')).texture(k, false, false).build());
    }
}
