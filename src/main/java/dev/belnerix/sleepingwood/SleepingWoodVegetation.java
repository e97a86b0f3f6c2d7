/*
 * Removes blocks from two block tags inside the site's template footprints so grown vegetation
 * does not clash with the placed structure. Before placement every matching block in a footprint
 * is cleared, limited to one chunk during world generation. Repair clears the same footprints but
 * spares each position where a template stores a non-air block, so authored blocks survive. Those
 * authored positions are read once per template from its saved NBT and cached with weak keys.
 */
package dev.belnerix.sleepingwood;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class SleepingWoodVegetation {
    public static final int REVISION = 1;

    /**
     * Weak keys let a cache entry go away once its template is no longer referenced elsewhere; the
     * synchronized wrapper lets several threads read and fill the cache.
     */
    private static final Map<StructureTemplate, Set<Long>> AUTHORED = Collections.synchronizedMap(new WeakHashMap<>());

    public static void beforePlacement(ServerLevelAccessor level, StructureTemplate template, BlockPos position,
                                       StructurePlaceSettings settings, BoundingBox chunk) {
        clear(level, template.m_74633_(settings, position), chunk, Set.of());
    }

    // local positions of every non-air block stored in the template
    private static Set<Long> authored(StructureTemplate template) {
        // Positions are packed longs in template-local coordinates, before rotation.
        return AUTHORED.computeIfAbsent(template, key -> {
            var tag = key.m_74618_(new CompoundTag());
            var palette = tag.m_128437_("palette", 10);
            if (palette.isEmpty()) {
                // When the single palette list is empty, the first entry of the multi-palette list
                // is used instead.
                var palettes = tag.m_128437_("palettes", 9);
                if (!palettes.isEmpty()) palette = (ListTag) palettes.get(0);
            }
            var result = new HashSet<Long>();
            for (var value : tag.m_128437_("blocks", 10)) {
                var block = (CompoundTag) value;
                int state = block.m_128451_("state");
                // A state index outside the palette is skipped rather than failing the whole scan.
                if (state < 0 || state >= palette.size()) continue;
                String name = palette.m_128728_(state).m_128461_("Name");
                if (name.equals("minecraft:air") || name.equals("minecraft:cave_air") ||
                        name.equals("minecraft:void_air") || name.equals("minecraft:structure_void")) continue;
                var position = block.m_128437_("pos", 3);
                if (position.size() == 3) result.add(BlockPos.m_121882_(
                        position.m_128763_(0), position.m_128763_(1), position.m_128763_(2)));
            }
            // The stored set cannot be modified, so callers cannot alter the cached entry.
            return Set.copyOf(result);
        });
    }

    /**
     * Returns false before touching any block if a template is missing or has no authored blocks;
     * otherwise it clears all four footprints and returns true.
     */
    public static boolean repair(ServerLevel level, SleepingWoodAnchors anchors) {
        var templates = new ArrayList<StructureTemplate>();
        for (var module : SleepingWoodPiece.MODULES) {
            var loaded = level.m_215082_().m_230407_(module.id());
            if (loaded.isEmpty() || authored(loaded.get()).isEmpty()) return false;
            templates.add(loaded.get());
        }
        for (int index = 0; index < templates.size(); index++) {
            var module = SleepingWoodPiece.MODULES.get(index);
            var template = templates.get(index);
            var position = anchors.block(module.offset().m_123341_(), module.offset().m_123342_(), module.offset().m_123343_());
            var settings = SleepingWoodPiece.settings(anchors.rotation());
            var keep = new HashSet<Long>();
            for (long raw : authored(template)) {
                // Local positions are rotated around the zero pivot and then shifted by the
                // module's world position, so the keep set holds world positions that match the
                // loop in clear.
                var local = StructureTemplate.m_74593_(BlockPos.m_122022_(raw), Mirror.NONE,
                        anchors.rotation(), BlockPos.f_121853_);
                keep.add(local.m_121955_(position).m_121878_());
            }
            clear(level, template.m_74633_(settings, position), null, keep);
        }
        return true;
    }

    // removes stray vegetation inside the bounds, sparing the positions in keep
    private static void clear(ServerLevelAccessor level, BoundingBox bounds, BoundingBox chunk, Set<Long> keep) {
        for (var pos : BlockPos.m_121976_(bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_(),
                bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_())) {
            // The && binds first, so a position is skipped when it lies outside a given chunk box
            // or is in the keep set; a null chunk box means the whole bounds are checked.
            if (chunk != null && !chunk.m_71051_(pos) || keep.contains(pos.m_121878_())) continue;
            var state = level.m_8055_(pos);
            // Blocks that carry a block entity are never removed, even if they carry one of the
            // tags.
            if (!state.m_155947_() && (state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_13035_)))
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
        }
    }

    private SleepingWoodVegetation() {
    }
}
