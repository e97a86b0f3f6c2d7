/*
 * Reads gzip-compressed mesh resources from the classpath, decodes each vertex into 12 floats, and
 * caches the result by canonical name. A second cache, keyed by the SHA-256 of the compressed
 * bytes, makes identical files share one Mesh, and shared pool vertex data is kept through soft
 * references. get() builds a name from form, size and horn tier, named() maps aliases and loads,
 * and load() checks the header, count, materials and trailing data. Meshes either carry inline
 * 36-byte vertex records or index into a pool of such records.
 */
package dev.belnerix.client.relicmodel;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/** Loads and caches the gzip-compressed authored relic meshes. */
public final class RelicMeshes {
    /**
     * vertices holds 12 floats per vertex, quads is the vertex count divided by 4, bounds holds
     * the six header floats, and colors holds one packed int per vertex.
     */
    public record Mesh(float[] vertices, int quads, float[] bounds, int[] colors) {
        public int triangles() { return quads * 2; }
        /**
         * Counts only the float and int array payloads, at 4 bytes each.
         */
        public int bytes() { return vertices.length * 4 + colors.length * 4; }
    }
    public enum Form { GROWTH, HARVEST, IMITATION, DIVINE, WINE, DISCORD, HERMES, HERMES_IMPERVIOUS }

    private static final Map<String, Mesh> CACHE = new HashMap<>();
    private static final Map<String, SoftReference<byte[]>> POOLS = new HashMap<>();
    private static final Map<String, Mesh> CONTENT_CACHE = new HashMap<>();

    public static Mesh get(Form form, boolean small) {
        return named(form.name().toLowerCase(Locale.ROOT) + (small ? "_small" : "_held"));
    }

    /**
     * Forms other than the horns ignore disciplines; for a horn it is clamped, so GROWTH, small
     * and 7 become growth_tier_4_small.
     */
    public static Mesh get(Form form, boolean small, int disciplines) {
        if (!HornRadiance.horn(form)) return get(form, small);
        return named(form.name().toLowerCase(Locale.ROOT)
                + "_tier_" + Math.max(0, Math.min(4, disciplines)) + (small ? "_small" : "_held"));
    }

    /**
     * synchronized guards all three maps, because load and pool only run from here; if load
     * throws, computeIfAbsent stores nothing and the next call retries.
     */
    public static synchronized Mesh named(String name) {
        return CACHE.computeIfAbsent(canonical(name), RelicMeshes::load);
    }

    // Maps alias mesh names onto the resource they share.
    private static String canonical(String name) {
        // Tier 0 horn names fall back to the base horn meshes.
        return switch (name) {
            case "growth_tier_0_held" -> "growth_held";
            case "growth_tier_0_small" -> "growth_small";
            case "harvest_tier_0_held" -> "harvest_held";
            case "harvest_tier_0_small" -> "harvest_small";
            // Right boots use the left boot's mesh.
            case "hermes_worn_right" -> "hermes_worn_left";
            case "hermes_impervious_worn_right" -> "hermes_impervious_worn_left";
            default -> name;
        };
    }

