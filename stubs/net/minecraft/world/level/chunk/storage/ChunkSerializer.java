// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.ChunkSerializer: reads and writes chunks as NBT (sections of blocks and biomes, block entities and structure data).
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public class ChunkSerializer {
    /** read: a proto chunk from its saved tag (sections' blocks and biomes as palette + index lists, structure starts and
     *  references; the block entities stay in the tag for the full chunk to load). */
    public static ProtoChunk m_188230_(ServerLevel level, PoiManager poi, ChunkPos pos, CompoundTag tag) {
        // Always builds a plain ProtoChunk. Minecraft's read wraps a full chunk in an
        // ImposterProtoChunk when the saved status is full.
        ProtoChunk chunk = new ProtoChunk(pos, level);
        ListTag sections = tag.m_128437_("sections", 10);
        var biomeRegistry = level.m_9598_().m_175515_(Registries.f_256952_);
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag s = sections.m_128728_(i);
            int sy = s.m_128445_("Y");
            // Here the block palette and an int data array sit directly in each section, and biome
            // data is an int array too. Minecraft nests blocks in a block_states compound, and
            // both containers store their data as packed long arrays.
            ListTag palette = s.m_128437_("palette", 10);
            int[] data = s.m_128465_("data");
            List<BlockState> states = new ArrayList<>();
            for (int p = 0; p < palette.size(); p++) states.add(NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), palette.m_128728_(p)));
            for (int idx = 0; idx < data.length && idx < 4096; idx++) {
                if (data[idx] < 0 || data[idx] >= states.size()) continue;
                chunk.setBlockState(new BlockPos(pos.m_45604_() + (idx & 15), (sy << 4) + (idx >> 8), pos.m_45605_() + (idx >> 4 & 15)), states.get(data[idx]), false);
            }
            ListTag biomeIds = s.m_128469_("biomes").m_128437_("palette", 8);
            int[] biomes = s.m_128469_("biomes").m_128465_("data");
            LevelChunkSection section = chunk.m_7103_()[chunk.m_151564_(sy << 4)];
            for (int idx = 0; idx < biomes.length; idx++)
                section.setBiome(idx & 3, idx >> 4, idx >> 2 & 3, biomeRegistry.m_246971_(
                        ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(biomeIds.m_128778_(biomes[idx])))));
        }
        var structures = level.m_9598_().m_175515_(Registries.f_256944_);
        CompoundTag starts = tag.m_128469_("structures").m_128469_("starts"), references = tag.m_128469_("structures").m_128469_("References");
        for (String id : starts.m_128431_()) chunk.putStart(structures.m_7745_(new ResourceLocation(id)), StructureStart.loadStaticStart(context(level), starts.m_128469_(id)));
        for (String id : references.m_128431_()) for (long start : references.m_128467_(id)) chunk.addReference(structures.m_7745_(new ResourceLocation(id)), start);
        chunk.m_8092_(false);
        return chunk;
    }

    /** write: a chunk's saved tag: its position, sections (blocks where any, biomes), block entities, structure starts and references. */
    public static CompoundTag write(ServerLevel level, ChunkAccess chunk) {
        // Writes only the position, sections, block entities and structures. Minecraft's tag also
        // carries the data version, chunk status, heightmaps and more, none of which this read
        // looks for.
        CompoundTag tag = new CompoundTag();
        ChunkPos pos = chunk.m_7697_();
        tag.m_128405_("xPos", pos.f_45578_);
        tag.m_128405_("zPos", pos.f_45579_);
        ListTag sections = new ListTag();
        LevelChunkSection[] all = chunk.m_7103_();
        for (int i = 0; i < all.length; i++) {
            CompoundTag section = new CompoundTag();
            section.m_128344_("Y", (byte) chunk.m_151568_(i));
            if (!all[i].m_188008_()) {
                Map<BlockState, Integer> palette = new LinkedHashMap<>();
                int[] data = new int[4096];
                for (int idx = 0; idx < 4096; idx++) data[idx] = palette.computeIfAbsent(all[i].m_62982_(idx & 15, idx >> 8, idx >> 4 & 15), s -> palette.size());
                ListTag states = new ListTag();
                for (BlockState state : palette.keySet()) states.add(NbtUtils.m_129202_(state));
                section.m_128365_("palette", states);
                section.m_128385_("data", data);
            }
            Map<String, Integer> biomeIds = new LinkedHashMap<>();
            int[] biomes = new int[64];
            for (int idx = 0; idx < 64; idx++)
                biomes[idx] = biomeIds.computeIfAbsent(all[i].biome(idx & 3, idx >> 4, idx >> 2 & 3).m_203543_().orElseThrow().m_135782_().toString(), id -> biomeIds.size());
            ListTag palette = new ListTag();
            for (String id : biomeIds.keySet()) palette.add(StringTag.m_129297_(id));
            CompoundTag biomeTag = new CompoundTag();
            biomeTag.m_128365_("palette", palette);
            biomeTag.m_128385_("data", biomes);
            section.m_128365_("biomes", biomeTag);
            sections.add(section);
        }
        tag.m_128365_("sections", sections);
        ListTag blockEntities = new ListTag();
        for (BlockPos at : chunk.m_5928_()) blockEntities.add(chunk.m_7702_(at).m_187482_());
        tag.m_128365_("block_entities", blockEntities);
        var structures = level.m_9598_().m_175515_(Registries.f_256944_);
        CompoundTag starts = new CompoundTag(), references = new CompoundTag(), both = new CompoundTag();
        chunk.m_6633_().forEach((structure, start) -> starts.m_128365_(structures.m_7981_(structure).toString(), start.createTag(context(level), pos)));
        chunk.m_62769_().forEach((structure, from) -> references.m_128388_(structures.m_7981_(structure).toString(), from.toLongArray()));
        both.m_128365_("starts", starts);
        both.m_128365_("References", references);
        tag.m_128365_("structures", both);
        return tag;
    }

    private static StructurePieceSerializationContext context(ServerLevel level) {
        return new StructurePieceSerializationContext(level.m_7654_().m_177941_(), level.m_9598_(), level.m_215082_());
    }
}
