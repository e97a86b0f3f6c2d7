// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer: sink of vertex attributes, with the game's default helpers.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Declares the attribute setters that implementers fill in and builds the game's helpers on them;
 * putBulkData emits four vertices of a baked quad, scaling colour by per-vertex brightness and,
 * when asked, by the quad's stored colour, and gives every vertex the pose-transformed face
 * normal.
 */
public interface VertexConsumer {
    /** vertex */
    VertexConsumer m_5483_(double x, double y, double z);
    /** color */
    VertexConsumer m_6122_(int r, int g, int b, int a);
    /** uv */
    VertexConsumer m_7421_(float u, float v);
    /** overlayCoords */
    VertexConsumer m_7122_(int u, int v);
    /** uv2 (light) */
    VertexConsumer m_7120_(int u, int v);
    /** normal */
    VertexConsumer m_5601_(float x, float y, float z);
    /** endVertex */
    void m_5752_();
    /** defaultColor */
    void m_7404_(int r, int g, int b, int a);
    /** unsetDefaultColor */
    void m_141991_();

    /** color (floats 0..1) */
    default VertexConsumer m_85950_(float r, float g, float b, float a) {
        return m_6122_((int) (r * 255f), (int) (g * 255f), (int) (b * 255f), (int) (a * 255f));
    }
    /** overlayCoords (packed) */
    default VertexConsumer m_86008_(int overlay) { return m_7122_(overlay & 0xFFFF, overlay >> 16 & 0xFFFF); }
    /** uv2 (packed light) */
    default VertexConsumer m_85969_(int light) { return m_7120_(light & 0xFFFF, light >> 16 & 0xFFFF); }
    /** vertex transformed by a pose matrix */
    default VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
        Vector4f v = pose.transform(new Vector4f(x, y, z, 1f));
        return m_5483_(v.x(), v.y(), v.z());
    }
    /** normal transformed by a normal matrix */
    default VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
        Vector3f n = normal.transform(new Vector3f(x, y, z));
        return m_5601_(n.x(), n.y(), n.z());
    }

    /** Forge's putBulkData with alpha: emits the quad's four vertices through the pose. */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float r, float g, float b, float a, int[] lights, int overlay, boolean readExistingColor) {
        int[] data = quad.m_111303_();
        int stride = data.length / 4;
        Vector3f faceNormal = pose.m_252943_().transform(new Vector3f(quad.m_111306_().m_122429_(), quad.m_111306_().m_122430_(), quad.m_111306_().m_122431_()));
        for (int i = 0; i < 4; i++) {
            int o = i * stride;
            float x = Float.intBitsToFloat(data[o]), y = Float.intBitsToFloat(data[o + 1]), z = Float.intBitsToFloat(data[o + 2]);
            float cr = r, cg = g, cb = b;
            if (readExistingColor) {
                int c = data[o + 3];
                cr *= (c & 255) / 255f; cg *= (c >> 8 & 255) / 255f; cb *= (c >> 16 & 255) / 255f;
            }
            float shade = brightness[i];
            m_252986_(pose.m_252922_(), x, y, z);
            m_85950_(cr * shade, cg * shade, cb * shade, a);
            m_7421_(Float.intBitsToFloat(data[o + 4]), Float.intBitsToFloat(data[o + 5]));
            m_86008_(overlay);
            m_85969_(lights[i]);
            m_5601_(faceNormal.x(), faceNormal.y(), faceNormal.z());
            m_5752_();
        }
    }
}
