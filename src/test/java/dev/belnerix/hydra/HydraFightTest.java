package dev.belnerix.hydra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.forge.growth.ForgeChallengeData;
import host.Boot;
import host.Console;
import host.Host;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Hydra boss: spawned by the command a player types; its guard life refusing hits, its venom settled as fixed damage. */
class HydraFightTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    private List<HydraEntity> hydrasNear(Vec3 at) {
        return boot.level.m_6443_(HydraEntity.class, new AABB(at, at).m_82400_(1.0), e -> true);
    }

    @Test
    void spawnCommandTypedByThePlayerSpawnsTheHydra() {
        Vec3 at = boot.player().m_20182_();
        assertEquals(1, boot.command("/belnerix hydra spawn"));
        List<HydraEntity> spawned = hydrasNear(at);
        assertEquals(1, spawned.size());
        assertEquals(at, spawned.get(0).m_20182_());
        assertEquals(600.0F, spawned.get(0).m_21233_());
        // with a position argument the boss goes there instead
        assertEquals(1, boot.command("/belnerix hydra spawn 40 70 -40"));
        assertEquals(1, hydrasNear(new Vec3(40, 70, -40)).size());
    }

    @Test
    void hydraGuardRefusesHitsForTwentyTicksAfterOneLands() {
        boot.command("/belnerix hydra spawn 0 70 -20");
        HydraEntity hydra = hydrasNear(new Vec3(0, 70, -20)).get(0);
        DamageSource fire = boot.level.m_269111_().m_269549_(); // fire is never confiscated
        assertTrue(hydra.m_6469_(fire, 30.0F));
        float afterFirst = hydra.m_21223_();
        assertTrue(afterFirst < 600.0F);
        assertEquals(20, hydra.defense.remaining());
        boot.tick();
        hydra.f_19802_ = 0;
        assertFalse(hydra.m_6469_(fire, 30.0F));
        assertEquals(afterFirst, hydra.m_21223_());
        assertFalse(hydra.m_6469_(fire, Float.POSITIVE_INFINITY)); // abnormal amounts never count
        for (int i = 0; i < 20; i++) boot.tick();
        hydra.f_19802_ = 0;
        assertTrue(hydra.m_6469_(fire, 30.0F));
        assertTrue(hydra.m_21223_() < afterFirst);
    }

    @Test
    void aTailCutShortByItsTargetLeavingReturnsTheHydraToIdle() {
        boot.tick(); // a game time past 0
        boot.command("/belnerix hydra spawn 600 70 -60"); // away from where the other tests look
        HydraEntity hydra = hydrasNear(new Vec3(600, 70, -60)).get(0);
        ServerPlayer player = boot.player();
        Vec3 was = player.m_20182_();
        player.m_6021_(600.5, 70, -57);
        long now = boot.level.m_46467_();
        assertTrue(hydra.combat.requestTail(player, now));
        hydra.combat.tick(player, now);
        assertEquals("TAIL", hydra.combat.state);
        hydra.combat.tick(null, now + 1); // the target is gone mid-sweep
        assertFalse(hydra.combat.busy());
        assertEquals("IDLE", hydra.combat.state);
        player.m_6021_(was.f_82479_, was.f_82480_, was.f_82481_);
    }

    @Test
    void lernaeanBurstDealsATenthOfMaxHealthWhateverTheRawAmount() {
        for (int i = 0; i < 60; i++) boot.tick(); // a player who just joined is invulnerable for 3 seconds
        boot.command("/belnerix hydra spawn 0 70 20");
        HydraEntity hydra = hydrasNear(new Vec3(0, 70, 20)).get(0);
        ServerPlayer player = boot.player();
        player.m_21153_(20.0F);
        player.f_19802_ = 0;
        // a burst's ordinary part is dropped and its fixed tenth of max health (2 of 20) settled instead
        player.m_6469_(new HydraStrike(hydra, player, true), 10.0F);
        assertEquals(18.0F, player.m_21223_(), 1e-4);
        // a plain strike stays ordinary damage
        player.f_19802_ = 0;
        player.m_6469_(new HydraStrike(hydra, player, false), 5.0F);
        assertEquals(13.0F, player.m_21223_(), 1e-4);
    }

    @Test
    void aLernaHydraGrowsByTheChallengersVictoriesAndIsResetWhenHeLogsOut() { // growth by victories, reset on logout
        boot.command("/place structure belnerix:lerna_marsh 3000 64 3000");
        boot.player().m_6021_(3000.5, 63, 3040.5);
        for (int i = 0; i < 40; i++) boot.tick();
        HydraEntity hydra = boot.level.m_6443_(HydraEntity.class, new AABB(3000, 64, 3000, 3001, 65, 3001).m_82400_(64), h -> true).get(0);
        ForgeChallengeData challenges = ForgeChallengeData.get(boot.server);
        challenges.award(boot.player().m_20148_(), "hydra");
        challenges.award(boot.player().m_20148_(), "hydra"); // two victories: the next Hydra is a fifth stronger
        double base = hydra.m_21051_(Attributes.f_22276_).m_22115_();
        boot.player().m_6021_(hydra.m_20185_(), hydra.m_20186_(), hydra.m_20189_() - 3);
        Console.execute(boot, "attack " + hydra.m_19879_());
        assertEquals(base * 1.2, hydra.m_21051_(Attributes.f_22276_).m_22115_(), 1e-6);
        assertEquals(1, challenges.encounters.size());
        Console.execute(boot, "logout");
        boot.tick();
        assertTrue(challenges.encounters.isEmpty()); // the interrupted attempt is reset
        Console.execute(boot, "login");
    }
}
