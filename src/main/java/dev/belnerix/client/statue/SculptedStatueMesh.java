/*
 * Builds a statue mesh from a model's JSON parts and the material file of its StatueKind, then
 * draws it in two passes. Loading turns each four-vertex quad into a Face holding precomputed
 * positions, texture corners, shade and normal. Faces of parts with a positive glow are also kept
 * in a second list. Rendering draws every face with stone shading, then redraws the glowing faces
 * with an emissive type at full light, their alpha scaled by nightLevel.
 */
package dev.belnerix.client.statue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.statue.StatueKind;
import dev.belnerix.statue.StatueRegistry;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

final class SculptedStatueMesh {
    /**
     * vertices holds four records of six floats each: x, y, z, u, v and a shade factor.
     */
    private record Face(float[] vertices, float nx, float ny, float nz, float glow) {}

    private final List<Face> faces = new ArrayList<>();
    /**
     * Holds the same Face objects as faces, not copies, and only those whose glow is above 0.
     */
    private final List<Face> glowing = new ArrayList<>();
    private ResourceLocation texture;

    static SculptedStatueMesh load(StatueKind kind, JsonObject model) throws Exception {
        SculptedStatueMesh mesh = new SculptedStatueMesh();
        try (InputStreamReader input = new InputStreamReader(Minecraft.m_91087_().m_91098_()
                .m_215593_(StatueRegistry.id("materials/statue/" + kind.id() + ".json")).m_215507_(),
                StandardCharsets.UTF_8)) {
            JsonObject material = JsonParser.parseReader(input).getAsJsonObject();
            mesh.texture = StatueTextures.resolve(Minecraft.m_91087_().m_91098_(), material);
            JsonObject materials = material.getAsJsonObject("materials");
            for (JsonElement element : model.getAsJsonArray("parts")) {
                JsonObject part = element.getAsJsonObject();
                // The part's material name selects a uv rectangle [u0, v0, u1, v1], and every quad
                // of the part spans that whole rectangle.
                JsonArray uv = materials.getAsJsonObject(part.get("material").getAsString()).getAsJsonArray("uv");
                float u0 = uv.get(0).getAsFloat(), v0 = uv.get(1).getAsFloat();
                float u1 = uv.get(2).getAsFloat(), v1 = uv.get(3).getAsFloat();
                float partGlow = part.has("glow") ? part.get("glow").getAsFloat() : 0.0F;
                JsonArray quads = part.getAsJsonArray("quads");
                // The optional ao array holds one value per vertex for each quad, in the same
                // order as quads. Without it every vertex gets 1.
                JsonArray ambient = part.has("ao") ? part.getAsJsonArray("ao") : null;
                for (int q = 0; q < quads.size(); q++) {
                    JsonArray quad = quads.get(q).getAsJsonArray();
                    if (quad.size() != 4) throw new IllegalArgumentException("Sculpture surfaces must contain four vertices");
                    Vector3f[] position = new Vector3f[4];
                    for (int i = 0; i < 4; i++) {
                        JsonArray value = quad.get(i).getAsJsonArray();
                        position[i] = new Vector3f(value.get(0).getAsFloat(), value.get(1).getAsFloat(), value.get(2).getAsFloat());
                    }
                    Vector3f normal = new Vector3f(position[1]).sub(position[0]).cross(new Vector3f(position[2]).sub(position[0])).normalize();
                    // Collinear first three vertices give a zero cross product, which normalizes
                    // to non-finite components, so checking x is enough to reject the face.
                    if (!Float.isFinite(normal.x)) throw new IllegalArgumentException("Degenerate sculpture face");
                    // Faces turned upward are brighter and faces turned downward darker: normal
                    // (0, 1, 0) gives 0.84 + 0.17 = 1.01, capped to 1; (0, -1, 0) gives 0.69; (0,
                    // 0, -1) gives 0.96.
                    float terrain = 0.84F + 0.17F * Math.max(0.0F, normal.y)
                            + 0.12F * Math.max(0.0F, -normal.z) - 0.15F * Math.max(0.0F, -normal.y);
                    terrain = Math.min(1.0F, terrain);
                    float[] v = new float[24];
                    for (int i = 0; i < 4; i++) {
                        int off = i * 6;
                        v[off] = position[i].x; v[off + 1] = position[i].y; v[off + 2] = position[i].z;
                        // Vertex 0 maps to (u0, v0), 1 to (u1, v0), 2 to (u1, v1) and 3 to (u0,
                        // v1).
                        v[off + 3] = i == 0 || i == 3 ? u0 : u1;
                        v[off + 4] = i < 2 ? v0 : v1;
                        float ao = ambient == null ? 1.0F : ambient.get(q).getAsJsonArray().get(i).getAsFloat();
                        v[off + 5] = terrain * ao;
                    }
                    Face face = new Face(v, normal.x, normal.y, normal.z, partGlow);
                    mesh.faces.add(face);
                    if (partGlow > 0.0F) mesh.glowing.add(face);
                }
            }
        }
        return mesh;
    }

    void render(PoseStack pose, MultiBufferSource buffers, int light, float nightLevel) {
        RenderType stone = StatueMaterialRenderTypes.stone(texture);
        VertexConsumer lit = buffers.m_6299_(stone);
        for (Face face : faces) draw(face, pose, lit, light, false, 1.0F);
        // Below a night level of 0.001, or with no glowing faces, only the stone pass is drawn.
        if (nightLevel <= 0.001F || glowing.isEmpty()) return;
        if (buffers instanceof MultiBufferSource.BufferSource source) source.m_109912_(stone);
        RenderType emissive = StatueMaterialRenderTypes.emissive(texture);
        VertexConsumer runes = buffers.m_6299_(emissive);
        // Glowing faces get fixed full light and an alpha of nightLevel times the part's glow: 0.5
        // at glow 0.8 gives 0.4.
        for (Face face : glowing) draw(face, pose, runes, 15728880, true, nightLevel * face.glow);
        if (buffers instanceof MultiBufferSource.BufferSource source) source.m_109912_(emissive);
    }

    private static void draw(Face face, PoseStack pose, VertexConsumer output, int light, boolean rune, float alpha) {
        float[] data = face.vertices;
        for (int i = 0; i < 24; i += 6) {
            // Rune vertices ignore the baked terrain and ao shade and draw at full colour. Only
            // rune vertices write an overlay value.
            float shade = rune ? 1.0F : data[i + 5];
            output.m_252986_(pose.m_85850_().m_252922_(), data[i], data[i + 1], data[i + 2])
                    .m_85950_(shade, shade, shade, alpha).m_7421_(data[i + 3], data[i + 4]);
            if (rune) output.m_86008_(OverlayTexture.f_118083_);
            output.m_85969_(light).m_252939_(pose.m_85850_().m_252943_(), face.nx, face.ny, face.nz).m_5752_();
        }
    }
}
