/*
 * Loads the spring's recognition manifest, layout file and structure template from mod resources,
 * checks them against SHA-256 values in the manifest, and exposes the parsed rules as immutable
 * lists. The single instance is built on first use through get(). The rotate, extent, origin and
 * world methods map manifest-local positions onto world positions for one of four quarter turns.
 * The detector checks the world against these rules, and template() rebuilds the structure for
 * placement.
 */
package dev.belnerix.castalia;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.registries.ForgeRegistries;

public final class CastalianSpringDefinition {
    public static final ResourceLocation ID = new ResourceLocation("belnerix", "sacred_spring_7x9");
    /**
     * One block rule: the expected state at a local position, built from the block's default state
     * with the listed property values applied, plus the property names the detector must compare.
     */
    public record Required(BlockPos local, BlockState state, Set<String> properties) {}
    public record Water(BlockPos local, boolean source) {}
    public record Clearance(BlockPos local, Set<Block> allowed) {}

    /**
     * poolMin and poolMax are the layout's visible basin corners in local coordinates; anchor is
     * the local point that gets pinned to a world position.
     */
    public final BlockPos size, anchor, poolMin, poolMax;
    public final int groundY, settleTicks;
    public final List<Required> blocks;
    public final List<Water> water;
    public final List<Clearance> clearance;
    public final List<BlockPos> flow;
    /**
     * Raw template bytes, kept so that template() can decode a fresh structure on every call.
     */
    private final byte[] template;
    private static CastalianSpringDefinition instance;

    /**
     * Creates the instance lazily; if the constructor throws, instance stays null and the next
     * call tries again.
     */
    public static CastalianSpringDefinition get() {
        if (instance == null) instance = new CastalianSpringDefinition();
        return instance;
    }

    private static byte[] resource(String path) throws IOException {
        try (InputStream input = CastalianSpringDefinition.class.getResourceAsStream(path)) {
            if (input == null) throw new IOException("Missing Castalia resource: " + path);
            return input.readAllBytes();
        }
    }

    /**
     * Hashes the whole byte array and compares lowercase hex, so any change to the resource, even
     * whitespace in the layout JSON, fails loading.
     */
    private static void hash(byte[] bytes, String expected) throws Exception {
        String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        if (!actual.equals(expected)) throw new IOException("Castalia template/layout does not match the supplied recognition manifest");
    }

