/*
 * Decides whether a patron's statue stands inside that patron's temple by comparing blocks around
 * it with samples taken from the temple's structure template. buildPatterns reads the template
 * once per level and patron, turning each statue position in it into 32 sampled block offsets
 * under four rotations, and patterns caches the result. valid compares a placed statue against
 * those patterns and caches each verdict per position for up to 200 ticks. near and within are the
 * entry points for players; clear empties both caches.
 */
package dev.belnerix.oracle;

import dev.belnerix.faith.FaithPatron;
import dev.belnerix.statue.StatueBlockEntity;
import dev.belnerix.statue.StatueKind;
import dev.belnerix.statue.StatueSanctuary;
import dev.belnerix.temple.TempleKind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/** Recognises a patron's temple by matching block samples from its structure template around the statue. */
public final class TempleOracleLocator {
    /**
     * An offset from the statue root and the exact block state expected there.
     */
    private record Sample(BlockPos offset, BlockState state) {}
    /**
     * root is the rotated statue state that must already be at the position before any sample is
     * compared.
     */
    private record Pattern(BlockState root, List<Sample> samples) {}
    /**
     * A cached verdict; the entity instance and the tick it was made decide whether it is reused.
     */
    private record Check(StatueBlockEntity entity, long checked, boolean valid) {}
    /**
     * Weak keys let a level's cached entries be dropped once the level is no longer referenced
     * elsewhere.
     */
    private static final Map<ServerLevel, Map<FaithPatron, List<Pattern>>> PATTERNS = new WeakHashMap<>();
    private static final Map<ServerLevel, Map<BlockPos, Check>> CHECKS = new WeakHashMap<>();

    /**
     * Enum.valueOf throws IllegalArgumentException if StatueKind has no constant named like the
     * patron.
     */
    public static StatueKind statue(FaithPatron patron) { return StatueKind.valueOf(patron.name()); }
    /**
     * Returns the first root, in the order rootsNear yields them, that passes valid, or null when
     * none does.
     */
    public static BlockPos near(ServerPlayer player, FaithPatron patron) {
        for (BlockPos root : StatueSanctuary.rootsNear(player.m_284548_(), player.m_20182_(), statue(patron))) {
            if (valid(player.m_284548_(), root, patron)) return root;
        }
        return null;
    }
    /**
     * A null root is false, and the cheaper sanctuary, level and block checks run first, so the
     * template comparison in valid happens only when they all pass.
     */
    public static boolean within(ServerPlayer player, BlockPos root, FaithPatron patron) {
        return root != null && StatueSanctuary.contains(root, player.m_20182_()) && player.m_284548_().m_46805_(root) && player.m_284548_().m_8055_(root).m_60734_() == statue(patron).block() && valid(player.m_284548_(), root, patron);
    }

    public static boolean valid(ServerLevel level, BlockPos position, FaithPatron patron) {
        if (!level.m_46805_(position) || !(level.m_7702_(position) instanceof StatueBlockEntity entity) || entity.kind() != statue(patron)) return false;
        Map<BlockPos, Check> checks = CHECKS.computeIfAbsent(level, ignored -> new HashMap<>());
        Check cached = checks.get(position); long time = level.m_46467_();
        // A verdict is reused only for the same block entity instance and for under 200 ticks,
        // e.g. checked at 1000 it serves through 1199; a clock that went backwards forces a
        // recheck.
        if (cached != null && cached.entity == entity && time >= cached.checked && time - cached.checked < 200) return cached.valid;
        boolean result = false;
        for (Pattern pattern : patterns(level, patron)) {
            // Only variants whose rotated root state equals the placed state are compared further.
            if (!level.m_8055_(position).equals(pattern.root)) continue;
            int matches = 0; boolean loaded = true;
            for (Sample sample : pattern.samples) {
                // One sample failing the level check drops this pattern entirely rather than
                // counting as a miss.
                BlockPos at = position.m_121955_(sample.offset); if (!level.m_46805_(at)) { loaded = false; break; }
                if (level.m_8055_(at).equals(sample.state)) matches++;
            }
            // Up to 4 of the 32 samples may differ, e.g. 28 matches passes and 27 fails.
            if (loaded && pattern.samples.size() == 32 && matches >= 28) { result = true; break; }
        }
        // Pruning runs only once the map exceeds 512 entries, removing checks whose entity reports
        // m_58901_ or that are over 1200 ticks old.
        checks.put(position.m_7949_(), new Check(entity, time, result)); if (checks.size() > 512) checks.entrySet().removeIf(e -> e.getValue().entity.m_58901_() || time - e.getValue().checked > 1200);
        return result;
    }

