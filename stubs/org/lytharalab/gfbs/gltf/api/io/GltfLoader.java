// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.io.GltfLoader: parses glTF 2.0 JSON (.gltf) and GLB binary (.glb) into a GltfAsset.
package org.lytharalab.gfbs.gltf.api.io;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lytharalab.gfbs.gltf.api.animation.AnimationChannel;
import org.lytharalab.gfbs.gltf.api.animation.AnimationClip;
import org.lytharalab.gfbs.gltf.api.animation.AnimationSampler;
import org.lytharalab.gfbs.gltf.api.animation.Interpolation;
import org.lytharalab.gfbs.gltf.api.model.*;

public final class GltfLoader {
    /** Opens a resource of the asset (the model itself, or a file it refers to by relative uri). */
    @FunctionalInterface
    public interface ResourceOpener { InputStream open(ResourceLocation location) throws IOException; }

    private static final int GLB_MAGIC = 0x46546C67, CHUNK_JSON = 0x4E4F534A, CHUNK_BIN = 0x004E4942;
    private GltfLoader() {}

    public static GltfAsset load(ResourceLocation id, ResourceOpener opener) throws IOException {
        byte[] bytes;
        try (InputStream in = opener.open(id)) { bytes = in.readAllBytes(); }
        return parse(id, bytes, opener);
    }