    private static byte[] pool(String name) throws IOException {
        // Only the four horn pool names are accepted, since the name is read from inside the mesh
        // data.
        if (!name.matches("(?:growth|harvest)_(?:held|small)")) throw new IOException("Invalid pool name");
        SoftReference<byte[]> reference = POOLS.get(name);
        // A soft reference the collector has cleared reads as null, and the pool is then reread
        // from its resource.
        byte[] pool = reference == null ? null : reference.get();
        if (pool != null) return pool;
        String path = "/assets/belnerix/models/relic/" + name + ".oepool";
        try (InputStream raw = RelicMeshes.class.getResourceAsStream(path)) {
            if (raw == null) throw new IOException("Missing pool " + path);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))) {
                if (in.readInt() != 0x4F455031) throw new IOException("Invalid pool header");
                int vertices = in.readInt();
                // The count is capped at 250,000, so vertices × 36 stays at most 9,000,000 and
                // cannot overflow int.
                if (vertices <= 0 || vertices > 250_000) throw new IOException("Invalid pool count");
                pool = in.readNBytes(vertices * 36);
                // A short read or any extra byte after the records rejects the pool.
                if (pool.length != vertices * 36 || in.read() != -1) throw new IOException("Invalid pool length");
                POOLS.put(name, new SoftReference<>(pool));
                return pool;
            }
        }
    }

    private static Mesh load(String name) {
        String path = "/assets/belnerix/models/relic/" + name + ".oemesh";
        try (InputStream resource = RelicMeshes.class.getResourceAsStream(path)) {
            if (resource == null) throw new IOException("Missing model " + path);
            // The whole compressed resource is read first so it can be hashed before
            // decompressing.
            byte[] compressed = resource.readAllBytes();
            String key = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(compressed));
            Mesh shared = CONTENT_CACHE.get(key);
            // Different names whose files have identical bytes return the same Mesh instance and
            // arrays.
            if (shared != null) return shared;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    new GZIPInputStream(new ByteArrayInputStream(compressed))))) {
                int magic = in.readInt();
                // The two accepted header values select the pooled format (taken at the branch
                // below) or the inline format.
                if (magic != 0x4F455233 && magic != 0x4F455236) throw new IOException("Invalid model header " + path);
                int vertices = in.readInt();
                // The count must be a multiple of 4 so the data splits into whole quads.
                if (vertices <= 0 || vertices % 4 != 0 || vertices > 250_000) throw new IOException("Invalid model budget " + path);
                float[] bounds = new float[6];
                for (int i = 0; i < 6; ++i) bounds[i] = in.readFloat();
                float[] values = new float[vertices * 12];
                // Width 0 marks the inline format, where the buffer is read in sequence and
                // advances 36 bytes per vertex.
                int width = 0;
                ByteBuffer source;
                if (magic == 0x4F455236) {
                    // The pool name is stored as a UTF string, followed by the byte width of each
                    // vertex index.
                    source = ByteBuffer.wrap(pool(in.readUTF()));
                    width = in.readUnsignedByte();
                    if (width != 2 && width != 4) throw new IOException("Invalid index width");
                } else {
                    byte[] data = in.readNBytes(vertices * 36);
                    if (data.length != vertices * 36) throw new EOFException("Short model");
                    source = ByteBuffer.wrap(data);
                }
                for (int i = 0; i < values.length; i += 12) {
                    if (width != 0) {
                        int index = width == 2 ? in.readUnsignedShort() : in.readInt();
                        // Each index must name a whole record in the pool; the buffer is
                        // repositioned for every vertex, so records can repeat.
                        if (index < 0 || index >= source.limit() / 36) throw new IOException("Invalid vertex index");
                        source.position(index * 36);
                    }
                    // A record holds six floats for position and normal (24 bytes), three colour
                    // bytes scaled to 0..1, one material byte, and two floats for U and V, 36
                    // bytes in all.
                    for (int j = 0; j < 6; ++j) values[i + j] = source.getFloat();
                    for (int j = 6; j < 9; ++j) values[i + j] = (source.get() & 255) / 255.0F;
                    int atlas = source.get() & 255;
                    if (atlas < 1 || atlas > 9) throw new IOException("Invalid material");
                    values[i + 11] = atlas;
                    float u = source.getFloat();
                    float v = source.getFloat();
                    // The atlas is four cells wide: material m uses column (m-1)%4 and row
                    // (m-1)/4, with U squeezed into 0.97 of the cell after a 0.015 margin, so
                    // material 6 with u 0.5 gives (1 + 0.015 + 0.485) / 4 = 0.375.
                    values[i + 9] = (((atlas - 1) % 4) + 0.015F + u * 0.97F) / 4.0F;
                    values[i + 10] = (((atlas - 1) / 4) + 0.015F + v * 0.97F) / 4.0F;
                }
                // For the pooled format this check follows the indices, and for the inline format
                // it follows the records, so any leftover byte fails the load.
                if (in.read() != -1) throw new IOException("Trailing model data " + path);
                int[] colors = new int[vertices];
                for (int i = 0; i < vertices; ++i) {
                    int offset = i * 12;
                    // Packs red into the low byte, then green and blue, with alpha set to 255
                    // minus the material, so material 6 gives alpha 249.
                    colors[i] = Math.round(values[offset + 6] * 255.0F)
                            | Math.round(values[offset + 7] * 255.0F) << 8
                            | Math.round(values[offset + 8] * 255.0F) << 16
                            | (255 - (int) values[offset + 11]) << 24;
                }
                Mesh mesh = new Mesh(values, vertices / 4, bounds, colors);
                CONTENT_CACHE.put(key, mesh);
                return mesh;
            }
        } catch (IOException | NoSuchAlgorithmException exception) {
            // Checked failures become unchecked so they can pass through computeIfAbsent, which
            // then caches nothing for the name.
            throw new IllegalStateException("Cannot load authored relic model", exception);
        }
    }
    private RelicMeshes() {}
}
