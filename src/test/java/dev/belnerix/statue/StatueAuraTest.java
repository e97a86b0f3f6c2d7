/*
 * Each test sets a stone block at y 63, gives a statue item and uses it on the stone's top face.
 * It then checks one patron's effect on the player, the time, spawning, a tool or nearby crops.
 * Commands go through Console strings, and results are read straight from the level and the
 * player. Achilles is tested for his two effects and for sparing a sword, Artemis for the time of
 * day, Ares for natural hostile spawns and Hebe for regeneration and crop growth.
 */
package dev.belnerix.statue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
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
        // Using the item on the top of the stone at y 63 puts the statue one block higher, at y
        // 64.
        assertInstanceOf(StatueBlock.class, boot.level.m_8055_(new BlockPos(4, 64, 4)).m_60734_());
        Console.execute(boot, "tick 24");
        assertNotNull(boot.player().m_21124_(MobEffects.f_19600_));
        assertNotNull(boot.player().m_21124_(MobEffects.f_19606_));
    }

    @Test
    void theFirstArtemisStatueStandsOnItsPartsAndBringsNightfall() {
        Console.execute(boot, "/time set 1000");
        Console.execute(boot, "/setblock 9 63 4 minecraft:stone");
        Console.execute(boot, "give belnerix:artemis_statue");
        Console.execute(boot, "useon 9 63 4 up");
        // The Artemis statue spans several blocks. A StatuePartBlock must stand at 10 66 5, which
        // is one block east, two up and one south of the base at 9 64 4.
        assertInstanceOf(StatuePartBlock.class, boot.level.m_8055_(new BlockPos(10, 66, 5)).m_60734_());
        Console.execute(boot, "tick 80"); // the night comes over four seconds
        // Time starts at 1000. After 80 ticks, the day time modulo 24000 must lie within 2 of
        // 18000.
        assertEquals(18000L, boot.level.m_46468_() % 24000L, 2L);
    }

    @Test
    void anAresStatueKeepsOrdinaryHostilesFromSpawningNaturallyNearIt() {
        Console.execute(boot, "/setblock 40 63 4 minecraft:stone");
        Console.execute(boot, "give belnerix:ares_statue");
        boot.player().m_6021_(40.5, 64, 0.5);
        Console.execute(boot, "useon 40 63 4 up");
        // 42 64 8 is two blocks east and four south of the statue at 40 64 4, and a natural spawn
        // there is refused.
        assertEquals("refused by the position check", Console.execute(boot, "spawn minecraft:enderman 42 64 8 natural"));
        assertTrue(Console.execute(boot, "spawn minecraft:enderman 42 64 8").startsWith("spawned ")); // only natural spawns are kept away
        // At x 400, 360 blocks from the statue, the same natural spawn succeeds, so the refusal
        // depends on distance from the statue.
        assertTrue(Console.execute(boot, "spawn minecraft:enderman 400 64 8 natural").startsWith("spawned naturally "));
    }

    @Test
    void aSwordStruckNearAnAchillesStatueKeepsItsDurability() {
        Console.execute(boot, "/setblock -20 63 4 minecraft:stone");
        Console.execute(boot, "give belnerix:achilles_statue");
        boot.player().m_6021_(-19.5, 64, 0.5);
        Console.execute(boot, "useon -20 63 4 up");
        Console.execute(boot, "give minecraft:iron_sword");
        ItemStack sword = boot.player().m_21205_();
        // Each round puts the player at x, spawns a golem 2 blocks further south, waits 20 ticks
        // and attacks the golem found within 4 of the player. The far round at -300.5 comes first,
        // then the one beside the statue at -20 64 4.
        for (double x : new double[] {-300.5, -19.5}) { // far from the statue, then beside it
            boot.player().m_6021_(x, 64, 0.5);
            Console.execute(boot, "spawn minecraft:iron_golem " + x + " 64 2.5");
            Console.execute(boot, "tick 20");
            Console.execute(boot, "attack " + boot.level.m_6443_(IronGolem.class, boot.player().m_20191_().m_82400_(4), e -> true).get(0).m_19879_());
        }
        // The sword stack is read once before the loop, so both rounds wear the same stack, and a
        // value of 1 means only one blow counted.
        assertEquals(1, sword.m_41773_()); // only the blow far away wore it
    }

    @Test
    void aHebeStatueRegeneratesThePlayerAndQuickensItsCrops() {
        Console.execute(boot, "/setblock 0 63 -40 minecraft:stone");
        Console.execute(boot, "give belnerix:hebe_statue");
        boot.player().m_6021_(0.5, 64, -36.5);
        Console.execute(boot, "useon 0 63 -40 up");
        // Two 16 by 16 fields at y 64 share z -64 to -49. The near one spans x -16 to -1, close to
        // the statue at 0 64 -40, and the far one spans x 496 to 511.
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) { // a field beside the statue and one far away
            boot.level.m_46597_(new BlockPos(-16 + x, 64, -64 + z), Blocks.f_50092_.m_49966_());
            boot.level.m_46597_(new BlockPos(496 + x, 64, -64 + z), Blocks.f_50092_.m_49966_());
        }
        // 1200 ticks run before the effect and the crop ages are read.
        Console.execute(boot, "tick 1200");
        assertNotNull(boot.player().m_21124_(MobEffects.f_19605_));
        int near = 0, far = 0;
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            // Sums the age property over all 256 blocks of each field.
            near += boot.level.m_8055_(new BlockPos(-16 + x, 64, -64 + z)).m_61143_(CropBlock.f_52244_);
            far += boot.level.m_8055_(new BlockPos(496 + x, 64, -64 + z)).m_61143_(CropBlock.f_52244_);
        }
        // The near field's total age must be more than twice the far one's. The failure message
        // prints both totals.
        assertTrue(near > 2 * far, near + " near, " + far + " far");
    }
}
