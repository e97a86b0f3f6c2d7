/*
 * Two checks on the spring knowledge profile. In the first, carrying an amethyst shard sets the
 * SEEN flag within twenty ticks, and a later check returns false. In the second, a placed Achilles
 * statue and the Koronai central square are each recorded under "discoveries" once the player has
 * been near them for a hundred ticks.
 */
package dev.belnerix.castalia.knowledge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Castalian Spring's amethyst introduction: told once, the first time a shard is carried. */
class AmethystIntroductionJobsTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void carryingAnAmethystShardTellsTheIntroductionOnce() {
        ServerPlayer player = boot.player();
        // Forty ticks without a shard give the periodic check several chances to run, so the false
        // flag shows it does not fire on an empty inventory.
        for (int i = 0; i < 40; i++) boot.tick();
        assertFalse(SpringKnowledge.profile(player).m_128471_(AmethystIntroduction.SEEN)); // no shard, no story
        Console.execute(boot, "give minecraft:amethyst_shard");
        for (int i = 0; i < 20; i++) boot.tick(); // checked once a second
        assertTrue(SpringKnowledge.profile(player).m_128471_(AmethystIntroduction.SEEN));
        assertFalse(AmethystIntroduction.check(player)); // never again
    }

    @Test
    void aPlacedStatueAndTheKoronaiSquareAreDiscoveredByStandingNearThem() {
        ServerPlayer player = boot.player();
        Console.execute(boot, "/setblock 4 63 4 minecraft:stone");
        Console.execute(boot, "give belnerix:achilles_statue");
        Console.execute(boot, "useon 4 63 4 up");
        Console.execute(boot, "tick 100"); // looked for every 100 ticks
        assertTrue(SpringKnowledge.profile(player).m_128469_("discoveries").m_128471_("statue_achilles"));
        // The square is placed far to the west. Its chunk is found by shifting the block x right
        // by four: -4400 >> 4 gives chunk x -275. The structure start recorded in that chunk
        // yields the block the player is moved onto.
        boot.command("/place structure belnerix:koronai_central_square -4400 64 0");
        Structure koronai = boot.level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(new ResourceLocation("belnerix", "koronai_central_square"));
        BlockPos square = boot.level.m_6325_(-4400 >> 4, 0).m_213652_(koronai).m_73601_().m_162394_();
        player.m_6021_(square.m_123341_() + 0.5, square.m_123342_(), square.m_123343_() + 0.5);
        Console.execute(boot, "tick 100");
        assertTrue(SpringKnowledge.profile(player).m_128469_("discoveries").m_128471_("coronai"));
    }
}
