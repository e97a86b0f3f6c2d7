/*
 * Runs two console-driven checks on the underworld blocks. A mourning lamp item used on top of
 * stone places the lamp above it, and a second, empty-handed use changes its block state. An altar
 * upper half set on its own is gone after three ticks.
 */
package dev.belnerix.underworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/**
 * Underworld blocks placed from their items; an empty-handed right-click cycles the mourning lamp's light;
 * the scheduled consistency check removes a stray altar half.
 */
class UnderworldBlocksTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void placedLampCyclesItsLightWhenUsedEmptyHanded() {
        Console.execute(boot, "/setblock 2 63 2 minecraft:stone");
        Console.execute(boot, "give belnerix:underworld_mourning_lamp");
        // The reply reports an empty hand, so placing the lamp used up the given item, and the
        // next useon on the lamp is made empty-handed.
        assertEquals("used on minecraft:stone at 2 63 2; holding nothing", Console.execute(boot, "useon 2 63 2 up"));
        BlockPos lamp = new BlockPos(2, 64, 2);
        BlockState placed = boot.level.m_8055_(lamp);
        assertEquals(UnderworldRegistry.MOURNING_LAMP.get(), placed.m_60734_());
        Console.execute(boot, "useon 2 64 2");
        // Compares whole block states, so a change to any property counts as a cycle.
        assertNotEquals(placed, boot.level.m_8055_(lamp));
    }

    @Test
    void scheduledCheckRemovesAnAltarUpperHalfWithoutItsLowerHalf() {
        // Sets only the upper half, with no lower half below it, the case the scheduled check must
        // clean up.
        Console.execute(boot, "/setblock 4 64 4 belnerix:orpheus_lyre_altar[half=upper]");
        BlockPos upper = new BlockPos(4, 64, 4);
        assertEquals(UnderworldRegistry.LYRE_ALTAR.get(), boot.level.m_8055_(upper).m_60734_());
        Console.execute(boot, "tick 3");
        assertTrue(boot.level.m_8055_(upper).m_60795_());
    }
}