    /**
     * Any failure below, whether a missing resource, bad JSON, a hash mismatch, an unknown block
     * or property, or unexpected geometry, is rethrown as an IllegalStateException.
     */
    private CastalianSpringDefinition() {
        try {
            String root = "/data/belnerix/castalia/";
            JsonObject rule = JsonParser.parseString(new String(resource(root + "castalia_7x9.recognition.json"), StandardCharsets.UTF_8)).getAsJsonObject();
            byte[] layoutBytes = resource(root + "castalia_7x9.layout.json");
            template = resource("/data/belnerix/structures/sacred_spring_7x9.nbt");
            // Both hashes are checked before the layout is parsed, so geometry is only read from
            // byte-exact files.
            hash(template, rule.get("template_sha256").getAsString());
            hash(layoutBytes, rule.get("canonical_sha256").getAsString());
            JsonObject layout = JsonParser.parseString(new String(layoutBytes, StandardCharsets.UTF_8)).getAsJsonObject();
            size = pos(rule.get("size"));
            anchor = pos(rule.getAsJsonObject("anchor").get("pos"));
            groundY = rule.getAsJsonObject("coordinate_system").get("ground_surface_y").getAsInt();
            JsonObject basin = layout.getAsJsonObject("basin").getAsJsonObject("visible_bounds");
            poolMin = pos(basin.get("min")); poolMax = pos(basin.get("max"));
            List<Required> requiredBlocks = new ArrayList<>();
            for (JsonElement raw : rule.getAsJsonArray("required_blocks")) {
                JsonObject node = raw.getAsJsonObject();
                ResourceLocation blockId = new ResourceLocation(node.get("block").getAsString());
                if (!ForgeRegistries.BLOCKS.containsKey(blockId)) throw new IOException("Unknown required block " + blockId);
                // The manifest's properties are applied one at a time on top of the block's
                // default state, so a property it leaves out keeps its default value.
                BlockState state = ForgeRegistries.BLOCKS.getValue(blockId).m_49966_();
                Set<String> names = new HashSet<>();
                for (Map.Entry<String, JsonElement> property : node.getAsJsonObject("properties").entrySet()) {
                    state = property(state, property.getKey(), property.getValue().getAsString());
                    names.add(property.getKey());
                }
                // Ignored properties still shape the stored state but are dropped from the
                // compared set, so the detector accepts any value for them.
                for (JsonElement ignored : node.getAsJsonArray("ignored_properties")) names.remove(ignored.getAsString());
                requiredBlocks.add(new Required(pos(node.get("pos")), state, Set.copyOf(names)));
            }
            blocks = List.copyOf(requiredBlocks);
            List<Water> waterList = new ArrayList<>();
            for (JsonElement raw : rule.getAsJsonArray("required_fluids")) {
                JsonObject node = raw.getAsJsonObject();
                // Water is the only fluid accepted; any other fluid id aborts loading.
                if (!"minecraft:water".equals(node.get("fluid").getAsString())) throw new IOException("Unsupported spring fluid");
                waterList.add(new Water(pos(node.get("pos")), node.get("source").getAsBoolean()));
            }
            water = List.copyOf(waterList);
            List<Clearance> clearanceList = new ArrayList<>();
            for (JsonElement raw : rule.getAsJsonArray("required_clearance")) {
                JsonObject node = raw.getAsJsonObject(); Set<Block> allowed = new HashSet<>();
                // An allowed block id is added without a registry check, unlike required blocks.
                for (JsonElement id : node.getAsJsonArray("allowed_blocks")) allowed.add(ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id.getAsString())));
                clearanceList.add(new Clearance(pos(node.get("pos")), Set.copyOf(allowed)));
            }
            clearance = List.copyOf(clearanceList);
            List<BlockPos> flowPath = new ArrayList<>();
            JsonObject dynamic = rule.getAsJsonObject("dynamic_flow");
            for (JsonElement raw : dynamic.getAsJsonArray("path")) flowPath.add(pos(raw));
            flow = List.copyOf(flowPath); settleTicks = dynamic.get("settle_ticks").getAsInt();
            // Rotation and anchor math relies on this exact footprint and anchor, so any other
            // manifest geometry is rejected.
            if (!size.equals(new BlockPos(7, 8, 9)) || !anchor.equals(new BlockPos(3, 3, 7))) throw new IOException("Unexpected Castalia geometry");
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot load original Castalia structure", exception);
        }
    }

    /**
     * Reads a three-element JSON array as x, y, z.
     */
    private static BlockPos pos(JsonElement raw) { JsonArray a = raw.getAsJsonArray(); return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt()); }
    /**
     * Looks the property up by name on the block's state definition and parses the text value; an
     * unknown name throws IllegalArgumentException, and an unparsable value throws from
     * orElseThrow.
     */
    private static <T extends Comparable<T>> BlockState property(BlockState state, String name, String encoded) {
        Property<T> property = (Property<T>) state.m_60734_().m_49965_().m_61081_(name);
        if (property == null) throw new IllegalArgumentException(name);
        return state.m_61124_(property, property.m_6215_(encoded).orElseThrow());
    }

    /**
     * Masking with 3 folds any int into one of the four rotations, so 5 gives index 1 and -1 gives
     * index 3.
     */
    public static Rotation rotation(int index) { return Rotation.values()[index & 3]; }

    // Turns a local position by quarter turns within the rotating footprint.
    public BlockPos rotate(BlockPos position, int rotation) {
        // Each quarter turn maps (x, z) to (sz - 1 - z, x) and swaps the running width and depth.
        // With size 7x9 and rotation 1, local (0, y, 0) becomes (8, y, 0), which lies inside the
        // 9x7 extent; y is never changed.
        int x = position.m_123341_(), z = position.m_123343_(), sx = size.m_123341_(), sz = size.m_123343_();
        for (int i = 0; i < (rotation & 3); i++) { int nx = sz - 1 - z, nz = x; x = nx; z = nz; int tmp = sx; sx = sz; sz = tmp; }
        return new BlockPos(x, position.m_123342_(), z);
    }
    /**
     * Odd rotations swap the x and z lengths, giving (9, 8, 7) for the 7x8x9 size.
     */
    public BlockPos extent(int rotation) { return (rotation & 1) == 0 ? size : new BlockPos(size.m_123343_(), size.m_123342_(), size.m_123341_()); }
    /**
     * Subtracts the rotated anchor so that the manifest anchor lands on worldAnchor; for rotation
     * 1 the anchor (3, 3, 7) rotates to (1, 3, 3).
     */
    public BlockPos origin(BlockPos worldAnchor, int rotation) { return worldAnchor.m_121996_(rotate(anchor, rotation)); }
    /**
     * Every world lookup goes through origin, so rules stay aligned with the anchor for each
     * rotation.
     */
    public BlockPos world(BlockPos worldAnchor, int rotation, BlockPos local) { return origin(worldAnchor, rotation).m_121955_(rotate(local, rotation)); }
    /**
     * Decodes the stored NBT bytes into a new template, resolving blocks through the level's
     * registry lookup; a read failure becomes an IllegalStateException.
     */
    public StructureTemplate template(ServerLevel level) {
        try {
            StructureTemplate structure = new StructureTemplate();
            structure.m_246595_(level.m_246945_(Registries.f_256747_), NbtIo.m_128939_(new ByteArrayInputStream(template)));
            return structure;
        } catch (IOException exception) { throw new IllegalStateException(exception); }
    }
}
