/*
 * Tests several features' server behaviour for one player on a dedicated-server host, driven by
 * commands, Console lines and direct calls on entities. A static block turns on development
 * commands before anything is built. Before each test, ready() moves the player 1000 blocks
 * further along x, resets several player values and ticks 60 times. Helpers spawn entities
 * relative to the player, run ticks, format block coordinates and pick a Talos within a radius.
 * The tests cover Talos damage and group behaviour, the lyre's freeze and deferred death, both
 * Orpheus passage outcomes, the Stymphalian bird, the brazen core's bursts, Hebe's cups and divine
 * wine.
 */
package dev.belnerix.talos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.ModEffects;
import dev.belnerix.brazen.BrazenCoreSystem;
import dev.belnerix.brazen.CoreData;
import dev.belnerix.hebe.HebeSystem;
import dev.belnerix.orpheus.LyrePower;
import dev.belnerix.orpheus.OrpheusModule;
import dev.belnerix.orpheus.PassageAttempt;
import dev.belnerix.orpheus.PassageCommands;
import dev.belnerix.orpheus.PassageController;
import dev.belnerix.orpheus.PassageInstance;
import dev.belnerix.orpheus.RequiemControl;
import dev.belnerix.stymphalus.StymphalianBird;
import dev.belnerix.stymphalus.StymphalusModule;
import host.Boot;
import host.Console;
import host.Host;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Talos, the lyre, the Stymphalian bird, the brazen core, Hebe's cups and the divine wine. */
class TalosOrpheusHebeJobsTest {
    static {
        // A static initializer runs before any instance field, so the property is already set when
        // boot is created below.
        System.setProperty("belnerix.developmentCommands", "true");
    }

    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);
    private ServerPlayer player;
    /**
     * JUnit makes one instance per test, so this offset is static to keep growing from test to
     * test instead of resetting to zero.
     */
    private static double away;

    @BeforeEach
    void ready() { // each test far from the last one's foes, which the guard keeps from being removed
        player = boot.player();
        // away is increased before it is used, so the first test stands at x 1000, the next at
        // 2000 and so on. y is kept and z is set to 0.5.
        player.m_6021_(away += 1000, player.m_20186_(), 0.5);
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_21153_(20.0F);
        player.f_19802_ = 0;
        player.m_150110_().f_35934_ = false;
        for (int i = 0; i < 60; i++) boot.tick(); // a player who just arrived is invulnerable for 3 seconds
    }

    /**
     * Places the new entity at the player's height, dx and dz away from him, and returns it so the
     * test can watch it.
     */
    private <T extends Entity> T spawn(EntityType<T> type, double dx, double dz) {
        T entity = type.m_20615_(boot.level);
        entity.m_6034_(player.m_20185_() + dx, player.m_20186_(), player.m_20189_() + dz);
        boot.level.m_7967_(entity);
        return entity;
    }

    private void tick(int n) {
        for (int i = 0; i < n; i++) boot.tick();
    }

    /**
     * Floors each coordinate rather than casting it, so a player at x 0.5 with dx -1 gives -1
     * where a plain cast would give 0.
     */
    private String at(double dx, double dy, double dz) {
        return (int) Math.floor(player.m_20185_() + dx) + " " + (int) Math.floor(player.m_20186_() + dy) + " " + (int) Math.floor(player.m_20189_() + dz);
    }

    /**
     * Takes the first Talos in a box around the player extended by radius. get(0) throws if there
     * is none.
     */
    private TalosEntity talosNear(double radius) {
        return boot.level.m_6443_(TalosEntity.class, new AABB(player.m_20182_(), player.m_20182_()).m_82400_(radius), e -> true).get(0);
    }

    @Test
    void talosSpawnedByCommandSlamsThePlayer() {
        assertEquals(1, boot.command("/belnerix talos spawn " + at(3, 0, 0)));
        TalosEntity talos = talosNear(5);
        assertEquals(350.0F, talos.m_21233_());
        // Ticks until health drops below 20, for at most 400 ticks. The slam counter then ties the
        // wound to a slam.
        for (int i = 0; i < 400 && player.m_21223_() >= 20.0F; i++) boot.tick();
        assertTrue(player.m_21223_() < 20.0F);
        assertTrue(talos.combat.slamReleases > 0);
    }

    @Test
    void talosTakesAtMostFifteenPercentOfOrdinaryBlowsAndNoneForTenTicks() {
        boot.command("/belnerix talos spawn " + at(0, 0, 30));
        TalosEntity talos = talosNear(31);
        var punch = boot.level.m_269111_().m_269075_(player);
        talos.m_6469_(punch, 100.0F);
        float health = talos.m_21223_();
        assertTrue(health < 350.0F && health >= 335.0F, "health " + health); // 15 % of what armour leaves of an ordinary blow
        // Right after the first hit, the defense window is at its full HIT_INTERVAL, so the second
        // blow falls inside it.
        assertEquals(TalosDefense.HIT_INTERVAL, talos.defense.remaining());
        // With this field zeroed, only TalosDefense's window can stop the second blow, and the
        // unchanged health checks that it does.
        talos.f_19802_ = 0;
        talos.m_6469_(punch, 100.0F);
        assertEquals(health, talos.m_21223_());
    }

    @Test
    void talosDevControlsWalkHaltToggleAndSlam() {
        boot.command("/belnerix talos spawn " + at(3, 0, 0));
        TalosEntity talos = talosNear(5);
        String id = talos.m_20149_();
        assertEquals(1, boot.command("/belnerix talos status " + id));
        assertEquals(1, boot.command("/belnerix talos walk " + id + " " + at(10, 0, 10)));
        // A walk order turns combat off, so the combat command further down is what turns it back
        // on.
        assertFalse(talos.combat.enabled);
        assertEquals(1, boot.command("/belnerix talos halt " + id));
        assertEquals(1, boot.command("/belnerix talos combat " + id + " true"));
        assertTrue(talos.combat.enabled);
        assertEquals(1, boot.command("/belnerix talos slam " + id));
        assertEquals(TalosCombat.Action.SLAM, talos.combat.action);
        // @p selects the player, so status returns 0 for a target that is not a Talos.
        assertEquals(0, boot.command("/belnerix talos status @p")); // not a Talos
    }

    @Test
    void fourTalosAwakenAroundTheAnchorAndAvengeAFallenMember() {
        // This flag, cleared by ready(), is set only for the group fight.
        player.m_150110_().f_35934_ = true;
        String anchor = at(5, -1, 5);
        assertEquals(1, boot.command("/belnerix talos activate " + anchor));
        assertEquals(0, boot.command("/belnerix talos activate " + anchor)); // one group an anchor
        TalosEntity first = talosNear(30);
        TalosEncounters.Encounter group = TalosEncounters.get(boot.level).find(first);
        // Members are looked up by id in the level. A missing one would be null, which the count
        // of four non-null members rules out.
        List<TalosEntity> members = Arrays.stream(group.members).map(id -> (TalosEntity) boot.level.m_8791_(id)).toList();
        assertEquals(4, members.stream().filter(Objects::nonNull).count());
        for (TalosEntity t : members) assertEquals(TalosCombat.Action.AWAKENING, t.combat.action);
        // 61 ticks carry all four members from AWAKENING into COMBAT.
        tick(61);
        for (TalosEntity t : members) assertEquals(TalosCombat.Action.COMBAT, t.combat.action);
        TalosEntity fallen = members.get(0);
        Console.execute(boot, "give belnerix:imagination_killer_ex");
        // Max health of 30 lets the target fall within the loop's four swings.
        boot.command("/attribute " + fallen.m_20149_() + " minecraft:generic.max_health base set 30");
        // The loop stops once the target is dead, so at most four attacks are made.
        for (int i = 0; i < 4 && fallen.m_6084_(); i++) {
            tick(21); // a full swing
            Console.execute(boot, "attack " + fallen.m_19879_());
        }
        assertFalse(fallen.m_6084_());
        // Two ticks pass before the other three members are checked for retribution.
        tick(2);
        for (TalosEntity t : members.subList(1, 4)) assertEquals(TalosCombat.Action.GROUP_RETRIBUTION, t.combat.action);
        assertTrue(members.get(1).combat.protectedNow()); // the first 40 ticks of retribution are shielded
    }

    @Test
    void lyreRequiemFreezesNearbyFoesOncePerThirtySeconds() {
        EnderMan foe = spawn(EntityType.f_20566_, 3, 0);
        Console.execute(boot, "give belnerix:orpheus_lyre");
        Console.execute(boot, "use");
        assertTrue(RequiemControl.frozen(foe));
        // The cooldown is stored under activeReady as the current time plus 600 ticks.
        assertEquals(LyrePower.now(player) + 600, LyrePower.data(player).m_128454_("activeReady"));
        assertFalse(LyrePower.requiem(player)); // cooling down
        // After 81 ticks the foe is free again, long before the 600-tick cooldown ends.
        tick(81);
        assertFalse(RequiemControl.frozen(foe));
    }

    @Test
    void lyreDefersALethalHitShieldsThePlayerThenCollectsTheDebt() {
        Console.execute(boot, "give belnerix:orpheus_lyre");
        var blow = boot.level.m_269111_().m_269264_();
        // 25 damage against 20 health would kill. Instead, the player keeps 20 and all 25 is
        // recorded as debt.
        player.m_6469_(blow, 25.0F);
        assertTrue(player.m_6084_());
        assertEquals(20.0F, player.m_21223_());
        assertEquals(25.0F, LyrePower.data(player).m_128457_("debt"));
        assertTrue(LyrePower.protectedNow(player));
        player.f_19802_ = 0;
        assertFalse(player.m_6469_(blow, 5.0F)); // borrowed time: nothing lands
        // With max health raised to 100 and the player healed to it, the 25 debt can be paid
        // without killing him: 100 minus 25 leaves 75 after 161 ticks.
        boot.command("/attribute @p minecraft:generic.max_health base set 100");
        player.m_21153_(100.0F);
        tick(161);
        assertEquals(75.0F, player.m_21223_(), 1e-3); // the debt comes due
        assertEquals(0.0F, LyrePower.data(player).m_128457_("debt"));
        assertFalse(LyrePower.eligible(player, blow)); // the next lethal hit is not deferred for a minute
        boot.command("/attribute @p minecraft:generic.max_health base set 20");
    }

    /** Puts the player at a spot of a placed passage, which must hold him up: a floor under his feet, room above. */
    private void standAt(double x, double y, double z) {
        Console.execute(boot, "/tp @s " + x + " " + y + " " + z);
        assertTrue(PassageCommands.safe(boot.level, player.m_20183_()), x + " " + y + " " + z);
    }

    @Test
    void passageLampsInlaysBridgeCorridorAndAltarGrantTheLyre() { // placed at 0 64 0, so a template cell is 64 blocks lower
        // The block -5 63 -5 given here holds the spot the player is sent to before the reset.
        assertEquals(1, boot.command("/belnerix orpheus place 0 64 0 NONE NONE -5 63 -5 true"));
        // The passage is found by the altar block 8 83 4, the same block the player uses at the
        // altar later on.
        PassageInstance passage = PassageController.instance(boot.level, new BlockPos(8, 83, 4));
        standAt(15.5, 90, 5.5); // the lamp hall
        Console.execute(boot, "useon 15 90 3"); // lamps off, dim, off
        standAt(24.5, 86, 13.5); // the ledge beside the chasm
        for (String inlay : new String[] {"23 86 12", "23 86 12", "23 86 12", "23 86 15", "19 86 15", "19 86 15"}) Console.execute(boot, "useon " + inlay);
        Console.execute(boot, "sneak on"); // now the inlays turn
        // While sneaking, 23 86 15 is used three times and 19 86 15 once. The bridge counts as
        // solved only after both rounds of uses.
        for (String inlay : new String[] {"23 86 15", "23 86 15", "23 86 15", "19 86 15"}) Console.execute(boot, "useon " + inlay);
        Console.execute(boot, "sneak off");
        assertEquals(PassageAttempt.Stage.BRIDGE_SOLVED, passage.attempt.stage);
        // Half-block steps from x 24.5 down to 5.5 make 39 positions. Each is checked for footing
        // and followed by one tick so the attempt sees the crossing.
        for (double x = 24.5; x >= 5.5; x -= 0.5) { // west over the bridge and down the corridor
            standAt(x, 86, 13.5);
            boot.tick();
        }
        assertEquals(PassageAttempt.Stage.RETURN_PASSED, passage.attempt.stage);
        standAt(7.5, 83, 5.5); // the altar room
        Console.execute(boot, "useon 8 83 4");
        assertEquals(PassageAttempt.Stage.RITUAL_PENDING, passage.attempt.stage);
        // 55 ticks let the pending ritual finish before the inventory is searched.
        tick(55);
        var inventory = player.m_150109_();
        // Every slot is searched, so the lyre is found wherever it landed.
        assertTrue(IntStream.range(0, inventory.m_6643_()).anyMatch(i -> inventory.m_8020_(i).m_150930_(OrpheusModule.LYRE.get())));
        assertTrue(Console.execute(boot, "state block 4 83 7").endsWith("[state=OFF]")); // an ambient lamp the ritual put out
        Console.execute(boot, "/tp @s -4.5 63 -4.5");
        // The player is first sent to the outside spot, then the passage is reset by its id. After
        // that, the lamp used to solve it reads OFF again.
        assertEquals(1, boot.command("/belnerix orpheus reset " + passage.id));
        assertTrue(Console.execute(boot, "state block 15 90 3").endsWith("[state=OFF]")); // the lamp it was solved with
    }

    @Test
    void passageBridgeCollapsesUnderACrossingWithUnsolvedInlays() { // placed at 100 64 0, clear of the other passage
        // The same layout shifted 100 blocks east, so each coordinate below is the first passage's
        // plus 100 in x.
        assertEquals(1, boot.command("/belnerix orpheus place 100 64 0 NONE NONE 95 63 -5 true"));
        PassageInstance passage = PassageController.instance(boot.level, new BlockPos(108, 83, 4));
        standAt(115.5, 90, 5.5);
        Console.execute(boot, "useon 115 90 3"); // lamps solved, inlays left as they are
        // Before the crossing, the bridge block at 119 85 13 is ash marble.
        assertTrue(Console.execute(boot, "state block 119 85 13").startsWith("belnerix:underworld_ash_marble"));
        // These steps skip standAt because the bridge gives way under them. They run from 121.5 to
        // 118.5 in half blocks, seven positions in all.
        for (double x = 121.5; x >= 118.5; x -= 0.5) { // west over the bridge
            Console.execute(boot, "/tp @s " + x + " 86 13.5");
            boot.tick();
        }
        assertEquals(PassageAttempt.Stage.FAILED, passage.attempt.stage);
        assertTrue(Console.execute(boot, "state block 119 85 13").startsWith("minecraft:air"));
        Console.execute(boot, "/tp @s 95.5 63 -4.5");
        tick(2); // the attempt ends once the player has left, then the reset rebuilds the bridge
        assertTrue(Console.execute(boot, "state block 119 85 13").startsWith("belnerix:underworld_ash_marble"));
    }

    @Test
    void stymphalianBirdFliesAndShrugsOffWeakHits() {
        StymphalianBird bird = spawn(StymphalusModule.BIRD.get(), 3, 0);
        // The starting height is kept so that rising more than one block in 40 ticks shows the
        // bird flies.
        double ground = bird.m_20186_();
        tick(40);
        assertTrue(bird.m_20186_() > ground + 1.0);
        var punch = boot.level.m_269111_().m_269075_(player);
        bird.m_6469_(punch, 40.0F); // what armour and the 70 % leave is under 60 % of max health: settled to nothing
        assertEquals(60.0F, bird.m_21223_());
        assertFalse(bird.m_6469_(boot.level.m_269111_().m_269418_(new Arrow(EntityType.f_20548_, boot.level), player), 100.0F)); // arrows glance off
        bird.f_19802_ = 0;
        bird.m_6469_(punch, 1000.0F); // enough left after armour and the 70 % to count
        assertTrue(bird.m_21223_() < 60.0F);
    }

    @Test
    void brazenCoreBanksPressureFromWoundsAndBurstsOnFoesWhenFull() {
        EnderMan foe = spawn(EntityType.f_20566_, 2, 0);
        Console.execute(boot, "give belnerix:talos_brazen_core");
        var core = player.m_21205_();
        assertEquals(3, boot.command("/belnerix brazen level 3"));
        assertEquals(3, CoreData.level(core));
        var blow = boot.level.m_269111_().m_269264_();
        player.m_6469_(blow, 2.0F);
        assertEquals(5.0, CoreData.pressure(core), 1e-6); // 2.5 pressure a point of health lost
        // Pressure goes to 7.5 of a capacity of 8. The next 1-point wound adds 2.5, which passes 8
        // and bursts.
        assertEquals(1, boot.command("/belnerix brazen pressure 7.5 8"));
        // bursts is a static counter, so the test compares against its value from before rather
        // than against zero.
        long bursts = BrazenCoreSystem.bursts;
        float foeHealth = foe.m_21223_();
        player.f_19802_ = 0;
        player.m_6469_(blow, 1.0F);
        assertEquals(bursts + 1, BrazenCoreSystem.bursts);
        assertEquals(0.0, CoreData.pressure(core));
        assertTrue(foe.m_21223_() < foeHealth);
        assertEquals(1, boot.command("/belnerix brazen status"));
        assertEquals(4, boot.command("/belnerix brazen level 4")); // from level 4 a core bursts at 80 % of its capacity
        assertEquals(1, boot.command("/belnerix brazen pressure 1.5 8"));
        player.f_19802_ = 0;
        player.m_6469_(blow, 2.0F); // 1.5 + 5 = 6.5 of 8
        assertEquals(bursts + 2, BrazenCoreSystem.bursts);
    }

    @Test
    void forgedCupGrantsOneLastingBlessingThenRests() {
        Console.execute(boot, "give belnerix:hebe_chalice_fake");
        Console.execute(boot, "use");
        tick(33); // drinking takes 32 ticks
        List<MobEffectInstance> blessings = player.m_21220_().stream().filter(e -> HebeSystem.pool().contains(e.m_19544_())).toList();
        assertEquals(1, blessings.size());
        assertTrue(blessings.get(0).m_267577_());
        assertTrue(HebeSystem.remainingCooldown(player) > 0);
        // A second drink while the cooldown runs still leaves exactly one blessing.
        Console.execute(boot, "use");
        tick(33);
        assertEquals(1, player.m_21220_().stream().filter(e -> HebeSystem.pool().contains(e.m_19544_())).count());
    }

    @Test
    void trueCupRevivesAtFullHealthWithResistance() {
        Console.execute(boot, "give belnerix:hebe_chalice");
        player.m_217043_().m_188584_(1L); // a roll under the cup's 75 %
        // A 40-point blow is lethal at 20 health. The cup brings the player back at 20 with a
        // level of 4 on the effect read below.
        player.m_6469_(boot.level.m_269111_().m_269264_(), 40.0F);
        assertTrue(player.m_6084_());
        assertEquals(20.0F, player.m_21223_());
        assertEquals(4, player.m_21124_(MobEffects.f_19606_).m_19564_());
    }

    @Test
    void divineWineSustainsFrenziesRegeneratesAndShields() {
        Console.execute(boot, "give belnerix:divine_wine");
        Console.execute(boot, "use");
        tick(40);
        Console.execute(boot, "release");
        // The player state line is cut down to the word after holding 1. A glass bottle in hand
        // shows the wine was drunk.
        assertEquals("minecraft:glass_bottle", Console.execute(boot, "state player").replaceAll(".* holding 1 (\\S+) .*", "$1"));
        assertTrue(player.m_21023_(ModEffects.DIVINE_SUSTENANCE.get()));
        // Without a staff, frenzy reads 0 here. The second drink below, with the thyrsus carried,
        // reads 1.
        assertEquals(0, player.m_21124_(ModEffects.FRENZY.get()).m_19564_());
        assertEquals(1, player.m_21124_(MobEffects.f_19605_).m_19564_());
        assertEquals(1, player.m_21124_(MobEffects.f_19606_).m_19564_());
        Console.execute(boot, "give belnerix:thyrsus"); // the staff goes to the hand, the bottle to the inventory
        Console.execute(boot, "give belnerix:divine_wine");
        Console.execute(boot, "use");
        tick(40);
        assertEquals(1, player.m_21124_(ModEffects.FRENZY.get()).m_19564_()); // frenzy II with a staff carried
    }
}
