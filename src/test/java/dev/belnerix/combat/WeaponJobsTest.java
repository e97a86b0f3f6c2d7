/*
 * Tests the relic weapons through console commands on one player: Achilles spear stances, Artemis
 * bow draws and its guardian effect, the Ares gauntlet's strength, reach and block cooldowns,
 * Heracles arrows with their shared cooldown and unhealing wound, the seeker crown, and the false
 * bow's awakening. Each test calls freshPlayerAt first, which sets the shared x used by stand,
 * target and arrows. Tests that fire Heracles arrows first wait 200 ticks, since a cooldown
 * started by an earlier test may still be running.
 */
package dev.belnerix.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.AchillesSpearItem;
import dev.belnerix.ModEffects;
import dev.belnerix.ModItems;
import dev.belnerix.ares.AresSystem;
import dev.belnerix.heracles.HeraclesAmmo;
import dev.belnerix.heracles.HeraclesCooldowns;
import host.Boot;
import host.Console;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;

/** The relic weapons as a player uses them: Achilles spear, Artemis bow, Ares gauntlet, Heracles arrows. */
class WeaponJobsTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);
    /**
     * The current test's column; stand, target and arrows all measure from it, so freshPlayerAt
     * must run before any of them.
     */
    private double x;

    /** Each test at its own spot, empty-handed, looking along +z. */
    private ServerPlayer freshPlayerAt(double x) {
        if (!boot.player().m_6084_()) boot.server.m_6846_().respawn(boot.player(), false); // an earlier fight may have killed him
        this.x = x;
        ServerPlayer player = boot.player();
        player.m_150109_().m_6211_();
        stand();
        for (int i = 0; i < 60; i++) boot.tick();
        return player;
    }

    private void stand() {
        // The player stands at the block centre of x, at height 63 and z 0.5.
        boot.player().m_6021_(x + 0.5, 63, 0.5);
        boot.player().m_146922_(0);
    }

    private EnderMan target(double z, double armor) {
        EnderMan mob = EntityType.f_20566_.m_20615_(boot.level);
        // Targets stand on the player's column, z blocks ahead along +z.
        mob.m_6034_(x + 0.5, 63, z);
        // Turns the mob's AI off so that it stays where it was placed between swings.
        mob.m_21557_(true); // a dummy: angered by the blows, an enderman would fight back and wander
        boot.level.m_7967_(mob);
        mob.m_21051_(Attributes.f_22276_).m_22100_(1000);
        // Armor is set per target, so one test can compare armored and unarmored hits.
        mob.m_21051_(Attributes.f_22284_).m_22100_(armor);
        mob.m_21153_(1000);
        return mob;
    }

    /** A charged swing from the spot. */
    private float swingAt(LivingEntity target) {
        for (int i = 0; i < 20; i++) boot.tick();
        stand();
        float before = target.m_21223_();
        Console.execute(boot, "attack " + target.m_19879_());
        // Returns the health the target lost; if the swing misses or is blocked, the result is 0.
        return before - target.m_21223_();
    }

    private List<AbstractArrow> arrows() {
        // Searches 50 blocks either side of x, heights 0 to 200 and z from -50 to 100.
        return boot.level.m_6443_(AbstractArrow.class, new AABB(x - 50, 0, -50, x + 50, 200, 100), e -> true);
    }

    /** Draws the held bow for 25 ticks and looses. */
    private void drawAndRelease() {
        Console.execute(boot, "use");
        // Uses the shared ticks helper between the use and release commands.
        ticks(25);
        Console.execute(boot, "release");
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) boot.tick();
    }

    @Test
    void spearUseSwitchesStanceItsThrustPiercesArmorAndItsSweepKeepsAFloor() {
        ServerPlayer player = freshPlayerAt(0);
        Console.execute(boot, "give belnerix:achilles_spear");
        assertFalse(AchillesSpearItem.isSweep(player.m_21205_())); // thrust stance to begin with
        EnderMan armored = target(2.5, 20);
        // an awakened thrust counts a tenth of the armor, 20 as 2 (an absolute strike skips the armor stage)
        float[] thrust = new float[2]; // the last thrust's damage before and after the armor
        // At LOWEST priority this listener reads the amount after the other hurt handlers have
        // changed it.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, (LivingHurtEvent e) -> { if (e.getEntity() == armored) thrust[0] = e.getAmount(); });
        // At HIGHEST priority this listener reads the amount before the other damage handlers
        // change it.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (LivingDamageEvent e) -> { if (e.getEntity() == armored) thrust[1] = e.getAmount(); });
        // Up to ten swings, stopping at the first one that reaches the damage stage.
        for (int i = 0; i < 10 && thrust[1] == 0; i++) swingAt(armored);
        // The armor step is checked with armor 2 and toughness 0: a 10-point thrust gives clamp(2
        // - 10/2, 0.4, 20) = 0.4, and 10 × (1 - 0.4/25) = 9.84.
        assertEquals(CombatRules.m_19272_(thrust[0], 2.0F, 0.0F), thrust[1], 1e-3F, thrust[0] + " -> " + thrust[1]);
        Console.execute(boot, "use");
        assertTrue(AchillesSpearItem.isSweep(player.m_21205_()));
        // a sweep meets full armor, but never takes less than 3 % of the target's max health
        EnderMan next = target(2.5, 20);
        // 3 % of the 1000 max health is 30, and the small tolerance allows for float rounding.
        assertTrue(swingAt(next) >= 30.0F - 1e-3);
        Console.execute(boot, "use");
        assertFalse(AchillesSpearItem.isSweep(player.m_21205_()));
    }

    @Test
    void artemisBowLoosesArrowsAndOnlyADrawPastFortyTicksIsATrueShot() {
        ServerPlayer player = freshPlayerAt(1000);
        Console.execute(boot, "give minecraft:arrow 16");
        Console.execute(boot, "give belnerix:artemis_bow");
        Console.execute(boot, "use");
        // A release with no draw at all fires no arrow.
        Console.execute(boot, "release"); // no draw at all: nothing leaves the bow
        assertTrue(arrows().isEmpty());
        Console.execute(boot, "use");
        ticks(10);
        Console.execute(boot, "release");
        assertEquals(1, arrows().size());
        // A 10-tick draw fires one arrow, but its shot tag does not mark it as a TrueShot.
        assertFalse(arrows().get(0).getPersistentData().m_128469_(BowCombatEvents.SHOT_KEY).m_128471_("TrueShot"));
        ticks(20);
        // Removes the first arrow, so the next count sees only the new one.
        arrows().forEach(a -> a.m_146870_());
        Console.execute(boot, "use");
        // 45 ticks is past the 40-tick threshold for a TrueShot.
        ticks(45);
        Console.execute(boot, "release");
        assertEquals(1, arrows().size());
        CompoundTag shot = arrows().get(0).getPersistentData().m_128469_(BowCombatEvents.SHOT_KEY);
        assertTrue(shot.m_128471_("Awakened"));
        assertTrue(shot.m_128471_("TrueShot"));
        // Two arrows were fired from 16, so 14 must remain across all slots.
        assertEquals(14, player.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(net.minecraft.world.item.Items.f_42412_)).mapToInt(s -> s.m_41613_()).sum());
    }

    @Test
    void awakenedBowHeldQuietForAHundredTicksArmsTheSolitaryGuardianAndCombatDropsIt() {
        ServerPlayer player = freshPlayerAt(2000);
        Console.execute(boot, "give belnerix:artemis_bow");
        // Ninety-five ticks of holding the bow are too few to arm the effect.
        ticks(95);
        assertFalse(player.m_21023_(ModEffects.SOLITARY_GUARDIAN.get()));
        // Ten more ticks bring the total to 105 and past the hundred, which arms it.
        ticks(10);
        assertTrue(player.m_21023_(ModEffects.SOLITARY_GUARDIAN.get()));
        assertTrue(BowCombatEvents.isGuarded(player));
        EnderMan mob = target(2.5, 0);
        swingAt(mob);
        // One tick after the swing, the combat has removed the effect.
        boot.tick();
        assertFalse(player.m_21023_(ModEffects.SOLITARY_GUARDIAN.get()));
        // the false bow never arms it
        Console.execute(boot, "give belnerix:artemis_bow_false");
        // A hundred and twenty ticks holding the false bow still never arm it.
        ticks(120);
        assertFalse(player.m_21023_(ModEffects.SOLITARY_GUARDIAN.get()));
    }

    @Test
    void aresGauntletGivesStrengthFiveShattersArmorAndReachesOnlyFourBlocks() {
        ServerPlayer player = freshPlayerAt(3000);
        Console.execute(boot, "give belnerix:ares_gauntlet");
        boot.tick();
        // An amplifier of 4 means Strength at level V.
        assertEquals(4, player.m_21124_(MobEffects.f_19600_).m_19564_()); // Strength V
        assertEquals(4.0, player.m_21133_(ForgeMod.ENTITY_REACH.get()));
        // The near target is 2.5 blocks ahead with armor 20, and the far one is 6.5 blocks ahead
        // with none.
        EnderMan near = target(2.5, 20), far = target(6.5, 0);
        assertTrue(swingAt(near) > 0);
        // Up to six more swings, stopping once the armor value has changed.
        for (int i = 0; i < 6 && near.m_21230_() == 20; i++) { // a divine hit shatters 4 times in 5
            // Hits push the target, so it is put back 2.5 blocks ahead before every swing.
            near.m_6021_(x + 0.5, 63, 2.5);
            swingAt(near);
        }
        // A tenth of 20 is 2, which leaves armor 18.
        assertEquals(18, near.m_21230_()); // a tenth of its armor shattered
        // The far target stands beyond the 4-block reach, so it takes no damage.
        assertEquals(0.0F, swingAt(far)); // out of reach
        // the gauntlet put away: its strength goes with it
        Console.execute(boot, "give minecraft:arrow");
        boot.tick();
        // With the gauntlet out of the hand, its strength effect is gone within one tick.
        assertFalse(player.m_21023_(MobEffects.f_19600_));
    }

    @Test
    void aresBlockStopsAHitThenCoolsDownForHundredTwentyTicks() {
        ServerPlayer player = freshPlayerAt(4000);
        EnderMan mob = target(3.5, 0);
        Console.execute(boot, "give belnerix:ares_gauntlet");
        Console.execute(boot, "use");
        assertTrue(AresSystem.blocking(player));
        float health = player.m_21223_();
        player.f_19802_ = 0;
        player.m_6469_(boot.level.m_269111_().m_269333_(mob), 6.0F);
        // The blocked 6-point hit leaves health unchanged.
        assertEquals(health, player.m_21223_());
        // block_until is the current game time plus 120.
        assertEquals(boot.level.m_46467_() + 120, AresSystem.data(player).m_128454_("block_until"));
        // The item-cooldown tracker also puts the held gauntlet on cooldown.
        assertTrue(player.m_36335_().m_41519_(player.m_21205_().m_41720_()));
        assertTrue(AresSystem.blockCooling(player));
        // Using the gauntlet again while it is cooling does not start a new block.
        Console.execute(boot, "use");
        assertFalse(AresSystem.blocking(player)); // cooling: no block
        player.f_19802_ = 0;
        player.m_6469_(boot.level.m_269111_().m_269333_(mob), 6.0F);
        assertTrue(player.m_21223_() < health);
        // After 121 ticks the 120-tick cooldown has passed.
        ticks(121);
        assertFalse(AresSystem.blockCooling(player));
    }

    @Test
    void aFakeGauntletBlocksNoHitOverFourFifthsOfMaxHealthAndATitanOneBlockCoolsOnlyAfterABigHit() {
        ServerPlayer player = freshPlayerAt(7000);
        EnderMan mob = target(3.5, 0);
        Console.execute(boot, "give belnerix:ares_gauntlet_fake");
        Console.execute(boot, "use");
        player.m_21153_(20.0F);
        player.f_19802_ = 0;
        // Four fifths of 20 is 16, so 17 is too much for the fake gauntlet to block.
        player.m_6469_(boot.level.m_269111_().m_269333_(mob), 17.0F);
        // The unblocked hit leaves 20 - 17 = 3 health and starts no cooldown.
        assertEquals(3.0F, player.m_21223_(), 1e-3); // not blocked
        assertFalse(AresSystem.blockCooling(player));
        player.m_21153_(20.0F);
        player.f_19802_ = 0;
        // A 10-point hit is under 16, so it is blocked.
        player.m_6469_(boot.level.m_269111_().m_269333_(mob), 10.0F);
        assertEquals(20.0F, player.m_21223_(), 1e-3); // blocked
        assertEquals(boot.level.m_46467_() + 120, AresSystem.data(player).m_128454_("block_until"));

        // Waits out the fake gauntlet's cooldown before the titan gauntlet is tested.
        ticks(121);
        Console.execute(boot, "give belnerix:ares_gauntlet");
        // Gives the held gauntlet a titan forge level of 1 through its item tag.
        player.m_21205_().m_41784_().m_128405_("belnerix:titan_forge_level", 1);
        Console.execute(boot, "use");
        player.f_19802_ = 0;
        // Half of 20 is 10, and a blocked 5-point hit starts no cooldown, so blocking stays on.
        player.m_6469_(boot.level.m_269111_().m_269333_(mob), 5.0F); // under half of max health: no cooldown
        assertEquals(20.0F, player.m_21223_(), 1e-3);
        assertFalse(AresSystem.blockCooling(player));
        assertTrue(AresSystem.blocking(player));
        player.f_19802_ = 0;
        // A 12-point hit is over half of max health, so it is blocked and starts the cooldown.
        player.m_6469_(boot.level.m_269111_().m_269333_(mob), 12.0F);
        assertEquals(20.0F, player.m_21223_(), 1e-3);
        // That titan cooldown is 80 ticks, against 120 for the fake gauntlet.
        assertEquals(boot.level.m_46467_() + 80, AresSystem.data(player).m_128454_("block_until"));
    }

    @Test
    void anUnstoppableHeraclesArrowCoolsForHalfAsLong() {
        ServerPlayer player = freshPlayerAt(8000);
        ticks(200); // a cooldown an earlier shot may have started
        Console.execute(boot, "give belnerix:unstoppable_heracles_poison_arrow");
        Console.execute(boot, "give belnerix:artemis_bow_false");
        drawAndRelease();
        assertEquals(1, arrows().size());
        assertTrue(HeraclesAmmo.piercing(arrows().get(0)));
        // The shared cooldown for this player starts at UNSTOPPABLE_TICKS instead of 200.
        assertEquals(HeraclesCooldowns.UNSTOPPABLE_TICKS, HeraclesCooldowns.get(boot.server).remaining(boot.server, player.m_20148_()));
    }

    @Test
    void heraclesArrowFiresWithoutBeingUsedUpThenSharesATwoHundredTickCooldown() {
        ServerPlayer player = freshPlayerAt(5000);
        Console.execute(boot, "give belnerix:heracles_poison_arrow");
        Console.execute(boot, "give belnerix:artemis_bow_false");
        drawAndRelease();
        assertEquals(1, arrows().size());
        assertTrue(HeraclesAmmo.marked(arrows().get(0)));
        // The arrow in flight cannot be picked up.
        assertEquals(AbstractArrow.Pickup.DISALLOWED, arrows().get(0).f_36705_);
        assertEquals(200, HeraclesCooldowns.get(boot.server).remaining(boot.server, player.m_20148_()));
        // Exactly one Heracles arrow is still in the inventory after the shot, so firing used none
        // up.
        assertEquals(1, player.m_150109_().f_35974_.stream().filter(s -> s.m_41720_() instanceof dev.belnerix.heracles.HeraclesArrowItem).mapToInt(s -> s.m_41613_()).sum());
        ticks(40);
        arrows().forEach(a -> a.m_146870_());
        // Forty ticks after the first shot the cooldown is still running, so this draw fires
        // nothing.
        drawAndRelease();
        assertTrue(arrows().isEmpty()); // cooling down
        // Two hundred more ticks take the total past the 200-tick cooldown, and the next shot
        // leaves the bow.
        ticks(200);
        drawAndRelease();
        assertEquals(1, arrows().size());
    }

    @Test
    void heraclesArrowLeavesAWoundThatCannotHeal() {
        ServerPlayer player = freshPlayerAt(6000);
        ticks(200); // a cooldown an earlier shot may have started
        // The talos is spawned 10 blocks ahead along z, in the arrow's path.
        assertEquals(1, boot.command("/belnerix talos spawn 6000 63 10"));
        LivingEntity talos = boot.level.m_6443_(dev.belnerix.talos.TalosEntity.class, new AABB(5990, 60, 0, 6010, 70, 20), e -> true).get(0);
        Console.execute(boot, "give belnerix:heracles_poison_arrow");
        Console.execute(boot, "give belnerix:artemis_bow_false");
        stand();
        drawAndRelease();
        float before = talos.m_21223_();
        // Waits up to 20 ticks for the arrow to hit and apply the wound.
        for (int i = 0; i < 20 && !talos.m_21023_(ModEffects.WOUND_THAT_CANNOT_HEAL.get()); i++) boot.tick();
        assertTrue(talos.m_21023_(ModEffects.WOUND_THAT_CANNOT_HEAL.get()));
        assertTrue(talos.m_21223_() < before);
        double attempted = dev.belnerix.heracles.WoundLedger.snapshot(talos).attempted();
        // The heal request of 50 must raise the ledger's attempted total by exactly 50.
        talos.m_5634_(50.0F); // a heal asked for under the wound is recorded in its ledger
        assertEquals(attempted + 50.0, dev.belnerix.heracles.WoundLedger.snapshot(talos).attempted(), 1e-3);
        // Moves the player 500 blocks away, out of the talos's reach for the tests that follow.
        player.m_6021_(6500.5, 63, 0.5); // out of its reach for the tests after
    }

    @Test
    void theWornCrownArmoursItsWearerStealsTwoPercentAHitAndBanksAKillsMaxHealth() {
        ServerPlayer player = freshPlayerAt(9000);
        double armor = player.m_21133_(Attributes.f_22284_), health = player.m_21233_();
        Console.execute(boot, "give belnerix:seeker_crown");
        Console.execute(boot, "use"); // put on
        boot.tick();
        // Wearing the crown adds 1 to the player's armor.
        assertEquals(armor + 1, player.m_21133_(Attributes.f_22284_));
        EnderMan mob = target(2.5, 0);
        swingAt(mob);
        // Each hit steals 2 % of the victim's max health: 1000 becomes 980.
        assertEquals(980.0, mob.m_21233_(), 1e-3);
        // One health point makes sure the next swing kills.
        mob.m_21153_(1.0F);
        swingAt(mob);
        boot.tick();
        // The bonus is taken from the original 1000 before the theft, so the player gains 50.
        assertEquals(health + 50, player.m_21233_(), 1e-3); // 5 % of the victim's 1000 before the theft
        // Takes the crown off the player's head.
        player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
    }

    @Test
    void anUnstoppableArrowsKillBurstsCopperIntoTheMobBesideItsVictim() {
        freshPlayerAt(10000);
        ticks(200); // a cooldown an earlier shot may have started
        Console.execute(boot, "give belnerix:unstoppable_heracles_poison_arrow");
        Console.execute(boot, "give belnerix:artemis_bow_false");
        // A golem with 1 health stands 8 blocks ahead along z, so the arrow kills it.
        Console.execute(boot, "/summon minecraft:iron_golem 10000.5 63 8.5 {Health:1f}");
        Console.execute(boot, "/summon minecraft:iron_golem 10002.5 63 8.5");
        // Finds the second golem, which stands two blocks along x from the first.
        IronGolem beside = boot.level.m_6443_(IronGolem.class, new AABB(10002, 60, 8, 10003, 66, 9), e -> true).get(0);
        drawAndRelease();
        ticks(20);
        // The neighbour must end with under 20 health after the burst.
        assertTrue(beside.m_21223_() < 20.0F);
    }

    @Test
    void aFullyForgedFalseBowAwakensWhenItsHolderKillsTheEnderDragon() {
        ServerPlayer player = freshPlayerAt(11000);
        // The false bow is given with a forge level of 3 in its item tag.
        Console.execute(boot, "/give @s belnerix:artemis_bow_false{\"belnerix:forge_level\":3}");
        // A dragon with 1 health stands 2 blocks ahead, so a single swing kills it.
        Console.execute(boot, "/summon minecraft:ender_dragon 11000.5 63 2.5 {Health:1f}");
        swingAt(boot.level.m_6443_(EnderDragon.class, new AABB(10990, 60, 0, 11010, 70, 10), e -> true).get(0));
        assertTrue(player.m_150109_().f_35974_.stream().anyMatch(s -> s.m_150930_(ModItems.ARTEMIS_BOW.get())));
        // After the kill the inventory holds the awakened bow and no longer holds the false one.
        assertFalse(player.m_150109_().f_35974_.stream().anyMatch(s -> s.m_150930_(ModItems.ARTEMIS_BOW_FALSE.get())));
    }
}