    /** Parses GLB (12-byte header, JSON chunk, optional BIN chunk) or plain glTF JSON. */
    public static GltfAsset parse(ResourceLocation id, byte[] bytes, ResourceOpener opener) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        String json; ByteBuffer bin = null;
        if (bytes.length >= 12 && buf.getInt(0) == GLB_MAGIC) {
            int version = buf.getInt(4), length = buf.getInt(8);
            if (version != 2) throw new IOException("Unsupported GLB version " + version);
            if (length > bytes.length) throw new IOException("Truncated GLB: " + length + " > " + bytes.length);
            int at = 12; json = null;
            while (at + 8 <= length) {
                int chunkLength = buf.getInt(at), type = buf.getInt(at + 4);
                if (at + 8 + chunkLength > length) throw new IOException("GLB chunk exceeds file");
                if (type == CHUNK_JSON && json == null) json = new String(bytes, at + 8, chunkLength, StandardCharsets.UTF_8);
                else if (type == CHUNK_BIN && bin == null) bin = ByteBuffer.wrap(bytes, at + 8, chunkLength).slice().order(ByteOrder.LITTLE_ENDIAN);
                at += 8 + chunkLength;
            }
            if (json == null) throw new IOException("GLB without JSON chunk");
        } else json = new String(bytes, StandardCharsets.UTF_8);
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        return new Reader(id, root, bin, opener).read();
    }

    private static final class Reader {
        final ResourceLocation id; final JsonObject root; final ByteBuffer glbBin; final ResourceOpener opener;
        final List<ByteBuffer> buffers = new ArrayList<>();

        Reader(ResourceLocation id, JsonObject root, ByteBuffer glbBin, ResourceOpener opener) { this.id = id; this.root = root; this.glbBin = glbBin; this.opener = opener; }

        JsonArray array(JsonObject o, String key) { return o.has(key) ? o.getAsJsonArray(key) : new JsonArray(); }
        int integer(JsonObject o, String key, int def) { return o.has(key) ? o.get(key).getAsInt() : def; }
        float number(JsonObject o, String key, float def) { return o.has(key) ? o.get(key).getAsFloat() : def; }
        String string(JsonObject o, String key, String def) { return o.has(key) ? o.get(key).getAsString() : def; }
        float[] floats(JsonObject o, String key, float... def) {
            if (!o.has(key)) return def.clone();
            JsonArray a = o.getAsJsonArray(key); float[] f = new float[a.size()];
            for (int i = 0; i < f.length; i++) f[i] = a.get(i).getAsFloat();
            return f;
        }
        int[] ints(JsonArray a) { int[] r = new int[a.size()]; for (int i = 0; i < r.length; i++) r[i] = a.get(i).getAsInt(); return r; }

        byte[] uri(String uri) throws IOException {
            if (uri.startsWith("data:")) return Base64.getDecoder().decode(uri.substring(uri.indexOf(',') + 1));
            String path = id.m_135815_(); int slash = path.lastIndexOf('/');
            try (InputStream in = opener.open(new ResourceLocation(id.m_135827_(), (slash < 0 ? "" : path.substring(0, slash + 1)) + uri))) { return in.readAllBytes(); }
        }

        GltfAsset read() throws IOException {
            JsonObject asset = root.has("asset") ? root.getAsJsonObject("asset") : new JsonObject();
            String version = string(asset, "version", "2.0");
            if (!version.startsWith("2.")) throw new IOException("Unsupported glTF version " + version);
            for (JsonElement e : array(root, "buffers")) {
                JsonObject b = e.getAsJsonObject();
                if (b.has("uri")) buffers.add(ByteBuffer.wrap(uri(b.get("uri").getAsString())).order(ByteOrder.LITTLE_ENDIAN));
                else if (glbBin != null) buffers.add(glbBin);
                else throw new IOException("Buffer without uri and no GLB BIN chunk");
            }
            List<GltfNode> nodes = nodes();
            List<GltfMesh> meshes = new ArrayList<>();
            for (JsonElement e : array(root, "meshes")) meshes.add(mesh(e.getAsJsonObject()));
            List<GltfMaterial> materials = new ArrayList<>();
            for (JsonElement e : array(root, "materials")) materials.add(material(e.getAsJsonObject()));
            List<GltfTexture> textures = new ArrayList<>();
            for (JsonElement e : array(root, "textures")) textures.add(texture(e.getAsJsonObject()));
            List<GltfSkin> skins = new ArrayList<>();
            for (JsonElement e : array(root, "skins")) {
                JsonObject s = e.getAsJsonObject();
                skins.add(new GltfSkin(string(s, "name", ""), ints(array(s, "joints")),
                        s.has("inverseBindMatrices") ? floats(s.get("inverseBindMatrices").getAsInt()) : null, integer(s, "skeleton", -1)));
            }
            List<AnimationClip> animations = new ArrayList<>();
            JsonArray anims = array(root, "animations");
            for (int i = 0; i < anims.size(); i++) animations.add(animation(anims.get(i).getAsJsonObject(), i));
            List<int[]> scenes = new ArrayList<>();
            for (JsonElement e : array(root, "scenes")) scenes.add(ints(array(e.getAsJsonObject(), "nodes")));
            List<String> used = new ArrayList<>(), required = new ArrayList<>();
            for (JsonElement e : array(root, "extensionsUsed")) used.add(e.getAsString());
            for (JsonElement e : array(root, "extensionsRequired")) required.add(e.getAsString());
            return new GltfAsset(id, List.copyOf(scenes), List.copyOf(nodes), List.copyOf(meshes), List.copyOf(materials), List.copyOf(textures),
                    List.copyOf(skins), List.copyOf(animations), List.copyOf(used), List.copyOf(required), integer(root, "scene", 0));
        }

        List<GltfNode> nodes() {
            JsonArray arr = array(root, "nodes");
            int[] parents = new int[arr.size()]; java.util.Arrays.fill(parents, -1);
            for (int i = 0; i < arr.size(); i++) for (int c : ints(array(arr.get(i).getAsJsonObject(), "children"))) parents[c] = i;
            List<GltfNode> out = new ArrayList<>();
            for (int i = 0; i < arr.size(); i++) {
                JsonObject n = arr.get(i).getAsJsonObject();
                float[] t = floats(n, "translation", 0, 0, 0), r = floats(n, "rotation", 0, 0, 0, 1), s = floats(n, "scale", 1, 1, 1);
                if (n.has("matrix")) {
                    Matrix4f m = new Matrix4f().set(floats(n, "matrix"));
                    Vector3f tv = m.getTranslation(new Vector3f()), sv = m.getScale(new Vector3f());
                    Quaternionf q = m.getUnnormalizedRotation(new Quaternionf()).normalize();
                    t = new float[] {tv.x, tv.y, tv.z}; s = new float[] {sv.x, sv.y, sv.z}; r = new float[] {q.x, q.y, q.z, q.w};
                }
                out.add(new GltfNode(string(n, "name", "node_" + i), parents[i], ints(array(n, "children")),
                        n.has("mesh") ? new int[] {n.get("mesh").getAsInt()} : new int[0], integer(n, "skin", -1), t, r, s));
            }
            return out;
        }

        GltfMesh mesh(JsonObject m) {
            List<GltfPrimitive> primitives = new ArrayList<>();
            for (JsonElement e : array(m, "primitives")) {
                JsonObject p = e.getAsJsonObject();
                JsonObject attrs = p.getAsJsonObject("attributes");
                Map<String, float[]> data = new HashMap<>();
                int[] joints = null; int count = 0;
                for (Map.Entry<String, JsonElement> a : attrs.entrySet()) {
                    int accessor = a.getValue().getAsInt();
                    if (a.getKey().equals("JOINTS_0")) joints = intsOf(accessor);
                    else data.put(a.getKey(), floats(accessor));
                    if (a.getKey().equals("POSITION")) count = accessor(accessor).get("count").getAsInt();
                }
                List<Map<String, float[]>> targets = new ArrayList<>();
                for (JsonElement t : array(p, "targets")) {
                    Map<String, float[]> target = new HashMap<>();
                    for (Map.Entry<String, JsonElement> a : t.getAsJsonObject().entrySet()) target.put(a.getKey(), floats(a.getValue().getAsInt()));
                    targets.add(target);
                }
                primitives.add(new GltfPrimitive(PrimitiveMode.values()[integer(p, "mode", 4)], integer(p, "material", -1), count, data, joints,
                        p.has("indices") ? intsOf(p.get("indices").getAsInt()) : null, targets));
            }
            return new GltfMesh(string(m, "name", ""), List.copyOf(primitives));
        }

        GltfTextureInfo textureInfo(JsonObject o) {
            if (o == null) return null;
            int texCoord = integer(o, "texCoord", 0);
            float ou = 0, ov = 0, su = 1, sv = 1, rot = 0;
            if (o.has("extensions") && o.getAsJsonObject("extensions").has("KHR_texture_transform")) {
                JsonObject t = o.getAsJsonObject("extensions").getAsJsonObject("KHR_texture_transform");
                float[] off = floats(t, "offset", 0, 0), sc = floats(t, "scale", 1, 1);
                ou = off[0]; ov = off[1]; su = sc[0]; sv = sc[1]; rot = number(t, "rotation", 0); texCoord = integer(t, "texCoord", texCoord);
            }
            return new GltfTextureInfo(integer(o, "index", 0), texCoord, ou, ov, su, sv, rot);
        }

        GltfMaterial material(JsonObject m) {
            JsonObject pbr = m.has("pbrMetallicRoughness") ? m.getAsJsonObject("pbrMetallicRoughness") : new JsonObject();
            float[] base = floats(pbr, "baseColorFactor", 1, 1, 1, 1), emissive = floats(m, "emissiveFactor", 0, 0, 0);
            float strength = 1;
            if (m.has("extensions") && m.getAsJsonObject("extensions").has("KHR_materials_emissive_strength"))
                strength = number(m.getAsJsonObject("extensions").getAsJsonObject("KHR_materials_emissive_strength"), "emissiveStrength", 1);
            return new GltfMaterial(string(m, "name", ""), base[0], base[1], base[2], base[3],
                    textureInfo(pbr.has("baseColorTexture") ? pbr.getAsJsonObject("baseColorTexture") : null),
                    emissive[0], emissive[1], emissive[2], strength, textureInfo(m.has("emissiveTexture") ? m.getAsJsonObject("emissiveTexture") : null),
                    number(pbr, "metallicFactor", 1), number(pbr, "roughnessFactor", 1), AlphaMode.valueOf(string(m, "alphaMode", "OPAQUE")),
                    number(m, "alphaCutoff", .5F), m.has("doubleSided") && m.get("doubleSided").getAsBoolean());
        }

        GltfTexture texture(JsonObject t) throws IOException {
            JsonObject sampler = t.has("sampler") ? root.getAsJsonArray("samplers").get(t.get("sampler").getAsInt()).getAsJsonObject() : new JsonObject();
            String name = string(t, "name", ""), mime = "image/png"; ByteBuffer data = ByteBuffer.allocate(0);
            if (t.has("source")) {
                JsonObject image = root.getAsJsonArray("images").get(t.get("source").getAsInt()).getAsJsonObject();
                if (name.isEmpty()) name = string(image, "name", "");
                mime = string(image, "mimeType", mime);
                if (image.has("bufferView")) data = view(image.get("bufferView").getAsInt());
                else if (image.has("uri")) {
                    String uri = image.get("uri").getAsString();
                    if (uri.endsWith(".jpg") || uri.endsWith(".jpeg") || uri.startsWith("data:image/jpeg")) mime = "image/jpeg";
                    data = ByteBuffer.wrap(uri(uri));
                }
            }
            return new GltfTexture(name, mime, data, integer(sampler, "magFilter", 9729), integer(sampler, "minFilter", 9987),
                    integer(sampler, "wrapS", 10497), integer(sampler, "wrapT", 10497));
        }

        AnimationClip animation(JsonObject a, int index) {
            JsonArray samplers = array(a, "samplers");
            List<AnimationChannel> channels = new ArrayList<>();
            for (JsonElement e : array(a, "channels")) {
                JsonObject c = e.getAsJsonObject(), target = c.getAsJsonObject("target");
                if (!target.has("node")) continue;
                JsonObject s = samplers.get(c.get("sampler").getAsInt()).getAsJsonObject();
                int output = s.get("output").getAsInt();
                AnimationChannel.Path path = AnimationChannel.Path.valueOf(target.get("path").getAsString().toUpperCase(java.util.Locale.ROOT));
                int components = path == AnimationChannel.Path.ROTATION ? 4 : path == AnimationChannel.Path.WEIGHTS ? 1 : 3;
                if (path == AnimationChannel.Path.WEIGHTS) {
                    int keys = accessor(s.get("input").getAsInt()).get("count").getAsInt();
                    components = Math.max(1, accessor(output).get("count").getAsInt() / Math.max(1, keys));
                }
                channels.add(new AnimationChannel(target.get("node").getAsInt(), path, new AnimationSampler(floats(s.get("input").getAsInt()),
                        floats(output), components, Interpolation.valueOf(string(s, "interpolation", "LINEAR")))));
            }
            return new AnimationClip(string(a, "name", "animation_" + index), channels);
        }

        JsonObject accessor(int index) { return root.getAsJsonArray("accessors").get(index).getAsJsonObject(); }

        ByteBuffer view(int index) {
            JsonObject v = root.getAsJsonArray("bufferViews").get(index).getAsJsonObject();
            ByteBuffer b = buffers.get(v.get("buffer").getAsInt());
            int offset = integer(v, "byteOffset", 0), length = v.get("byteLength").getAsInt();
            return b.duplicate().position(offset).limit(offset + length).slice().order(ByteOrder.LITTLE_ENDIAN);
        }

        static int width(String type) {
            return switch (type) { case "SCALAR" -> 1; case "VEC2" -> 2; case "VEC3" -> 3; case "VEC4", "MAT2" -> 4; case "MAT3" -> 9; case "MAT4" -> 16; default -> throw new IllegalArgumentException(type); };
        }
        static int size(int componentType) {
            return switch (componentType) { case 5120, 5121 -> 1; case 5122, 5123 -> 2; case 5125, 5126 -> 4; default -> throw new IllegalArgumentException("componentType " + componentType); };
        }
        static double read(ByteBuffer b, int at, int componentType, boolean normalized) {
            return switch (componentType) {
                case 5120 -> normalized ? Math.max(b.get(at) / 127.0, -1) : b.get(at);
                case 5121 -> normalized ? (b.get(at) & 0xFF) / 255.0 : b.get(at) & 0xFF;
                case 5122 -> normalized ? Math.max(b.getShort(at) / 32767.0, -1) : b.getShort(at);
                case 5123 -> normalized ? (b.getShort(at) & 0xFFFF) / 65535.0 : b.getShort(at) & 0xFFFF;
                case 5125 -> b.getInt(at) & 0xFFFFFFFFL;
                default -> b.getFloat(at);
            };
        }

        /** Reads an accessor as doubles (count * width), honouring byteStride, normalisation and sparse substitution. */
        double[] values(int index) {
            JsonObject a = accessor(index);
            int count = a.get("count").getAsInt(), width = width(a.get("type").getAsString()), type = a.get("componentType").getAsInt();
            boolean normalized = a.has("normalized") && a.get("normalized").getAsBoolean();
            double[] out = new double[count * width];
            if (a.has("bufferView")) {
                JsonObject v = root.getAsJsonArray("bufferViews").get(a.get("bufferView").getAsInt()).getAsJsonObject();
                ByteBuffer b = view(a.get("bufferView").getAsInt());
                int size = size(type), stride = integer(v, "byteStride", 0), offset = integer(a, "byteOffset", 0);
                if (stride == 0) stride = size * width;
                for (int i = 0; i < count; i++) for (int c = 0; c < width; c++) out[i * width + c] = read(b, offset + i * stride + c * size, type, normalized);
            }
            if (a.has("sparse")) {
                JsonObject sp = a.getAsJsonObject("sparse"), idx = sp.getAsJsonObject("indices"), val = sp.getAsJsonObject("values");
                int n = sp.get("count").getAsInt(), it = idx.get("componentType").getAsInt();
                ByteBuffer ib = view(idx.get("bufferView").getAsInt()), vb = view(val.get("bufferView").getAsInt());
                int io = integer(idx, "byteOffset", 0), vo = integer(val, "byteOffset", 0), size = size(type);
                for (int i = 0; i < n; i++) {
                    int target = (int) read(ib, io + i * size(it), it, false);
                    for (int c = 0; c < width; c++) out[target * width + c] = read(vb, vo + (i * width + c) * size, type, normalized);
                }
            }
            return out;
        }
        float[] floats(int index) { double[] d = values(index); float[] f = new float[d.length]; for (int i = 0; i < d.length; i++) f[i] = (float) d[i]; return f; }
        int[] intsOf(int index) { double[] d = values(index); int[] r = new int[d.length]; for (int i = 0; i < d.length; i++) r[i] = (int) d[i]; return r; }
    }
}
