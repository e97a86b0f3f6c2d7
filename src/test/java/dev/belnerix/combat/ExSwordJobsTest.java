/*
 * Gives the player the Imagination Killer EX sword through console commands and checks its effects
 * on the server. It covers attribute bonuses while held, a boss hit fixed at a fifth of max
 * health, a wave on every third charged swing whose hit opens an ExRift sized by RiftConfig, and a
 * swing count that restarts on a new stack. It also covers the holder's damage limits, refused
 * harmful effects and health recovery. Each test works at its own x coordinate so that mobs and
 * waves from other tests stay out of range.
 */
package dev.belnerix.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.ModEntities;
import dev.belnerix.entity.SwordWaveEntity;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.rift.ExRift;
import dev.belnerix.rift.RiftConfig;
import dev.belnerix.rift.RiftNetwork;
import host.Boot;
import host.Console;
import host.Host;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeMod;
import org.junit.jupiter.api.Test;

/** The Imagination Killer EX sword: what holding it gives, its hits, waves and rifts, and how it protects its holder. */
class ExSwordJobsTest {
    /**
     * One booted dedicated-server host per test instance; the player may carry health or death
     * over from an earlier test.
     */
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    private ServerPlayer freshPlayerAt(double x) {
        // A dead player is respawned first, since every later step needs a living one.
        if (!boot.player().m_6084_()) boot.server.m_6846_().respawn(boot.player(), false); // an earlier fight may have killed him
        ServerPlayer player = boot.player();
        player.m_150109_().m_6211_();
        player.m_6021_(x + 0.5, 63, 0.5);
        player.m_146922_(0); // looking along +z
        // Sixty ticks, three seconds at twenty ticks each, let the teleport settle before the test
        // acts.
        for (int i = 0; i < 60; i++) boot.tick();
        return player;
    }

    /** A sturdy mob at a point: 1000 health takes many EX hits. */
    private EnderMan target(double x, double z) {
        // An enderman is used here because its health and max health are both raised to 1000
        // below.
        EnderMan mob = EntityType.f_20566_.m_20615_(boot.level);
        mob.m_6034_(x, 63, z);
        boot.level.m_7967_(mob);
        // The max health is raised before the current health, since health set above the old
        // maximum of an enderman would be clamped.
        mob.m_21051_(Attributes.f_22276_).m_22100_(1000);
        mob.m_21153_(1000);
        return mob;
    }

    /**
     * Twenty ticks between swings let the attack charge refill, so each swing counts as a full
     * one.
     */
    private void charge() {
        for (int i = 0; i < 20; i++) boot.tick();
    }

    @Test
    void heldInTheMainHandTheSwordGivesArmorToughnessHealthReachAndDamage() {
        ServerPlayer player = freshPlayerAt(0);
        // Without the sword the player has the base max health of 20.
        assertEquals(20.0F, player.m_21233_());
        Console.execute(boot, "give belnerix:imagination_killer_ex");
        boot.tick();
        // Holding the sword gives armor 20, toughness 20, max health 40, reach 5 and attack damage
        // 20.
        assertEquals(20, player.m_21230_());
        assertEquals(20.0, player.m_21133_(Attributes.f_22285_));
        assertEquals(40.0F, player.m_21233_());
        assertEquals(5.0, player.m_21133_(ForgeMod.ENTITY_REACH.get()));
        assertEquals(20.0, player.m_21133_(Attributes.f_22281_)); // 1 + netherite 4 + 15
        // put away into the inventory: all of it goes
        Console.execute(boot, "give minecraft:arrow");
        boot.tick();
        assertEquals(0, player.m_21230_());
        assertEquals(20.0F, player.m_21233_());
        assertEquals(3.0, player.m_21133_(ForgeMod.ENTITY_REACH.get()));
    }

