// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.client.render.GltfGeometryPipeline: writes a primitive's (skinned, morphed) triangles into a vertex consumer.
package org.lytharalab.gfbs.gltf.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Map;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lytharalab.gfbs.gltf.api.model.AlphaMode;
import org.lytharalab.gfbs.gltf.api.model.GltfMaterial;
import org.lytharalab.gfbs.gltf.api.model.GltfPrimitive;
import org.lytharalab.gfbs.gltf.api.model.GltfPrimitiveAccess;
import org.lytharalab.gfbs.gltf.api.model.GltfTextureInfo;
import org.lytharalab.gfbs.gltf.api.model.PrimitiveMode;

public final class GltfGeometryPipeline {
    public enum Kind { BASE, EMISSIVE }
    /** One draw pass of a primitive: base colour or emissive glow, with its texture and colour scales. */
    public record Pass(Kind kind, GltfTextureInfo textureInfo, float colorScale, float redMultiplier, float greenMultiplier, float blueMultiplier) {}

    private GltfGeometryPipeline() {}

    /** Emits every triangle vertex of the primitive (indexed or not); non-triangle primitives are skipped. */
    public static void emit(VertexConsumer consumer, GltfPrimitive primitive, GltfMaterial material, Pass pass, Matrix4f model,
            Matrix3f normal, float[] skin, int joints, float[] morph, int light, int overlay, float alpha) {
        if (primitive.mode() != PrimitiveMode.TRIANGLES) return;
        float[] pos = GltfPrimitiveAccess.positions(primitive), nor = GltfPrimitiveAccess.normals(primitive);
        if (pos == null) return;
        int count = primitive.vertexCount();
        if (morph != null && !primitive.morphTargets().isEmpty()) {
            pos = pos.clone(); nor = nor == null ? null : nor.clone();
            for (int t = 0; t < Math.min(morph.length, primitive.morphTargets().size()); t++) {
                Map<String, float[]> target = primitive.morphTargets().get(t);
                add(pos, target.get("POSITION"), morph[t]);
                if (nor != null) add(nor, target.get("NORMAL"), morph[t]);
            }
        }
        GltfTextureInfo tex = pass.textureInfo();
        float[] uv = tex != null && tex.texCoord() == 1 ? GltfPrimitiveAccess.texCoords1(primitive) : GltfPrimitiveAccess.texCoords0(primitive);
        float[] colors = GltfPrimitiveAccess.colors(primitive);
        int cc = colors == null ? 0 : colors.length / Math.max(1, count);
        int[] jointIds = GltfPrimitiveAccess.joints(primitive); float[] weights = GltfPrimitiveAccess.weights(primitive);
        boolean skinned = skin != null && jointIds != null && weights != null;
        float cos = tex == null || tex.rotation() == 0 ? 1 : (float) Math.cos(tex.rotation()), sin = tex == null || tex.rotation() == 0 ? 0 : (float) Math.sin(tex.rotation());
        boolean base = pass.kind() == Kind.BASE;
        float factorAlpha = material.alphaMode() == AlphaMode.MASK ? 1F : material.baseColorAlpha();
        float[] out = new float[6];
        Vector3f p = new Vector3f();
        int[] indices = GltfPrimitiveAccess.indices(primitive);
        int n = indices == null ? count - count % 3 : indices.length - indices.length % 3;
        for (int i = 0; i < n; i++) {
            int v = indices == null ? i : indices[i];
            int j = v * 3;
            float nx = nor == null ? 0 : nor[j], ny = nor == null ? 1 : nor[j + 1], nz = nor == null ? 0 : nor[j + 2];
            if (skinned) GltfVertexTransforms.skinVertex(v, pos[j], pos[j + 1], pos[j + 2], nx, ny, nz, jointIds, weights, skin, joints, out);
            else { out[0] = pos[j]; out[1] = pos[j + 1]; out[2] = pos[j + 2]; out[3] = nx; out[4] = ny; out[5] = nz; }
            float r, g, b, a;
            if (base) {
                r = (cc == 0 ? 1F : colors[v * cc]) * material.baseColorRed() * pass.redMultiplier();
                g = (cc == 0 ? 1F : colors[v * cc + 1]) * material.baseColorGreen() * pass.greenMultiplier();
                b = (cc == 0 ? 1F : colors[v * cc + 2]) * material.baseColorBlue() * pass.blueMultiplier();
                a = (cc == 4 ? colors[v * cc + 3] : 1F) * factorAlpha * alpha;
            } else {
                float s = pass.colorScale() * alpha;
                r = material.emissiveRed() * s * pass.redMultiplier(); g = material.emissiveGreen() * s * pass.greenMultiplier();
                b = material.emissiveBlue() * s * pass.blueMultiplier(); a = 1F;
            }
            float u = 0, w = 0;
            if (uv != null) {
                float su = uv[v * 2], sv = uv[v * 2 + 1];
                if (tex != null) {
                    su *= tex.scaleU(); sv *= tex.scaleV();
                    float ru = cos * su + sin * sv, rv = -sin * su + cos * sv;
                    su = ru + tex.offsetU(); sv = rv + tex.offsetV();
                }
                u = su; w = sv;
            }
            p.set(out[0], out[1], out[2]);
            consumer.m_252986_(model, p.x, p.y, p.z).m_85950_(clamp(r), clamp(g), clamp(b), clamp(a)).m_7421_(u, w)
                    .m_86008_(overlay).m_85969_(light).m_252939_(normal, out[3], out[4], out[5]).m_5752_();
        }
    }

    private static float clamp(float v) { return Math.max(0F, Math.min(1F, v)); }
    private static void add(float[] into, float[] delta, float weight) {
        if (delta == null || weight == 0) return;
        for (int i = 0; i < Math.min(into.length, delta.length); i++) into[i] += delta[i] * weight;
    }
}
