/*
 * Checks that the Orpheus lyre's Requiem freezes a nearby enderman for longer when the held lyre
 * carries Titan forge level 2. The enderman is still frozen 150 ticks after use and released by
 * 160.
 */
package dev.belnerix.orpheus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.titan.TitanForgeLevel;
import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The lyre's Requiem with its Titan forge-level bonus. */
class LyreRequiemTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void titanLyreFreezesLongerThanItsBaseDuration() {
        Console.execute(boot, "give belnerix:orpheus_lyre");
        // Writes forge level 2 under TitanForgeLevel.KEY into the held lyre's tag before it is
        // used.
        boot.player().m_21205_().m_41784_().m_128405_(TitanForgeLevel.KEY, 2);
        Console.execute(boot, "spawn minecraft:enderman");
        // Takes the first mob found within 8 blocks of the player's block.
        Mob mob = boot.level.m_6443_(Mob.class, new AABB(boot.player().m_20183_()).m_82400_(8), m -> true).get(0);
        Console.execute(boot, "use");
        assertTrue(RequiemControl.frozen(mob));
        Console.execute(boot, "tick 150"); // 120 ticks at level 2, held 30% longer
        assertTrue(RequiemControl.frozen(mob));
        // 120 held 30 % longer is 156 ticks, which falls between this 160 and the earlier 150.
        Console.execute(boot, "tick 10");
        assertFalse(RequiemControl.frozen(mob));
    }
}