    @Test
    void exHitOnABossTakesAFifthOfItsMaxHealthEvenUncharged() {
        ServerPlayer player = freshPlayerAt(1000);
        assertEquals(1, boot.command("/belnerix kyknos spawn"));
        KyknosFighter kyknos = boot.level.m_6443_(KyknosFighter.class, player.m_20191_().m_82400_(8), e -> true).get(0);
        Console.execute(boot, "give belnerix:imagination_killer_ex");
        // The attack comes straight after the give, with no ticks of charge in between.
        Console.execute(boot, "attack " + kyknos.m_19879_()); // no charge at all: 4 % of its health is the cap of others
        // If the boss has 400 health, a fifth is 80 and 320 remains; lastIncoming is shown as the
        // failure message.
        assertEquals(320.0F, kyknos.m_21223_(), 1e-3, kyknos.lastIncoming);
    }

    @Test
    void everyThirdFullSwingReleasesAWaveWhoseHitOpensARiftSizedByTheServerConfig() {
        ServerPlayer player = freshPlayerAt(2000);
        // The near mob is 3 blocks ahead along z and the far one 9 blocks ahead, both on the
        // player's line.
        EnderMan near = target(2000.5, 3.5), far = target(2000.5, 9.5);
        Console.execute(boot, "give belnerix:imagination_killer_ex");
        for (int swing = 1; swing <= 3; swing++) {
            charge();
            // Each hit can push the player, so he is put back on the same spot before every swing.
            player.m_6021_(2000.5, 63, 0.5); // square in front of both, however the hits pushed him
            Console.execute(boot, "attack " + near.m_19879_());
            // Waves are counted in a box grown by 30 blocks around the player.
            int waves = boot.level.m_6443_(SwordWaveEntity.class, player.m_20191_().m_82400_(30), e -> true).size();
            // Swings 1 and 2 leave no wave, and swing 3 leaves exactly one.
            assertEquals(swing == 3 ? 1 : 0, waves, "waves after swing " + swing);
        }
        float nearHealth = near.m_21223_(), farHealth = far.m_21223_();
        // Waits up to ten ticks for the wave to reach the far mob, stopping as soon as its health
        // drops.
        for (int i = 0; i < 10 && far.m_21223_() == farHealth; i++) boot.tick(); // the wave flies on through both
        assertTrue(near.m_21223_() < nearHealth);
        assertTrue(far.m_21223_() < farHealth);
        // Both mobs were hit, but only one rift remains active.
        assertEquals(1, ExRift.active(boot.server)); // the newest hit's rift replaced the first
        RiftNetwork.State rift = ExRift.state(boot.server);
        assertEquals(RiftConfig.WIDTH.get().floatValue(), rift.width());
        assertEquals(RiftConfig.LIFE.get().intValue(), rift.life());
        // The rift's centre lies within 3 blocks of the far mob, the latest mob the wave hit.
        assertTrue(rift.center().m_82554_(far.m_20182_()) < 3.0);
        // LIFE + 1 ticks take the rift past its configured lifetime.
        for (int i = 0; i <= RiftConfig.LIFE.get(); i++) boot.tick();
        assertEquals(0, ExRift.active(boot.server)); // closes at the end of its life
    }

    @Test
    void aSwordSwappedForAnotherStartsTheSwingCountOver() {
        ServerPlayer player = freshPlayerAt(5000);
        EnderMan mob = target(5000.5, 3.5);
        Console.execute(boot, "give belnerix:imagination_killer_ex");
        // Two charged swings with the first stack bring its count to two.
        for (int swing = 0; swing < 2; swing++) { charge(); player.m_6021_(5000.5, 63, 0.5); Console.execute(boot, "attack " + mob.m_19879_()); }
        // Giving the sword again puts a different stack into the hand.
        Console.execute(boot, "give belnerix:imagination_killer_ex"); // a new stack in the hand
        charge();
        player.m_6021_(5000.5, 63, 0.5);
        Console.execute(boot, "attack " + mob.m_19879_());
        // The third swing overall is only the first for the new stack, so no wave appears.
        assertTrue(boot.level.m_6443_(SwordWaveEntity.class, player.m_20191_().m_82400_(30), e -> true).isEmpty());
        for (int swing = 0; swing < 2; swing++) { charge(); player.m_6021_(5000.5, 63, 0.5); Console.execute(boot, "attack " + mob.m_19879_()); }
        // Two more swings make three for the new stack, and exactly one wave appears.
        assertEquals(1, boot.level.m_6443_(SwordWaveEntity.class, player.m_20191_().m_82400_(30), e -> true).size());
    }

