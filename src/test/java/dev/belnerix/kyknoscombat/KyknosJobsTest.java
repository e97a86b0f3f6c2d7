package dev.belnerix.kyknoscombat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.bosscore.BossCore;
import dev.belnerix.bosscore.BossRuntime;
import dev.belnerix.bosscore.BossState;
import dev.belnerix.oracle.OracleEntries;
import dev.belnerix.oracle.OracleProgression;
import host.Boot;
import host.Console;
import host.Host;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** Kyknos, as the player meets it: spawned by command, fighting, taking capped hits, its boss core and its death. */
class KyknosJobsTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    /** Each test fights at its own spot, away from the bosses the others left (a guarded boss cannot be discarded). */
    private KyknosFighter spawnAt(double x) {
        if (!boot.player().m_6084_()) boot.server.m_6846_().respawn(boot.player(), false); // an earlier fight may have killed him
        ServerPlayer player = boot.player();
        player.m_150109_().m_6211_(); // empty-handed, whatever an earlier test gave
        player.m_6021_(x + 0.5, 63, 0.5);
        player.m_21153_(player.m_21233_());
        for (int i = 0; i < 60; i++) boot.tick(); // a joined player is invulnerable for 3 seconds
        assertEquals(1, boot.command("/belnerix kyknos spawn"));
        List<KyknosFighter> near = boot.level.m_6443_(KyknosFighter.class, player.m_20191_().m_82400_(8), e -> true);
        assertEquals(1, near.size());
        return near.get(0);
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) boot.tick();
    }

    @Test
    void spawnCommandPlacesKyknosFourBlocksAlongTheLookWithTheTide() {
        KyknosFighter kyknos = spawnAt(0);
        Vec3 expected = boot.player().m_20182_().m_82549_(boot.player().m_20154_().m_82542_(4, 0, 4));
        assertTrue(kyknos.m_20182_().m_82554_(expected) < 1e-6, () -> kyknos.m_20182_() + " vs " + expected);
        assertEquals(400.0F, kyknos.m_21233_());
        assertEquals(400.0F, kyknos.m_21223_());
        assertTrue(kyknos.m_21023_(CombatMod.CALL_OF_TIDE.get()));
    }

    @Test
    void kyknosChasesAndStrikesThePlayerLayingTheTideOnHim() {
        KyknosFighter kyknos = spawnAt(1000);
        ServerPlayer player = boot.player();
        player.m_6021_(1000.5, 63, -6.5); // out of reach: it must close in first
        player.getPersistentData().m_128473_(TideErosion.KEY); // whatever an earlier fight left
        player.m_21051_(Attributes.f_22276_).m_22100_(100); // a heavy strike may take 20 at once: live through it
        player.m_21153_(100);
        float before = player.m_21223_();
        for (int i = 0; i < 200 && !player.getPersistentData().m_128441_(TideErosion.KEY); i++) boot.tick();
        assertTrue(player.m_21223_() < before, "Kyknos never struck");
        assertTrue(kyknos.hits + kyknos.slash.contacts > 0); // a melee strike or a tide slash
        assertTrue(player.m_21023_(CombatMod.CALL_OF_TIDE.get()) // laid on him, or held as his owned affliction
                || dev.belnerix.combat.OwnedEffectStorage.get(player, CombatMod.CALL_OF_TIDE.get()) != null);
        assertEquals(40, player.getPersistentData().m_128469_(TideErosion.KEY).m_128451_("Remaining"));
        player.m_21051_(Attributes.f_22276_).m_22100_(20);
    }

    @Test
    void ordinaryHitsAreCappedAtFourPercentAndOpenTheirOwnTwentyTickWindow() {
        KyknosFighter kyknos = spawnAt(2000);
        boot.player().m_6021_(2300.5, 63, 0.5); // no challenger near: only the test's hits land
        DamageSource fire = boot.level.m_269111_().m_269549_();
        assertTrue(kyknos.m_6469_(fire, 100.0F));
        assertEquals(384.0F, kyknos.m_21223_(), 1e-3); // 4 % of 400
        kyknos.f_19802_ = 0; // past vanilla's own invulnerability: Kyknos's window still refuses
        assertFalse(kyknos.m_6469_(fire, 100.0F));
        assertTrue(kyknos.lastIncoming.contains("decision=independent_iframe"), kyknos.lastIncoming);
        assertEquals(384.0F, kyknos.m_21223_(), 1e-3);
        ticks(20);
        kyknos.f_19802_ = 0;
        assertTrue(kyknos.m_6469_(fire, 5.0F));
        assertEquals(379.0F, kyknos.m_21223_(), 1e-3); // up to 2 % a hit lands whole
        ticks(20);
        kyknos.f_19802_ = 0;
        assertTrue(kyknos.m_6469_(fire, 12.0F));
        assertEquals(370.0F, kyknos.m_21223_(), 1e-3); // past 2 % only a quarter of the excess: 8 + 1
        // non-finite and absurd amounts are illegal; health writes from outside are refused
        ticks(20);
        kyknos.f_19802_ = 0;
        assertFalse(kyknos.m_6469_(fire, Float.NaN));
        assertFalse(kyknos.m_6469_(fire, 1.0e30F));
        kyknos.m_21153_(10.0F);
        assertEquals(370.0F, kyknos.m_21223_(), 1e-3);
    }

    @Test
    void exHitsTakeKyknosThroughTheHalfPhaseHoldToDeath() {
        KyknosFighter kyknos = spawnAt(3000);
        ServerPlayer player = boot.player();
        // the boss must be the player's to credit the oracle: a decoded first oracle and the Mortal Shadow read
        OracleProgression.state(player).m_128379_("firstOracleDecoded", true);
        CompoundTag readings = new CompoundTag();
        readings.m_128379_(OracleEntries.MORTAL_SHADOW.toString(), true);
        OracleProgression.state(player).m_128365_("readings", readings);
        Console.execute(boot, "give belnerix:imagination_killer_ex");
        float before = kyknos.m_21223_();
        while (kyknos.m_21223_() >= 200.0F) {
            ticks(20);
            player.m_6021_(kyknos.m_20185_(), kyknos.m_20186_(), kyknos.m_20189_() - 2);
            Console.execute(boot, "attack " + kyknos.m_19879_());
            assertTrue(before - kyknos.m_21223_() >= 80.0F, kyknos.lastIncoming); // EX: at least a fifth of max health a hit
            before = kyknos.m_21223_();
        }
        // under half: the half phase holds, no hit lands while it charges
        ticks(1);
        assertTrue(kyknos.presentationProtected());
        assertTrue(kyknos.stages.halfSeen());
        assertFalse(kyknos.m_6469_(boot.level.m_269111_().m_269549_(), 10.0F));
        assertEquals(before, kyknos.m_21223_());
        for (int i = 0; i < 400 && kyknos.presentationProtected(); i++) boot.tick();
        assertFalse(kyknos.presentationProtected());
        // the last hits kill it, and the oracle's boss-death hook credits the player
        for (int i = 0; i < 6 && kyknos.m_6084_(); i++) {
            ticks(20);
            player.m_6021_(kyknos.m_20185_(), kyknos.m_20186_(), kyknos.m_20189_() - 2);
            Console.execute(boot, "attack " + kyknos.m_19879_());
        }
        assertFalse(kyknos.m_6084_(), kyknos.lastIncoming);
        assertTrue(OracleProgression.state(player).toString().contains("boss_defeated:1b")
                || OracleProgression.storyGranted(player, OracleEntries.UNQUENCHED_FLAME), String.valueOf(OracleProgression.state(player)));
        ticks(50);
        assertTrue(kyknos.m_213877_()); // the body goes after its death animation
    }

    @Test
    void belowAFifthKyknosRegainsTwoEveryTwentyTicksButNeverPastAFifth() {
        KyknosFighter kyknos = spawnAt(5000);
        boot.player().m_6021_(5300.5, 63, 0.5); // no challenger near: only the test's hits land
        DamageSource fire = boot.level.m_269111_().m_269549_();
        for (int i = 0; i < 100 && kyknos.m_21223_() >= 80.0F; i++) {
            ticks(20);
            kyknos.f_19802_ = 0;
            kyknos.m_6469_(fire, 16.0F); // refused while the half phase holds
        }
        float low = kyknos.m_21223_();
        assertTrue(low < 80.0F && low > 60.0F, kyknos.lastIncoming);
        for (int i = 0; i < 400 && kyknos.m_21223_() < 80.0F; i++) boot.tick();
        assertEquals(80.0F, kyknos.m_21223_(), 1e-3);
        ticks(60);
        assertEquals(80.0F, kyknos.m_21223_(), 1e-3);
    }

    /** A direct player blow: Kyknos confiscates most of them by a roll (80 %, 90 % under pressure); tries until one lands. */
    private static boolean landed(KyknosFighter kyknos, DamageSource blow, float amount) {
        for (int i = 0; i < 200; i++) {
            if (kyknos.m_6469_(blow, amount)) return true;
            if (!kyknos.lastIncoming.contains("decision=passive_confiscation")) return false;
        }
        return false;
    }

    @Test
    void plainArrowsAreRefusedAndAnActiveGuardParriesOnlyWhatComesFromTheFront() {
        KyknosFighter kyknos = spawnAt(6000);
        ServerPlayer player = boot.player();
        player.m_6021_(6300.5, 63, 0.5); // the guard is commanded, not chosen: keep the boss idle
        ticks(10);
        Arrow arrow = EntityType.f_20548_.m_20615_(boot.level);
        arrow.m_6034_(kyknos.m_20185_(), kyknos.m_20186_() + 1, kyknos.m_20189_() + 3);
        assertFalse(kyknos.m_6469_(boot.level.m_269111_().m_269418_(arrow, player), 5.0F));
        assertTrue(kyknos.lastIncoming.contains("decision=projectile"), kyknos.lastIncoming);
        assertEquals(400.0F, kyknos.m_21223_());

        kyknos.m_146922_(0); // facing +z
        assertTrue(kyknos.request(ActionCatalog.Action.GUARD)); // what "/belnerix kyknos guard" asks
        for (int i = 0; i < 40 && !ActionCatalog.GUARD.active(kyknos.actions.elapsed(boot.level.m_46467_())); i++) boot.tick();
        int blocks = kyknos.blocks;
        DamageSource blow = boot.level.m_269111_().m_269075_(player);
        player.m_6021_(kyknos.m_20185_(), kyknos.m_20186_(), kyknos.m_20189_() + 2);
        assertFalse(kyknos.m_6469_(blow, 5.0F));
        assertTrue(kyknos.lastIncoming.contains("decision=active_guard"), kyknos.lastIncoming);
        assertEquals(blocks + 1, kyknos.blocks);
        player.m_6021_(kyknos.m_20185_(), kyknos.m_20186_(), kyknos.m_20189_() - 2);
        assertTrue(landed(kyknos, blow, 5.0F), kyknos.lastIncoming);
        assertTrue(kyknos.m_21223_() < 400.0F);
    }

    @Test
    void bossCoreAnchorsKyknosTargetsItsAttackerAndReturnsWhenTheChallengerIsGone() {
        KyknosFighter kyknos = spawnAt(4000);
        BossRuntime core = BossCore.of(kyknos);
        ServerPlayer player = boot.player();
        Vec3 home = kyknos.m_20182_();
        boot.tick();
        assertEquals(home, core.anchor);
        assertTrue(core.radius > 0);
        assertTrue(landed(kyknos, boot.level.m_269111_().m_269075_(player), 4.0F), kyknos.lastIncoming);
        boot.tick();
        assertEquals(player, kyknos.m_5448_());
        assertTrue(core.state == BossState.COMBAT || core.state == BossState.ALERT, String.valueOf(core.state));
        assertFalse(core.threats().isEmpty());
        // the challenger leaves the territory: it drops the fight and goes home
        player.m_6021_(4500.5, 63, 0.5);
        for (int i = 0; i < 100 && kyknos.m_5448_() != null; i++) boot.tick();
        assertNull(kyknos.m_5448_());
        assertTrue(core.state == BossState.RETURNING || core.state == BossState.PATROLLING, String.valueOf(core.state));
        assertNotNull(core.anchor);
        assertEquals(home, core.anchor);
    }
}