    private static List<Pattern> patterns(ServerLevel level, FaithPatron patron) {
        // An empty list from a missing template is cached as well, so it stays empty until clear
        // is called.
        return PATTERNS.computeIfAbsent(level, ignored -> new EnumMap<>(FaithPatron.class)).computeIfAbsent(patron, ignored -> buildPatterns(level, patron));
    }

    private static List<Pattern> buildPatterns(ServerLevel level, FaithPatron patron) {
        TempleKind kind = TempleKind.valueOf(patron.name());
        Optional<StructureTemplate> template = level.m_215082_().m_230407_(new ResourceLocation(kind.structure));
        if (template.isEmpty()) return List.of();
        CompoundTag root = template.get().m_74618_(new CompoundTag());
        // Both lists are read as compound lists from the template's saved form; each block's state
        // field indexes into the palette.
        ListTag palette = root.m_128437_("palette", 10), blocks = root.m_128437_("blocks", 10);
        List<BlockState> states = new ArrayList<>();
        for (Tag t : palette) states.add(NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), (CompoundTag) t));
        Block rootBlock = statue(patron).block(); List<Pattern> result = new ArrayList<>();
        for (Tag entry : blocks) {
            // Every block whose state is the patron's statue block becomes an anchor, so a
            // template with several statues yields patterns for each.
            CompoundTag block = (CompoundTag) entry; BlockState state = states.get(block.m_128451_("state")); if (state.m_60734_() != rootBlock) continue;
            BlockPos anchor = pos(block); List<Sample> candidates = new ArrayList<>();
            for (Tag candidate : blocks) {
                CompoundTag b = (CompoundTag) candidate; BlockState cs = states.get(b.m_128451_("state")); BlockPos p = pos(b);
                ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(cs.m_60734_()); String id = blockId == null ? "" : blockId.m_135815_();
                // Skips blocks below entranceY + 2, under the 36 threshold from the anchor, states
                // failing the listed state checks, and any whose registry path contains statue,
                // leaves, vine, fire or torch.
                if (p.m_123342_() < kind.entranceY + 2 || p.m_123331_(anchor) < 36 || cs.m_60795_() || cs.m_155947_() || !cs.m_60819_().m_76178_() || id.contains("statue") || id.contains("leaves") || id.contains("vine") || id.contains("fire") || id.contains("torch") || !cs.m_280555_()) continue;
                candidates.add(new Sample(p.m_121996_(anchor), cs));
            }
            // Sorting by spatialHash gives a fixed but scattered order, so the first 32 are spread
            // over the temple rather than taken in template order.
            candidates.sort(Comparator.comparingLong(sample -> spatialHash(sample.offset)));
            // Anchors with fewer than 32 candidates produce no pattern.
            if (candidates.size() < 32) continue; List<Sample> base = List.copyOf(candidates.subList(0, 32));
            // Each of the four Rotation values adds a pattern with offsets rotated about the
            // origin and states rotated to match; no mirrored variant is built.
            for (Rotation rotation : Rotation.values()) {
                List<Sample> rotated = new ArrayList<>();
                for (Sample sample : base) rotated.add(new Sample(StructureTemplate.m_74593_(sample.offset, Mirror.NONE, rotation, BlockPos.f_121853_), sample.state.m_60717_(rotation)));
                result.add(new Pattern(state.m_60717_(rotation), List.copyOf(rotated)));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Reads the three ints of the block's pos list as x, y and z.
     */
    private static BlockPos pos(CompoundTag tag) { ListTag list = tag.m_128437_("pos", 3); return new BlockPos(list.m_128763_(0), list.m_128763_(1), list.m_128763_(2)); }
    /**
     * Mixes the packed position with multiply and xor-shift steps; the result serves only as a
     * sort key.
     */
    private static long spatialHash(BlockPos pos) { long h = pos.m_121878_() * 0x9E3779B97F4A7C15L; h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L; return h ^ (h >>> 27); }

    /**
     * After this, the next valid call rebuilds patterns from the template and rechecks every
     * position.
     */
    public static void clear() { PATTERNS.clear(); CHECKS.clear(); }
    private TempleOracleLocator() {}
}
