package dev.belnerix.olympus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** An Olympus column placed from its item fills its 3x3 grid and falls as one when a cell of it is replaced, also when
 *  the cell changed while its chunk was unloaded: the chunk's load checks it. */
class OlympusColumnTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    private int cells() { return cells(new BlockPos(5, 63, 5)); }

    private int cells(BlockPos base) {
        int n = 0;
        for (BlockPos p : BlockPos.m_121940_(base.m_7918_(-1, 0, -1), base.m_7918_(1, 3, 1)))
            if (boot.level.m_8055_(p).m_60734_() instanceof OlympusColumnBlock) n++;
        return n;
    }

    @Test
    void aPlacedColumnFillsItsGridAndFallsWhenOneCellIsReplaced() {
        Console.execute(boot, "give belnerix:olympus_column_base");
        Console.execute(boot, "useon 5 62 5 up");
        assertEquals(18, cells()); // 3 x 3 cells, two high
        Console.execute(boot, "/setblock 6 64 6 minecraft:stone");
        Console.execute(boot, "tick 3");
        assertEquals(0, cells());
    }

    @Test
    void aColumnChangedWhileItsChunkWasAwayIsCheckedWhenThePlayerComesBack() { // chunk-load revalidation
        Console.execute(boot, "/tp @s 2005 63 2000"); // far from spawn
        Console.execute(boot, "give belnerix:olympus_column_base");
        Console.execute(boot, "useon 2005 62 2005 up");
        Console.execute(boot, "tick 10"); // the placement's own checks
        assertEquals(18, cells(new BlockPos(2005, 63, 2005)));
        LevelChunk chunk = boot.level.m_6325_(2005 >> 4, 2005 >> 4); // a cell changed with no block update, as an edited save holds it
        chunk.m_7103_()[chunk.m_151564_(64)].m_62986_(2006 & 15, 64 & 15, 2006 & 15, Blocks.f_50069_.m_49966_());
        Console.execute(boot, "/tp @s 0 63 0");
        Console.execute(boot, "tick 3");
        assertFalse(boot.level.hasChunk(2005 >> 4, 2005 >> 4)); // no one near: unloaded and saved
        Console.execute(boot, "/tp @s 2005 63 2000");
        Console.execute(boot, "tick 10"); // loaded again as the player comes near: the column is checked and falls
        assertEquals(0, cells(new BlockPos(2005, 63, 2005)));
    }
}
