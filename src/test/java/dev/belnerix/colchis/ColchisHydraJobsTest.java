/*
 * Drives a dedicated-server world with development commands enabled, using console lines and
 * direct entity calls, to check the Colchis and Hydra content. This covers Spartoi damage rules
 * and afflictions, the bull trial's lifecycle, field and court placement and location, the dragon,
 * Medea's potion, the Golden Fleece reserve, and the Hydra's rain, bursts and marrow. Before every
 * test, ready moves the player 1000 blocks further along x and resets his inventory, effects and
 * health, so each test meets only the foes it spawns itself. spawn places an entity at an offset
 * from the player, while spawned uses the console and finds the entity within 5 blocks.
 */
package dev.belnerix.colchis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.bulls.BronzeBull;
import dev.belnerix.bulls.BullModule;
import dev.belnerix.bulls.BullTrials;
import dev.belnerix.ModItems;
import dev.belnerix.colchis.court.CourtData;
import dev.belnerix.colchis.court.CourtPiece;
import dev.belnerix.colchis.court.CourtPlan;
import dev.belnerix.colchis.court.CourtWorldgen;
import dev.belnerix.dragon.ColchianDragon;
import dev.belnerix.dragon.DragonCorrosion;
import dev.belnerix.dragon.DragonModule;
import dev.belnerix.fleece.FleeceHealing;
import dev.belnerix.fleece.FleeceInventory;
import dev.belnerix.fleece.FleeceLedger;
import dev.belnerix.hydra.HydraEntity;
import dev.belnerix.hydra.HydraMarrowItem;
import dev.belnerix.hydra.HydraModule;
import dev.belnerix.hydra.LernaeanMarsh;
import dev.belnerix.hydra.HydraRain;
import dev.belnerix.hydra.HydraRelics;
import host.Boot;
import host.Console;
import host.Host;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Spartoi, the bronze bulls, the Colchian dragon, Medea's potion, the Golden Fleece and the Hydra's rain and marrow. */
class ColchisHydraJobsTest {
    static {
        // Set in a static initializer, so the property is in place before the first instance field
        // initializer calls Host.boot.
        System.setProperty("belnerix.developmentCommands", "true");
    }

    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);
    private ServerPlayer player;
    /**
     * Static so the offset keeps growing across test instances: the first test runs at x 1000, the
     * next at 2000, and so on.
     */
    private static double away;

    @BeforeEach
    void ready() { // each test far from the last one's foes, which the guard keeps from being removed
        player = boot.player();
        // Moves the player along x only, keeping his current height and putting z at 0.5.
        player.m_6021_(away += 1000, player.m_20186_(), 0.5);
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_21153_(20.0F);
        player.f_19802_ = 0;
    }

    /**
     * Creates the entity without the console, puts it dx and dz from the player at his height,
     * adds it to the level and returns it for direct checks.
     */
    private <T extends Entity> T spawn(EntityType<T> type, double dx, double dz) {
        T entity = type.m_20615_(boot.level);
        entity.m_6034_(player.m_20185_() + dx, player.m_20186_(), player.m_20189_() + dz);
        boot.level.m_7967_(entity);
        return entity;
    }

    private <T extends Entity> T spawned(String id, Class<T> type) {
        // Asserts that the console reports the spawn, then returns the first entity of that type
        // in a zero-size box at the player grown by 5 blocks.
        assertTrue(Console.execute(boot, "spawn " + id).startsWith("spawned " + id));
        return boot.level.m_6443_(type, new AABB(player.m_20182_(), player.m_20182_()).m_82400_(5), e -> true).get(0);
    }

    private void tick(int n) {
        for (int i = 0; i < n; i++) boot.tick();
    }

    @Test
    void swordSpartosEmergesHuntsAndWeakensWhomItHits() {
        Spartos sword = spawned("belnerix:dragon_tooth_sword", Spartos.class);
        assertFalse(sword.emerged());
        assertFalse(sword.m_6469_(boot.level.m_269111_().m_269075_(player), 5.0F)); // nothing touches it while it emerges
        // Waits at most 300 ticks and stops as soon as the player has lost any health.
        for (int i = 0; i < 300 && player.m_21223_() >= 20.0F; i++) boot.tick();
        assertTrue(sword.emerged());
        assertTrue(player.m_21223_() < 20.0F);
        assertTrue(BattleAfflictions.stacks(player, BattleAfflictions.WEAKNESS) >= 1);
        assertTrue(player.m_21023_(TeethModule.WEAKNESS.get()));
    }

    @Test
    void spartosLosesAtMostATenthOfItsHealthAHitAndNoneForTenTicks() {
        // Spawned 30 blocks away along z, and 40 ticks pass before the hits land.
        Spartos spear = spawn(TeethModule.SPEAR.get(), 0, 30);
        tick(40);
        var punch = boot.level.m_269111_().m_269075_(player);
        // Starting from 150, a 1000-point hit is capped at a tenth, 15, leaving 135. A second hit
        // in the same tick is refused, and after 10 ticks another capped hit leaves 120.
        assertTrue(spear.m_6469_(punch, 1000.0F));
        assertEquals(135.0F, spear.m_21223_(), 1e-3);
        assertFalse(spear.m_6469_(punch, 1000.0F));
        tick(10);
        assertTrue(spear.m_6469_(punch, 1000.0F));
        assertEquals(120.0F, spear.m_21223_(), 1e-3);
    }

    @Test
    void spearmanErosionGivesBackATenthOfResistanceAStack() {
        // Max health and health are raised to 200 so the loop can take many hits. The finally
        // block puts the maximum back to 20 and clears the afflictions even if an assertion fails.
        player.m_21051_(Attributes.f_22276_).m_22100_(200);
        player.m_21153_(200.0F);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 6000, 1)); // Resistance II takes 40 %
        spawn(TeethModule.SPEAR.get(), 2, 0);
        int seen = 0;
        try {
            // Stops once the player has 3 erosion stacks, or after 2000 ticks.
            for (int i = 0; i < 2000 && BattleAfflictions.stacks(player, BattleAfflictions.EROSION) < 3; i++) {
                float before = player.m_21223_();
                int stacks = BattleAfflictions.stacks(player, BattleAfflictions.EROSION);
                boot.tick();
                if (player.m_21223_() < before) { // 16 less Resistance's 6.4, a tenth of which each stack gives back
                    // The expected loss grows by 0.64 per stack: 9.6 at 0 stacks, 10.24 at 1 and
                    // 10.88 at 2.
                    assertEquals(9.6F + 0.64F * stacks, before - player.m_21223_(), 1e-3);
                    // Sets bit n when a hit is measured at n stacks, so 0b111 below means hits at
                    // 0, 1 and 2 stacks were all checked.
                    seen |= 1 << stacks;
                }
            }
        } finally {
            player.m_21051_(Attributes.f_22276_).m_22100_(20);
            BattleAfflictions.clear(player);
        }
        assertEquals(0b111, seen);
    }

    @Test
    void archerShootsAndShieldGuardBlocksThreeFrontHitsThenReels() {
        Spartos archer = spawned("belnerix:dragon_tooth_archer", Spartos.class);
        // Applies every configured curse at the configured maximum amplifier, first for 1000 ticks
        // and then with infinite duration.
        for (int held : new int[]{1000, MobEffectInstance.INFINITE_DURATION}) { // its curse never cuts short one held longer
            for (String id : TeethConfig.CURSES.get()) {
                MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(id));
                if (effect != null) player.m_7292_(new MobEffectInstance(effect, held, TeethConfig.MAX_AMPLIFIER.get()));
            }
            // prepare must accept the curse and leave the effect's duration at the value just
            // applied.
            SpartosDamage.CursePlan curse = SpartosDamage.CursePlan.prepare(player, archer);
            assertTrue(curse.accepted);
            assertEquals(held, player.m_21124_(curse.effect).m_19557_());
            player.m_21219_();
        }
        // Waits up to 200 ticks for the archer's first shot.
        for (int i = 0; i < 200 && archer.shots == 0; i++) boot.tick();
        assertTrue(archer.shots > 0);
        Spartos shield = spawn(TeethModule.SHIELD.get(), 0, 3);
        var punch = boot.level.m_269111_().m_269075_(player);
        // For each of three hits, waits up to 100 ticks for the shield to be READY, refills the
        // player and strikes for 5. The block count must equal the number of hits so far.
        for (int blocked = 1; blocked <= 3; blocked++) {
            for (int i = 0; i < 100 && shield.action() != Spartos.Action.READY; i++) boot.tick();
            player.m_21153_(20.0F);
            shield.m_6469_(punch, 5.0F);
            assertEquals(blocked, shield.blocks);
        }
        // After the third block it is stunned and its health is still 150, so none of the three
        // hits did damage.
        assertTrue(shield.stunned());
        assertEquals(Spartos.Action.STUN, shield.action());
        assertEquals(150.0F, shield.m_21223_());
    }

    @Test
    void bullTrialStartsOncePerPlaceAndResets() {
        // The trial is centred 20 blocks along z from the player.
        BlockPos center = player.m_20183_().m_7918_(0, 0, 20);
        assertEquals(1, boot.command("/belnerix bulls start " + center.m_123341_() + " " + center.m_123342_() + " " + center.m_123343_()));
        BullTrials trials = BullTrials.get(boot.level);
        // Finds this trial by its center among all the trials kept for the level.
        BullTrials.Trial trial = trials.all().stream().filter(t -> t.center.equals(center)).findFirst().orElseThrow();
        assertEquals(BullTrials.Status.ACTIVE, trial.status);
        BronzeBull first = trial.bull(0);
        assertTrue(first != null && trial.bull(1) != null);
        assertTrue(boot.level.m_8055_(trial.anchor(0)).m_60713_(BullModule.ANCHOR.get()));
        // A second start only 10 blocks from the first returns 0.
        assertEquals(0, boot.command("/belnerix bulls start " + center.m_123341_() + " " + center.m_123342_() + " " + (center.m_123343_() + 10))); // one trial a place
        // The trial is marked RESET at once, but the bull and the anchor block are checked only
        // after one tick.
        assertEquals(1, boot.command("/belnerix bulls reset"));
        assertEquals(BullTrials.Status.RESET, trial.status);
        tick(1);
        assertFalse(first.m_6084_());
        assertFalse(boot.level.m_8055_(trial.anchor(0)).m_60713_(BullModule.ANCHOR.get()));
    }

    @Test
    void fieldAndCourtArePlacedAndResetByTheirAdministratorCommands() {
        // Truncates the player's x, so both sites lie in this test's own area.
        int x = (int) player.m_20185_();
        assertEquals(1, boot.command("/belnerix colchis field place " + x + " 64 40"));
        tick(2);
        assertFalse(FieldData.get(boot.level).sites.isEmpty());
        assertEquals(1, boot.command("/belnerix colchis field reset"));
        // The court is built at z 300 with none as the build argument, and its registration is
        // confirmed through CourtData.nearest.
        assertEquals(1, boot.command("/belnerix colchis court_admin build none " + x + " 64 300"));
        assertNotNull(CourtData.get(boot.level).nearest(new BlockPos(x, 64, 300)));
        Console.execute(boot, "/tp @s " + x + " 70 300"); // the nearest court within 150 blocks
        assertEquals(1, boot.command("/belnerix colchis court_admin reset_nearest"));
    }

    @Test
    void locatedFieldAndCourtStandWhereTheirEchoesPoint() {
        BlockPos center = player.m_20183_().m_7918_(0, 0, 20);
        boot.command("/belnerix bulls start " + center.m_123341_() + " " + center.m_123342_() + " " + center.m_123343_());
        BullTrials trials = BullTrials.get(boot.level);
        BullTrials.Trial trial = trials.all().stream().filter(t -> t.center.equals(center)).findFirst().orElseThrow();
        for (int i = 0; i < 2; i++) trial.bound(trial.bull(i), player); // the bull stage won: the field locator answers
        // Both locators return 1 once both bulls are bound. Their echoes appear later in the
        // player's expedition tag, so the loop below polls it for up to 400 ticks.
        assertEquals(1, boot.command("/belnerix colchis field"));
        assertEquals(1, boot.command("/belnerix colchis court"));
        CompoundTag echoes = trials.expedition.get(player.m_20148_());
        for (int i = 0; i < 400 && !(echoes.m_128441_("FieldEcho") && echoes.m_128441_("CourtEcho")); i++) tick(1);
        // Echo positions are stored as longs and turned back into block positions.
        BlockPos altar = BlockPos.m_122022_(echoes.m_128454_("FieldEcho"));
        // The player stands 3 blocks along z from the altar for two ticks before FieldController
        // looks the site up.
        Console.execute(boot, "/tp @s " + altar.m_123341_() + " " + altar.m_123342_() + " " + (altar.m_123343_() + 3));
        tick(2);
        FieldSite field = FieldController.at(boot.level, altar);
        assertTrue(field != null && FieldController.ready(boot.level, field)); // generated with its chunks, complete
        BlockPos entry = BlockPos.m_122022_(echoes.m_128454_("CourtEcho"));
        Structure court = boot.level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(CourtWorldgen.ID);
        CourtPiece piece = (CourtPiece) boot.level.m_215010_().m_220494_(entry, court).m_73602_().get(0); // the court holding its echo
        // The controller's position is worked out from the plan using the piece's origin and
        // rotation, so it matches wherever the court was generated.
        BlockPos controller = CourtPlan.at(piece.origin(), piece.rotation(), "court_controller");
        Console.execute(boot, "/tp @s " + controller.m_123341_() + " " + controller.m_123342_() + " " + (controller.m_123343_() + 2));
        tick(2);
        assertEquals(entry, CourtData.get(boot.level).nearest(controller).at("entry_trigger")); // generated there, and registered
    }

    @Test
    void colchianDragonHuntsThePlayerAndCorrodesHim() {
        ColchianDragon dragon = spawned("belnerix:colchian_dragon", ColchianDragon.class);
        // Waits up to 1200 ticks for the first corrosion stack.
        for (int i = 0; i < 1200 && DragonCorrosion.stacks(player) == 0; i++) boot.tick();
        assertTrue(DragonCorrosion.stacks(player) > 0);
        assertTrue(player.m_21223_() < 20.0F);
        assertEquals(player, dragon.m_5448_());
    }

    @Test
    void medeasPotionMakesTheDragonDrowsy() {
        ColchianDragon dragon = spawn(DragonModule.DRAGON.get(), 0, 8); // ahead of the player, who faces south
        Console.execute(boot, "give belnerix:medeas_potion 2");
        // One of the two potions is used, and the console reply must show one left in hand.
        assertEquals("used; holding 1 belnerix:medeas_potion", Console.execute(boot, "use"));
        for (int i = 0; i < 60 && !dragon.drowsy(); i++) boot.tick();
        assertTrue(dragon.drowsy());
        // When drowsiness is first seen, it must have more than 1100 ticks left.
        assertTrue(dragon.drowsyTicks() > 1100);
    }

    @Test
    void goldenFleeceBindsAndBanksOverhealingInItsReserve() {
        Console.execute(boot, "give belnerix:golden_fleece");
        tick(1);
        // The fleece binds within one tick: its tag under FleeceInventory.KEY carries an Id and a
        // Maximum of 20.
        CompoundTag bound = player.m_21205_().m_41783_().m_128469_(FleeceInventory.KEY);
        UUID id = bound.m_128342_("Id");
        assertEquals(20.0, bound.m_128459_("Maximum"));
        player.m_21153_(18.0F);
        FleeceHealing.forced(player, 6.0F); // a forced heal (the marrow's pulse): 2 fill the player, 4 go to the reserve
        assertEquals(20.0F, player.m_21223_());
        // The 4 banked points must appear both in the server ledger's entry for the fleece's Id
        // and in the held stack's own tag.
        assertEquals(4.0, FleeceLedger.get(boot.server).relics.get(id).m_128459_("Reserve"), 1e-6);
        assertEquals(4.0, player.m_21205_().m_41783_().m_128469_(FleeceInventory.KEY).m_128459_("Reserve"), 1e-6);
    }

    @Test
    void hydraRainPoisonsThoseNearItAndWeakensTheirBlows() {
        // A factor of 1.0 means outgoing blows are not scaled before the Hydra arrives; inside its
        // rain the factor drops to 0.8.
        assertEquals(1.0F, HydraRain.outgoing(player));
        assertEquals(1, boot.command("/belnerix hydra spawn " + (int) player.m_20185_() + " 70 30"));
        tick(21);
        assertTrue(player.m_21023_(HydraModule.POISON_RAIN.get()));
        // Amplifier 1 is the second level of the effect.
        assertEquals(1, player.m_21124_(MobEffects.f_19614_).m_19564_());
        assertEquals(0.8F, HydraRain.outgoing(player));
        var hydra = boot.level.m_6443_(HydraEntity.class, new AABB(player.m_20182_(), player.m_20182_()).m_82400_(40), e -> true).get(0);
        assertTrue(hydra.m_6469_(boot.level.m_269111_().m_269549_(), 30.0F));
        // Health right after the 30-point hit is the baseline for measuring regeneration.
        float wounded = hydra.m_21223_();
        tick(20);
        assertEquals(wounded + 3.0F, hydra.m_21223_(), 1e-3); // it regenerates half a percent of 600 a second
    }

    @Test
    void hydraShotDownWithTheArtemisBowBurstsAtHalfAndLowAndDropsTheMarrow() {
        // High resistance and regeneration keep the player alive through up to 100 volleys.
        Console.execute(boot, "/effect give @s minecraft:resistance 1000 4");
        Console.execute(boot, "/effect give @s minecraft:regeneration 1000 5");
        assertEquals(1, boot.command("/belnerix hydra spawn " + (int) player.m_20185_() + " " + (int) player.m_20186_() + " 12"));
        HydraEntity hydra = boot.level.m_6443_(HydraEntity.class, player.m_20191_().m_82400_(20), e -> true).get(0);
        Console.execute(boot, "give minecraft:arrow 64");
        Console.execute(boot, "give belnerix:artemis_bow");
        // Each volley puts the player 12 blocks toward -z from the hydra, aims 1.5 above its feet,
        // draws for 20 ticks and releases. The loop ends when the hydra dies or after 100 volleys.
        for (int i = 0; i < 100 && hydra.m_6084_(); i++) {
            Console.execute(boot, "/tp @s " + hydra.m_20185_() + " " + hydra.m_20186_() + " " + (hydra.m_20189_() - 12));
            Console.execute(boot, "look " + hydra.m_20185_() + " " + (hydra.m_20186_() + 1.5) + " " + hydra.m_20189_());
            Console.execute(boot, "use");
            tick(20);
            Console.execute(boot, "release");
            tick(5);
        }
        assertEquals(2, hydra.burstReleases); // at half and at low health
        // 80 ticks after the death, exactly one marrow item must lie within 5 blocks of the hydra.
        tick(80);
        assertEquals(1, boot.level.m_6443_(ItemEntity.class, hydra.m_20191_().m_82400_(5), e -> e.m_32055_().m_150930_(ModItems.LERNAEAN_MARROW.get())).size());
    }

    @Test
    void lernaeanMarrowHealsAfterAFifthOfHealthIsLostAndTogglesToCorrupt() {
        for (int i = 0; i < 60; i++) boot.tick(); // a player who just joined is invulnerable for 3 seconds
        Console.execute(boot, "give belnerix:lernaean_marrow");
        long before = HydraRelics.regenerationTriggers;
        // 4 of 20 health is a fifth, so this single hit crosses the threshold and the trigger
        // count rises by one.
        player.m_6469_(boot.level.m_269111_().m_269264_(), 4.0F); // a fifth of 20
        float wounded = player.m_21223_();
        assertEquals(before + 1, HydraRelics.regenerationTriggers);
        tick(40);
        assertTrue(player.m_21223_() > wounded);
        // Using the marrow switches it to its corrupt form.
        Console.execute(boot, "use");
        assertTrue(HydraMarrowItem.corrupt(player.m_21205_()));
    }

    @Test
    void corruptMarrowInfectsNearbyFoesOnceAFifthOfHealthIsLost() {
        for (int i = 0; i < 60; i++) boot.tick();
        var foe = spawn(EntityType.f_20566_, 2, 0);
        Console.execute(boot, "give belnerix:lernaean_marrow");
        Console.execute(boot, "use");
        long before = HydraRelics.corruptionTriggers;
        var blow = boot.level.m_269111_().m_269264_();
        // Two hits of 2 add up to 4, a fifth of 20, so only the second crosses the threshold;
        // f_19802_ is zeroed between them, as ready does.
        player.m_6469_(blow, 2.0F);
        assertEquals(before, HydraRelics.corruptionTriggers); // corruption builds up
        player.f_19802_ = 0;
        player.m_6469_(blow, 2.0F);
        assertEquals(before + 1, HydraRelics.corruptionTriggers);
        // The foe, 2 blocks away along x, must now be in the temporary marsh state.
        assertTrue(LernaeanMarsh.temporary(foe));
    }
}
