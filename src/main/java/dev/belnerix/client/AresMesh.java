/*
 * Loads a Wavefront OBJ model and its MTL material library from the client's resources, then draws
 * it through a vertex consumer. load reads the model line by line, resolves each face's position,
 * UV and normal indices, and splits every polygon into triangles stored as four-vertex faces,
 * grouped by the active material name. An mtllib line makes materials parse the library into the
 * materials map. render walks the groups in file order, picks each group's material or a white
 * fallback, and emits every face, optionally as a pulsing emissive layer.
 */
package dev.belnerix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

final class AresMesh {
    /**
     * UV is already V-flipped by load, and the normal is stored exactly as read, without
     * renormalising.
     */
    record Vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz) {}
    record Face(Vertex[] vertices) {}
    record Material(ResourceLocation texture, float r, float g, float b) {}

    /**
     * Insertion order keeps groups in the order each material was first used, which is the order
     * render draws them; each list entry is one triangle.
     */
    private final Map<String, List<Face>> groups = new LinkedHashMap<>();
    private final Map<String, Material> materials = new HashMap<>();

    static ResourceLocation id(String path) { return new ResourceLocation("belnerix", path); }

    static AresMesh load(String path) throws Exception {
        AresMesh mesh = new AresMesh();
        ArrayList<float[]> positions = new ArrayList<>(), uvs = new ArrayList<>(), normals = new ArrayList<>();
        String material = "default";
        // Directory prefix with its trailing slash, so mtllib names resolve beside the model:
        // models/ares.obj gives models/, and a path without a slash gives nothing.
        String parent = path.substring(0, path.lastIndexOf('/') + 1);
        try (BufferedReader reader = reader(id(path))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 0) continue;
                switch (parts[0]) {
                    case "mtllib" -> { if (parts.length > 1) mesh.materials(parent + parts[1]); }
                    case "usemtl" -> material = parts[1];
                    case "v" -> positions.add(new float[]{Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])});
                    case "vt" -> uvs.add(new float[]{Float.parseFloat(parts[1]), Float.parseFloat(parts[2])});
                    case "vn" -> normals.add(new float[]{Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])});
                    case "f" -> {
                        List<Vertex> face = new ArrayList<>();
                        for (int i = 1; i < parts.length; i++) {
                            // The -1 limit keeps empty fields, so 3//5 splits into 3, an empty UV
                            // field and 5, and the normal stays in the third slot.
                            String[] indices = parts[i].split("/", -1);
                            float[] position = positions.get(index(indices[0], positions.size()));
                            // Vertices without a UV get the texture centre, and those without a
                            // normal get one pointing along -Z.
                            float[] uv = indices.length > 1 && !indices[1].isEmpty()
                                    ? uvs.get(index(indices[1], uvs.size())) : new float[]{0.5f, 0.5f};
                            float[] normal = indices.length > 2 && !indices[2].isEmpty()
                                    ? normals.get(index(indices[2], normals.size())) : new float[]{0f, 0f, -1f};
                            // V is flipped here, so a file value of 0.25 becomes 0.75.
                            face.add(new Vertex(position[0], position[1], position[2],
                                    uv[0], 1f - uv[1], normal[0], normal[1], normal[2]));
                        }
                        List<Face> group = mesh.groups.computeIfAbsent(material, k -> new ArrayList<>());
                        // Fan triangulation around the first vertex: a face a b c d becomes
                        // (a,b,c,c) and (a,c,d,d), with the last vertex repeated so each triangle
                        // fills the four-vertex quad layout.
                        for (int i = 1; i < face.size() - 1; i++)
                            group.add(new Face(new Vertex[]{face.get(0), face.get(i), face.get(i + 1), face.get(i + 1)}));
                    }
                    default -> {}
                }
            }
        }
        // A file with no f lines yields no groups and is rejected here rather than producing a
        // mesh that draws nothing.
        if (mesh.groups.isEmpty()) throw new IllegalStateException("Empty Ares mesh " + path);
        return mesh;
    }

    /**
     * OBJ indices are 1-based, and negative ones count back from the end: 3 maps to 2, and -1 with
     * 10 entries maps to 9.
     */
    private static int index(String value, int size) {
        int n = Integer.parseInt(value);
        return n < 0 ? size + n : n - 1;
    }

    private static BufferedReader reader(ResourceLocation location) throws Exception {
        return new BufferedReader(new InputStreamReader(
                Minecraft.m_91087_().m_91098_().m_215593_(location).m_215507_(), StandardCharsets.UTF_8));
    }

    private void materials(String path) throws Exception {
        String name = "default";
        float r = 1f, g = 1f, b = 1f;
        // The texture is not reset on newmtl, so a map_Kd carries over to every later material
        // that lacks its own.
        ResourceLocation texture = id("textures/item/ares_steel.png");
        try (BufferedReader reader = reader(id(path))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] parts = line.trim().split("\\s+");
                if (parts[0].equals("newmtl")) {
                    // The first newmtl also stores the defaults under "default", and each later
                    // one stores the material just finished; the last material is stored after the
                    // loop.
                    materials.put(name, new Material(texture, r, g, b));
                    name = parts[1]; r = g = b = 1f;
                } else if (parts[0].equals("Kd")) {
                    r = Float.parseFloat(parts[1]); g = Float.parseFloat(parts[2]); b = Float.parseFloat(parts[3]);
                } else if (parts[0].equals("map_Kd")) {
                    // Only the last token counts, and it gains a textures/ prefix and a .png
                    // suffix when missing, so item/seam becomes textures/item/seam.png.
                    ResourceLocation resource = new ResourceLocation(parts[parts.length - 1]);
                    String texturePath = resource.m_135815_();
                    if (!texturePath.startsWith("textures/")) texturePath = "textures/" + texturePath;
                    if (!texturePath.endsWith(".png")) texturePath += ".png";
                    texture = new ResourceLocation(resource.m_135827_(), texturePath);
                }
            }
        }
        materials.put(name, new Material(texture, r, g, b));
    }

    void render(PoseStack pose, MultiBufferSource buffers, int light, int overlay, boolean emissive, double age, float deathGlow) {
        for (var group : groups.entrySet()) {
            // Groups whose usemtl name is absent from the library draw white with the steel
            // texture.
            Material material = materials.getOrDefault(group.getKey(),
                    new Material(id("textures/item/ares_steel.png"), 1f, 1f, 1f));
            RenderType type = emissive ? AresRenderType.emissive(material.texture) : RenderType.m_110458_(material.texture);
            VertexConsumer out = buffers.m_6299_(type);
            for (Face face : group.getValue()) {
                float alpha = 1f;
                if (emissive) {
                    float y = 0f;
                    // Each face has exactly four vertices, so weighting each by 0.25 gives the
                    // mean height.
                    for (Vertex v : face.vertices) y += v.y * 0.25f;
                    // One slow pulse per cycle, offset by the face's height: each face brightens
                    // and returns to its base before the cycle repeats.
                    double phase = age / 72.0 - y * 1.25;
                    // Keeping only the fractional part makes the pulse repeat every 72 units of
                    // age.
                    phase -= Math.floor(phase);
                    float flow = (float) Math.exp(-Math.pow(phase - 0.5, 2) / 0.02);
                    // flow peaks at 1 at phase 0.5 and falls to about 0.135 at 0.3 or 0.7, so
                    // alpha runs from 0.30 up to 0.93, unless deathGlow is higher.
                    alpha = Math.max(deathGlow, 0.30f + 0.63f * flow);
                }
                for (Vertex v : face.vertices) {
                    out.m_252986_(pose.m_85850_().m_252922_(), v.x, v.y, v.z)
                            .m_85950_(material.r, material.g, material.b, alpha)
                            .m_7421_(v.u, v.v)
                            .m_86008_(emissive ? OverlayTexture.f_118083_ : overlay)
                            .m_85969_(emissive ? 15728880 : light)
                            .m_252939_(pose.m_85850_().m_252943_(), v.nx, v.ny, v.nz)
                            .m_5752_();
                }
            }
        }
    }

    /**
     * Counts triangles, since load stores one four-vertex entry per triangle.
     */
    int triangles() { return groups.values().stream().mapToInt(List::size).sum(); }
}
