/*
 * Handles chunk load events by deferring a scan onto the executor returned by m_7654_. When the
 * deferred task runs, it first re-checks the chunk's coordinates through m_7232_. It then walks
 * only the sections that m_63002_ accepts for an OlympusColumnBlock predicate. It passes every
 * matching block and its world position to m_186460_.
 */
package dev.belnerix.olympus;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Schedules a tick for every column block in a chunk once it has loaded on the server. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class ColumnChunkValidation {
    @SubscribeEvent
    public static void load(ChunkEvent.Load event) {
        // Client levels and chunks that are not LevelChunk instances are ignored.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk)) return;
        level.m_7654_().execute(() -> {
            // The task runs later than the event, so the chunk is checked again at run time. If
            // the check fails, the task does nothing.
            if (!level.m_7232_(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_)) return;
            LevelChunkSection[] sections = chunk.m_7103_();
            for (int section = 0; section < sections.length; section++) {
                LevelChunkSection current = sections[section];
                // The section-level test skips the full 16×16×16 scan of 4096 cells when a section
                // is ruled out.
                if (!current.m_63002_(s -> s.m_60734_() instanceof OlympusColumnBlock)) continue;
                // Converts the section index to a block height by multiplying by 16. For example,
                // a value of 3 gives base 48, so local y 5 maps to world y 53.
                int base = chunk.m_151568_(section) * 16;
                for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) {
                    BlockState state = current.m_62982_(x, y, z);
                    if (state.m_60734_() instanceof OlympusColumnBlock column) {
                        level.m_186460_(new BlockPos(chunk.m_7697_().m_45604_() + x, base + y, chunk.m_7697_().m_45605_() + z), column, 5);
                    }
                }
            }
        });
    }
}
