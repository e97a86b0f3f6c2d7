package dev.belnerix.olympus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** An Olympus column placed from its item fills its 3x3 grid and falls as one when a cell of it is replaced. */
class OlympusColumnTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    private int cells() {
        int n = 0;
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(4, 63, 4), new BlockPos(6, 66, 6)))
            if (boot.level.m_8055_(p).m_60734_() instanceof OlympusColumnBlock) n++;
        return n;
    }

    @Test
    void aPlacedColumnFillsItsGridAndFallsWhenOneCellIsReplaced() { // H29
        Console.execute(boot, "give belnerix:olympus_column_base");
        Console.execute(boot, "useon 5 62 5 up");
        assertEquals(18, cells()); // 3 x 3 cells, two high
        Console.execute(boot, "/setblock 6 64 6 minecraft:stone");
        Console.execute(boot, "tick 3");
        assertEquals(0, cells());
    }
}
