package dev.belnerix.mirror.rite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.mirror.MirrorModule;
import dev.belnerix.mirror.rite.worldgen.RitePiece;
import dev.belnerix.mirror.rite.worldgen.RiteWorldgen;
import dev.belnerix.oracle.OracleEntries;
import dev.belnerix.oracle.OracleProgression;
import host.Boot;
import host.Console;
import host.Host;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** `/place structure` finds the shattered reflection sanctuary a cave mouth in the western cave layer, by its own search:
 *  the rite registers its site and its pillars, mirror and heart, and runs from the pillars through the duel to the reward.
 *  A completed rite resets without abort when its challenger leaves at once.
 *  The Shattered-Self fragment's echo points to a sanctuary that world generation made. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RiteSanctuarySiteTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    private void useAt(BlockPos block) {
        Console.execute(boot, "/tp @s " + (block.m_123341_() + 0.5) + " " + block.m_123342_() + " " + (block.m_123343_() + 2.5));
        Console.execute(boot, "useon " + block.m_123341_() + " " + block.m_123342_() + " " + block.m_123343_());
    }

    @Test
    @Order(1) // the one site the rite registers
    void placedSanctuarysRiteRunsFromItsPillarsThroughTheDuelToTheReward() {
        assertEquals(1, boot.command("/place structure belnerix:shattered_reflection_sanctuary -4400 64 0"));
        boot.tick();
        RiteData data = RiteData.get(boot.server);
        assertEquals(1, data.sites.size());
        RiteSite site = data.sites.values().iterator().next();
        assertTrue(boot.level.m_7702_(site.world(RiteSite.HEART)) instanceof RiteBlockEntity);
        ServerPlayer player = boot.player();
        CompoundTag progress = player.getPersistentData().m_128469_(OracleProgression.KEY); // the Shattered Self oracle already read
        progress.m_128379_("firstOracleDecoded", true);
        progress.m_128365_("readings", new CompoundTag());
        progress.m_128469_("readings").m_128379_(OracleEntries.SHATTERED_SELF.toString(), true);
        player.getPersistentData().m_128365_(OracleProgression.KEY, progress);
        for (BlockPos pillar : RiteSite.PILLARS) useAt(site.world(pillar));
        Console.execute(boot, "tick 10");
        assertEquals(RiteSite.State.COMBAT_START, site.state); // the four limbs fractured, the Unbroken Self stands
        UnbrokenSelf self = (UnbrokenSelf) boot.level.m_8791_(site.boss);
        BlockPos stand = site.world(new BlockPos(29, 17, 29)); // the hall's floor, ten blocks from the centre
        Console.execute(boot, "/tp @s " + (stand.m_123341_() + 0.5) + " " + stand.m_123342_() + " " + (stand.m_123343_() + 0.5));
        Console.execute(boot, "/effect give @s minecraft:absorption 60 4"); // twenty points of absorption take the first blow
        float absorption = player.m_6103_();
        for (int i = 0; i < 200 && player.m_6103_() == absorption; i++) boot.tick();
        assertTrue(player.m_6103_() < absorption); // the Unbroken Self crossed the hall and struck the player where he stood
        Console.execute(boot, "give belnerix:imagination_killer_ex"); // its verified cuts pass the duel's cap
        for (int i = 0; i < 60 && self.m_6084_(); i++) {
            Console.execute(boot, "tick 20");
            Console.execute(boot, "attack " + self.m_19879_());
        }
        Console.execute(boot, "tick 60");
        assertEquals(RiteSite.State.HEART_REASSEMBLY, site.state);
        useAt(site.world(RiteSite.HEART));
        assertTrue(player.m_150109_().f_35974_.stream().anyMatch(stack -> stack.m_150930_(MirrorModule.MIRROR.get()))); // the Shattered Mirror
    }

    @Test
    @Order(2) // after the one site above
    void aCompletedRiteIsNotAbortedWhenItsChallengerLeavesBeforeTheSiteResets() {
        RiteData data = RiteData.get(boot.server);
        Set<UUID> before = Set.copyOf(data.sites.keySet());
        assertEquals(1, boot.command("/place structure belnerix:shattered_reflection_sanctuary -4400 64 1500"));
        boot.tick();
        RiteSite site = data.sites.values().stream().filter(s -> !before.contains(s.id)).findFirst().orElseThrow();
        site.challenger = boot.player().m_20148_(); // as the heart leaves it: completed, the challenger still named
        RiteController.transition(boot.server, site, RiteSite.State.COMPLETED);
        Console.execute(boot, "/tp @s -4400 120 2500"); // he walks out within the 20 ticks
        Console.execute(boot, "tick 30");
        assertEquals(RiteSite.State.INACTIVE, site.state);
        assertEquals("", site.lastFailure); // reset as completed, not aborted
    }

    @Test
    void theFragmentsEchoPointsToAGeneratedSanctuary() { // echo locator
        Console.execute(boot, "/tp @s -4400 70 -3000");
        Console.execute(boot, "give belnerix:oracle_fragment_shattered_self");
        Console.execute(boot, "sneak on");
        Console.execute(boot, "use"); // a sneaking use of the fragment sends out the echo
        Console.execute(boot, "sneak off");
        CompoundTag record = RiteData.get(boot.server).player(boot.player().m_20148_());
        for (int i = 0; i < 200 && !record.m_128441_("Echo"); i++) boot.tick();
        BlockPos entrance = BlockPos.m_122022_(record.m_128454_("Echo"));
        Structure sanctuary = boot.level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(RiteWorldgen.ID);
        RitePiece piece = (RitePiece) boot.level.m_215010_().m_220494_(entrance, sanctuary).m_73602_().get(0);
        assertEquals(entrance, piece.site().world(RiteSite.ENTRANCE));
        assertTrue(boot.level.m_7702_(piece.site().world(RiteSite.HEART)) instanceof RiteBlockEntity); // generated with its chunk
    }
}
