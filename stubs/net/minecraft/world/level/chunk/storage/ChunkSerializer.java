// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.ChunkSerializer: reads and writes chunks as NBT (block sections and structure data).
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;

public class ChunkSerializer {
    /** read: a proto chunk from its saved tag (sections as palette + index lists). */
    public static ProtoChunk m_188230_(ServerLevel level, PoiManager poi, ChunkPos pos, CompoundTag tag) {
        ProtoChunk chunk = new ProtoChunk(pos, level);
        ListTag sections = tag.m_128437_("sections", 10);
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag s = sections.m_128728_(i);
            int sy = s.m_128445_("Y");
            ListTag palette = s.m_128437_("palette", 10);
            int[] data = s.m_128465_("data");
            List<BlockState> states = new ArrayList<>();
            for (int p = 0; p < palette.size(); p++) states.add(NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), palette.m_128728_(p)));
            for (int idx = 0; idx < data.length && idx < 4096; idx++) {
                if (data[idx] < 0 || data[idx] >= states.size()) continue;
                chunk.setBlockState(new BlockPos(pos.m_45604_() + (idx & 15), (sy << 4) + (idx >> 8), pos.m_45605_() + (idx >> 4 & 15)), states.get(data[idx]), false);
            }
        }
        chunk.m_8092_(false);
        return chunk;
    }
}