    @Test
    void theHolderTakesAHundredthOfAFallAndNothingOfAKillCommandsDamage() {
        ServerPlayer player = freshPlayerAt(6000);
        Console.execute(boot, "give belnerix:imagination_killer_ex");
        // Sixty more ticks let the raised max health of 40 fill up before the damage checks.
        for (int i = 0; i < 60; i++) boot.tick();
        assertEquals(40.0F, player.m_21223_());
        // Clears the invulnerability timer so that the next hurt call is not ignored.
        player.f_19802_ = 0;
        player.m_6469_(boot.level.m_269111_().m_268989_(), 100.0F);
        // A hundredth of 100 is 1, so 40 health drops to 39.
        assertEquals(39.0F, player.m_21223_(), 1e-3);
        player.f_19802_ = 0;
        // The hurt call returns false, and the health check below shows that nothing was taken.
        assertFalse(player.m_6469_(boot.level.m_269111_().m_287172_(), 25.0F)); // SharedGuard: the holder is above the kill type
        assertEquals(39.0F, player.m_21223_(), 1e-3);
    }

    @Test
    void aWaveWithoutAnOwnerIsDiscarded() {
        freshPlayerAt(3000);
        // The wave is built directly, with no owner set.
        SwordWaveEntity wave = new SwordWaveEntity(ModEntities.SWORD_WAVE.get(), boot.level);
        wave.m_6034_(3000.5, 64, 10);
        boot.level.m_7967_(wave);
        boot.tick();
        // One tick is enough for the ownerless wave to be removed.
        assertTrue(wave.m_213877_());
    }

    @Test
    void theHolderRefusesHarmfulEffectsTakesAFifthOfAHitWithoutKnockbackAndRecovers() {
        ServerPlayer player = freshPlayerAt(4000);
        EnderMan mob = target(4003.5, 0.5);
        Console.execute(boot, "give belnerix:imagination_killer_ex");
        boot.tick();
        // Adding a harmful effect returns false, and the effect does not show up on the player.
        assertFalse(player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200)));
        assertFalse(player.m_21023_(MobEffects.f_19614_));
        assertTrue(player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200))); // beneficial ones still land
        for (int i = 0; i < 60; i++) boot.tick(); // whole again, whatever came before
        assertEquals(40.0F, player.m_21223_());
        // The motion is saved before the hit, so knockback would show up as a change.
        Vec3 motion = player.m_20184_();
        player.f_19802_ = 0;
        assertTrue(player.m_6469_(boot.level.m_269111_().m_269333_(mob), 30.0F));
        float hurt = 40.0F - player.m_21223_();
        // A 30-point hit must take more than 0 and at most 30 times the normal damage multiplier.
        assertTrue(hurt > 0 && hurt <= 30.0F * ExProtectionRules.NORMAL_DAMAGE_MULTIPLIER, "took " + hurt);
        // An unchanged motion vector means the hit pushed the player nowhere.
        assertEquals(motion, player.m_20184_());
        player.f_19802_ = 0;
        player.m_6469_(boot.level.m_269111_().m_269333_(mob), 1000.0F); // even a huge hit stops at a fifth of max health
        // A fifth of 40 is 8, so the total loss so far is at most 8 plus the first hit.
        assertTrue(40.0F - player.m_21223_() <= 8.0F + hurt + 1e-3);
        for (int i = 0; i < 60; i++) boot.tick();
        assertEquals(40.0F, player.m_21223_()); // it recovers a fifth of max health every second
        // without the sword, the same hit lands in full
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        boot.tick();
        player.f_19802_ = 0;
        float before = player.m_21223_();
        player.m_6469_(boot.level.m_269111_().m_269333_(mob), 5.0F);
        // A 5-point hit now takes exactly 5, and the harmful effect below is accepted.
        assertEquals(before - 5.0F, player.m_21223_(), 1e-3);
        assertTrue(player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200)));
    }
}
