package dev.belnerix.statue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.faith.FaithPatron;
import dev.belnerix.faith.FaithTrialData;
import dev.belnerix.faith.FaithTrials;
import dev.belnerix.oracle.FourGodOracleProgress;
import dev.belnerix.oracle.OracleEntries;
import dev.belnerix.oracle.OracleProgression;
import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The statue artifact ritual as a player earns it: the first oracle read, Achilles' three trials, his proof offered at a pedestal before his statue, the artifact taken. */
class StatueRitualClientTest {
    private final Boot boot = Host.boot(Dist.CLIENT); // the first oracle is decoded once the client's reading overlay has shown it in full

    private void run(String... lines) {
        for (String line : lines) Console.execute(boot, line);
    }

    @Test
    void achillesThreeTrialsAndHisProofAtThePedestalBeforeHisStatueGiveTheArtifact() {
        ServerPlayer player = boot.player();
        run("/setblock 10 64 10 belnerix:oracle_offering_pedestal", "/setblock 8 64 8 belnerix:offering_pedestal", "/setblock 12 64 8 belnerix:offering_pedestal",
                "/setblock 8 64 12 belnerix:offering_pedestal", "/setblock 12 64 12 belnerix:offering_pedestal", "/tp @s 10 64 7", "useon 10 64 10", "useon 10 64 10");
        for (int i = 0; i < 60 && !OracleProgression.isDecoded(player); i++) run("tick 10", "frame");
        assertTrue(OracleProgression.isDecoded(player));

        run("/tp @s 100 63 0.5", "tick 60"); // endurance: five kinds of foes wound him, all slain by his fists
        String[] foes = {"slime ~2 ~ ~ {Size:1,Health:1f}", "ravager ~2 ~ ~ {Health:1f}", "enderman ~2 ~ ~ {Health:2f}", "warden ~2 ~ ~ {Health:2f}", "piglin ~2 ~ ~ {Health:2f}"};
        for (int kinds = 1; kinds <= foes.length; kinds++) {
            run("/summon minecraft:" + foes[kinds - 1]);
            Mob foe = boot.level.m_6443_(Mob.class, player.m_20191_().m_82400_(4), Mob::m_6084_).get(0);
            if (!(foe instanceof Slime || foe instanceof Ravager)) run("tick 10", "attack " + foe.m_19879_()); // the neutral ones turn on who hurts them
            for (int i = 0; i < 100 && FaithTrials.combatTypes(player) < kinds; i++) run("tick");
            run("tick 10", "attack " + foe.m_19879_());
            assertFalse(foe.m_6084_());
        }
        assertTrue(FaithTrialData.done(player, FaithPatron.ACHILLES, "endurance"));

        // hungry, so he no longer heals, and wounded below a fifth of his health, he sweeps ten foes down with the false spear
        run("/tp @s 100 63 20.5", "/effect give @s minecraft:hunger 2 255", "tick 40", "/effect give @s minecraft:instant_health 1 3", "tick 1",
                "/effect give @s minecraft:instant_damage 1 1", "tick 11", "/effect give @s minecraft:instant_damage 1 0", "tick 1");
        assertTrue(player.m_21223_() < 4.0F);
        run("give belnerix:achilles_spear_false", "use", "tick 25");
        Vec3 at = player.m_20182_();
        for (double[] d : new double[][] {{2, 0}, {1, 0}, {2, 1}, {2, -1}, {1, 1}, {1, -1}, {2.5, 0.5}, {2.5, -0.5}, {1, 1.5}, {1, -1.5}})
            run("/summon minecraft:enderman " + (at.f_82479_ + d[0]) + " 63 " + (at.f_82481_ + d[1]) + " {Health:1f}");
        EnderMan first = boot.level.m_6443_(EnderMan.class, new AABB(at.m_82520_(2, 0, 0), at.m_82520_(2, 1, 0)), e -> true).get(0);
        run("attack " + first.m_19879_());
        assertTrue(boot.level.m_6443_(EnderMan.class, player.m_20191_().m_82400_(4), EnderMan::m_6084_).isEmpty());
        assertTrue(FaithTrialData.allDone(player, FaithPatron.ACHILLES)); // sweep, low_health and endurance

        // his statue facing a pedestal two blocks before it; the proof handed out at his first trial offered there
        run("/tp @s 100.5 63 24.5", "tick 5", "look 100.5 63.5 30.5", "give belnerix:achilles_statue", "useon 100 62 30", "give belnerix:offering_pedestal", "useon 100 62 28");
        int proof = 0;
        while (!player.m_150109_().m_8020_(proof).m_150930_(FaithPatron.ACHILLES.proof())) proof++;
        run("select " + proof, "useon 100 63 28");
        assertTrue(player.m_21205_().m_41619_()); // the proof is taken
        assertEquals(1, StatueRitualData.get(boot.server).pending().size());
        run("tick " + (StatueRitualData.DURATION + 5));
        ArtifactItemEntity artifact = boot.level.m_6443_(ArtifactItemEntity.class, new AABB(100, 63, 28, 101, 66, 29), e -> true).get(0);
        run("/tp @s 100.5 63 27.5", "tick 3"); // he steps up to the artifact over the pedestal and takes it
        assertFalse(artifact.m_6084_());
        assertTrue(player.m_150109_().m_36063_(new ItemStack(StatueKind.ACHILLES.reward())));
        assertTrue(StatueRitualData.get(boot.server).pending().isEmpty());
        assertTrue(FaithTrialData.patron(player, FaithPatron.ACHILLES).m_128471_("legal_replica_received"));
        assertTrue(OracleProgression.fragmentEarned(player, FourGodOracleProgress.id(FaithPatron.ACHILLES, 3)));
        assertTrue(OracleProgression.storyGranted(player, OracleEntries.MORTAL_SHADOW)); // his trials done and the Stone Oath granted
    }
}
