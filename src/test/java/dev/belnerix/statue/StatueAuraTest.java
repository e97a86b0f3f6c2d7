package dev.belnerix.statue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** A statue placed from its item gives the players near it its patron's aura (Achilles: strength and resistance). */
class StatueAuraTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void placedAchillesStatueStrengthensThePlayerNearIt() {
        Console.execute(boot, "/setblock 4 63 4 minecraft:stone");
        Console.execute(boot, "give belnerix:achilles_statue");
        Console.execute(boot, "useon 4 63 4 up");
        assertInstanceOf(StatueBlock.class, boot.level.m_8055_(new BlockPos(4, 64, 4)).m_60734_());
        Console.execute(boot, "tick 24");
        assertNotNull(boot.player().m_21124_(MobEffects.f_19600_));
        assertNotNull(boot.player().m_21124_(MobEffects.f_19606_));
    }

    @Test
    void theFirstArtemisStatueStandsOnItsPartsAndBringsNightfall() { // D16
        Console.execute(boot, "/time set 1000");
        Console.execute(boot, "/setblock 9 63 4 minecraft:stone");
        Console.execute(boot, "give belnerix:artemis_statue");
        Console.execute(boot, "useon 9 63 4 up");
        assertInstanceOf(StatuePartBlock.class, boot.level.m_8055_(new BlockPos(10, 66, 5)).m_60734_());
        Console.execute(boot, "tick 80"); // the night comes over four seconds
        assertEquals(18000L, boot.level.m_46468_() % 24000L, 2L);
    }
}
