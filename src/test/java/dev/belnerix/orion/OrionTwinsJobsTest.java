/*
 * Exercises Orion, the Moon Chasing Eye relic and the Alo/Ade twin bosses on a booted dedicated
 * server, driving them through console words (give, use, release, attack, look, tick) and the
 * mod's /belnerix development commands. Before each test, ready() moves the player 1000 blocks
 * further along x than the test before and resets inventory and health. Helpers spawn entities
 * relative to the player, fire one bow shot and build the twin pair. Tests then read the bosses'
 * public state (combat, defense, finale, encounter) directly instead of parsing command output.
 */
package dev.belnerix.orion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.alo.AloModule;
import dev.belnerix.ModItems;
import dev.belnerix.orionextras.EyeHounds;
import dev.belnerix.orionextras.MoonEyePassive;
import dev.belnerix.orionextras.MoonRelicItem;
import dev.belnerix.relics.RelicItems;
import dev.belnerix.twins.TwinsCorpse;
import dev.belnerix.twins.TwinsEncounter;
import dev.belnerix.twins.TwinsModule;
import host.Boot;
import host.Console;
import host.Host;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Orion, the Moon Chasing Eye and the Alo/Ade twins, as the console's words and the mod's commands reach them. */
class OrionTwinsJobsTest {
    static {
        // Set in a static initializer, which runs before any instance's boot field is initialized,
        // so the property is already in place when Host.boot starts the server.
        System.setProperty("belnerix.developmentCommands", "true");
    }

    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);
    private ServerPlayer player;

    /**
     * Static, so it keeps growing across the per-test instances. The pre-increment in ready()
     * makes the first x argument 1000, the next 2000, and so on.
     */
    private static double away;

    @BeforeEach
    void ready() { // each test far from the last one's bosses, which the guard keeps from being removed
        player = boot.player();
        player.m_6021_(away += 1000, player.m_20186_(), 0.5);
        player.m_150109_().m_6211_();
        player.m_21153_(20.0F);
        player.f_19802_ = 0;
    }

    /**
     * Builds the entity from its type, places it at the player's height offset by dx on x and dz
     * on z, adds it to the level and returns the live instance.
     */
    private <T extends Entity> T spawn(EntityType<T> type, double dx, double dz) {
        T entity = type.m_20615_(boot.level);
        entity.m_6034_(player.m_20185_() + dx, player.m_20186_(), player.m_20189_() + dz);
        boot.level.m_7967_(entity);
        return entity;
    }

    private OrionEntity spawnedOrion() {
        // The entity is looked up again in a box of radius 5 around the player, and get(0) takes
        // the first match. This relies on ready() having moved the player away from Orions spawned
        // by earlier tests.
        assertTrue(Console.execute(boot, "spawn belnerix:orion").startsWith("spawned belnerix:orion"));
        return boot.level.m_6443_(OrionEntity.class, new AABB(player.m_20182_(), player.m_20182_()).m_82400_(5), e -> true).get(0);
    }

    private void tick(int n) {
        for (int i = 0; i < n; i++) boot.tick();
    }

    @Test
    void orionSpawnsWithHisAttributesAndHasAnEgg() {
        String said = Console.execute(boot, "spawn belnerix:orion");
        // The spawn reply ends with his health, so 500 is both his starting and maximum value.
        assertTrue(said.endsWith("health 500.0/500.0"), said);
        assertEquals("holding 1 belnerix:orion_spawn_egg", Console.execute(boot, "give belnerix:orion_spawn_egg"));
    }

    @Test
    void unboundOrionShootsThePlayerWithEnergyArrows() {
        spawnedOrion();
        // Stops at the first tick on which the player's health drops below 20, or after 300 ticks.
        for (int i = 0; i < 300 && player.m_21223_() >= 20.0F; i++) boot.tick();
        assertTrue(player.m_21223_() < 20.0F);
        // The second argument prints the actual text if it lacks the expected phrase.
        assertTrue(player.m_21231_().m_19293_().getString().contains("energy arrow from Orion"), player.m_21231_().m_19293_().getString());
    }

    @Test
    void finaleHoldsOrionAtTenAndLastWhisperLeavesThePlayerAHair() {
        OrionEntity orion = spawnedOrion();
        // Setting the max health attribute to 10 puts Orion at the value his finale holds him to.
        // The result 1 counts the one entity changed.
        assertEquals(1, boot.command("/attribute " + orion.m_20149_() + " minecraft:generic.max_health base set 10"));
        tick(2);
        assertTrue(orion.finale.protectedNow());
        assertFalse(orion.m_6469_(boot.level.m_269111_().m_269075_(player), 5.0F)); // charging: no hit lands
        tick(40);
        OrionEntity reloaded = OrionModule.ORION.get().m_20615_(boot.level); // a save mid-charge resumes the charge where it was
        // The reloaded copy is never added to the level. Its finale state comes only from the tag
        // written from the live Orion.
        reloaded.m_20258_(orion.m_20240_(new CompoundTag()));
        assertTrue(reloaded.finale.protectedNow());
        assertEquals(orion.finale.save().m_128451_("Remaining"), reloaded.finale.save().m_128451_("Remaining"));
        assertTrue(orion.finale.save().m_128451_("Remaining") < 25);
        // Together with the 2 and 40 ticks above, this totals CHARGE_TICKS + 2 since the max
        // health change, enough for the charge to end and the finale to seat.
        tick(OrionFinale.CHARGE_TICKS - 40);
        assertTrue(orion.finale.seated());
        // A max health of 20 less 99 % leaves 0.2, compared within 0.001.
        assertEquals(0.2F, player.m_21223_(), 1e-3); // Last Whisper: 99 % of the player's max health
        // Orion ends at exactly 10, the value the finale held him at.
        assertEquals(10.0F, orion.m_21223_());
    }

    @Test
    void orionTakesAtMostFourPercentAHitAndNoneWithinTwentyTicks() {
        OrionEntity orion = spawnedOrion();
        tick(1);
        // One source built from a fresh arrow and the player serves both hits below, so the second
        // differs from the first only in timing.
        var arrow = boot.level.m_269111_().m_269418_(new Arrow(EntityType.f_20548_, boot.level), player);
        assertTrue(orion.m_6469_(arrow, 1000.0F)); // projectiles skip the confiscation roll
        float afterFirst = orion.m_21223_();
        // The 1000 damage is capped: 4 % of 500 is 20, so health must end between 480 and just
        // under 500.
        assertTrue(afterFirst >= 480.0F && afterFirst < 500.0F, "health " + afterFirst);
        // The landed hit opens a 20-tick window that defense counts down.
        assertEquals(20, orion.defense.remaining());
        // Zeroed before the repeat hit so that its refusal shows up in defense.last as
        // independent_iframe.
        orion.f_19802_ = 0;
        assertFalse(orion.m_6469_(arrow, 1000.0F));
        assertEquals("independent_iframe", orion.defense.last);
        // Waits out the 20-tick window so the melee hit below is not refused by it.
        tick(20);
        // rolls counts confiscation rolls; the single melee hit must add exactly one.
        long rolls = orion.defense.rolls;
        orion.m_6469_(boot.level.m_269111_().m_269075_(player), 5.0F); // a melee hit rolls for confiscation
        assertEquals(rolls + 1, orion.defense.rolls);
        assertFalse(orion.m_6469_(boot.level.m_269111_().m_268989_(), 5.0F)); // falls never reach him
    }

    @Test
    void orionKilledWithAPlayersSwordDropsTheMoonChasingEye() {
        // Set for this test only and cleared again in finally, whether or not the assertions pass.
        player.m_150110_().f_35934_ = true;
        try {
            OrionEntity orion = spawnedOrion();
            assertEquals(1, boot.command("/attribute " + orion.m_20149_() + " minecraft:generic.max_health base set 12")); // just above his finale
            Console.execute(boot, "give minecraft:netherite_sword");
            // Each round waits 20 ticks, puts the player 2 blocks from Orion on z and attacks him
            // by entity id. It runs for up to 300 rounds, stopping once the check on Orion fails.
            for (int i = 0; i < 300 && orion.m_6084_(); i++) {
                tick(20);
                player.m_6021_(orion.m_20185_(), orion.m_20186_(), orion.m_20189_() + 2);
                Console.execute(boot, "attack " + orion.m_19879_());
            }
            // Exactly one dropped Moon Chasing Eye must lie within 3 blocks of his bounding box.
            assertEquals(1, boot.level.m_6443_(ItemEntity.class, orion.m_20191_().m_82400_(3), e -> e.m_32055_().m_150930_(ModItems.MOON_CHASING_EYE.get())).size());
        } finally {
            player.m_150110_().f_35934_ = false;
        }
    }

    @Test
    void orionDevCommandsPlayClipsAndForceSkills() {
        OrionEntity orion = spawnedOrion();
        String target = orion.m_20149_();
        // The clips command returns a count, seven here.
        assertEquals(7, boot.command("/belnerix orion clips"));
        String clip = OrionAnimations.ORIGINAL.get(0).name();
        assertEquals(1, boot.command("/belnerix orion play " + target + " " + clip + " true"));
        assertEquals(clip, orion.currentAnimation());
        assertTrue(orion.manualAnimation());
        // An unknown clip name returns 0 rather than 1.
        assertEquals(0, boot.command("/belnerix orion play " + target + " no_such_clip true"));
        assertEquals(1, boot.command("/belnerix orion neutral " + target));
        assertFalse(orion.manualAnimation());
        assertEquals(1, boot.command("/belnerix orion skill " + target + " CHARGED"));
        // Lower-case "charged" fails where "CHARGED" succeeded.
        assertEquals(0, boot.command("/belnerix orion skill " + target + " charged")); // skill names are exact
        assertEquals(1, boot.command("/belnerix orion status " + target));
        assertEquals(1, boot.command("/belnerix orion battle_status " + target));
        // @p resolves to the player, who is not Orion, so status returns 0.
        assertEquals(0, boot.command("/belnerix orion status @p")); // not Orion
    }

    @Test
    void introRestsAnArenaOrionWhoPerchesAndLeapsDownWhenAPlayerComes() {
        double x = player.m_20185_();
        // Origin is the player's x at y 63, z 20.5. The player is later put at z 16.5, which is
        // Origin plus Trigger (0,0,-4) and inside TriggerRadius 8.
        Console.execute(boot, "/summon belnerix:orion " + x + " 63 20.5 {OrionCombat:{Arena:{Configured:1b,Origin:[" + x
                + "d,63.0d,20.5d],Landing:[0.0d,0.0d,6.0d],Trigger:[0.0d,0.0d,-4.0d],TriggerRadius:8.0d}}}"); // an arena comes only from saved data
        OrionEntity orion = boot.level.m_6443_(OrionEntity.class, new AABB(x, 63, 20.5, x, 63, 20.5).m_82400_(1), e -> true).get(0);
        // The intro command returns 1, and he must then rest DORMANT until the player arrives.
        assertEquals(1, boot.command("/belnerix orion intro " + orion.m_20149_()));
        assertEquals(OrionCombat.State.DORMANT, orion.combat.state);
        player.m_6021_(x, 63, 16.5);
        Set<OrionCombat.State> seen = EnumSet.noneOf(OrionCombat.State.class);
        // Records each state seen, tick by tick, until the intro completes or 400 ticks pass. The
        // EnumSet keeps each state once.
        for (int i = 0; i < 400 && !orion.combat.introCompleted; i++) { boot.tick(); seen.add(orion.combat.state); }
        // Only presence is checked, not the order in which the states came.
        assertTrue(seen.containsAll(List.of(OrionCombat.State.PERCHED, OrionCombat.State.JUMPING_DOWN, OrionCombat.State.LANDING)), seen.toString());
        assertEquals(OrionCombat.State.COMBAT, orion.combat.state);
    }

    @Test
    void orionResetDropsHisTargetAndRestsHim() {
        OrionEntity orion = spawnedOrion();
        tick(40);
        // After 40 ticks he must be in COMBAT, so the reset has a fight to undo.
        assertEquals(OrionCombat.State.COMBAT, orion.combat.state);
        assertEquals(1, boot.command("/belnerix orion reset " + orion.m_20149_()));
        assertEquals(OrionCombat.State.RESETTING, orion.combat.state);
        assertNull(orion.m_5448_());
        assertFalse(orion.combat.phase2);
    }

    @Test
    void moonEyeUseSwitchesBetweenMoonAndHounds() {
        Console.execute(boot, "give belnerix:moon_chasing_eye");
        var eye = player.m_21205_();
        assertFalse(MoonRelicItem.hounds(eye)); // a new eye starts in moon mode
        Console.execute(boot, "use");
        assertTrue(MoonRelicItem.hounds(eye));
        Console.execute(boot, "use");
        assertFalse(MoonRelicItem.hounds(eye));
    }

    /**
     * Gives 16 arrows and the Artemis bow, starts using it, holds for 20 ticks and releases. It
     * then searches 10 blocks around the player for arrows whose m_19749_() is the player. Exactly
     * one must exist, and its persistent data tag is returned so callers can read the Moon Eye's
     * marks, including marks added after the shot.
     */
    private CompoundTag shoot() {
        Console.execute(boot, "give minecraft:arrow 16");
        Console.execute(boot, "give belnerix:artemis_bow");
        Console.execute(boot, "use");
        tick(20);
        Console.execute(boot, "release");
        List<Arrow> arrows = boot.level.m_6443_(Arrow.class, new AABB(player.m_20182_(), player.m_20182_()).m_82400_(10), a -> a.m_19749_() == player);
        assertEquals(1, arrows.size());
        return arrows.get(0).getPersistentData();
    }

    @Test
    void moonEyeCarriedMarksShotArrowsWithTheirWallPassAndOrigin() {
        Console.execute(boot, "give belnerix:moon_chasing_eye");
        CompoundTag data = shoot();
        // SNAPSHOT holds the launch record: the shooter's UUID, the hound flag and the firing
        // weapon's id under WeaponOrigin.
        CompoundTag launch = data.m_128469_(MoonEyePassive.SNAPSHOT);
        assertEquals(player.m_20148_(), launch.m_128342_("Owner"));
        assertFalse(launch.m_128471_("Hounds"));
        assertEquals("belnerix:artemis_bow", launch.m_128469_("WeaponOrigin").m_128461_("Weapon"));
        // PASS, the wall-pass tag, names the same shooter.
        assertEquals(player.m_20148_(), data.m_128469_(MoonEyePassive.PASS).m_128342_("Owner"));
    }

    @Test
    void moonEyeInHoundModeWithholdsTheWallPass() {
        Console.execute(boot, "give belnerix:moon_chasing_eye");
        Console.execute(boot, "use");
        CompoundTag data = shoot();
        assertTrue(data.m_128469_(MoonEyePassive.SNAPSHOT).m_128471_("Hounds"));
        // In hound mode the SNAPSHOT is still written, but no PASS key exists.
        assertFalse(data.m_128441_(MoonEyePassive.PASS));
    }

    private AloEntity[] twins() {
        // Alo stands 3 blocks along x from the player and Ade 3 along x and 2 along z. Forty ticks
        // pass before either is used.
        AloEntity alo = spawn(AloModule.ALO.get(), 3, 0);
        AloEntity ade = spawn(AloModule.ADE.get(), 3, 2);
        tick(40);
        return new AloEntity[] {alo, ade};
    }

    private EnderMan sturdyMobAhead() { // ten blocks south of the player, who aims at it
        tick(100); // the eye's cooldown, which an earlier arrow may hold
        Console.execute(boot, "/tp @s " + player.m_20185_() + " " + player.m_20186_() + " 0.5"); // a look keeps the player where /tp put him
        // After the /tp to z 0.5, a dz of 10 puts the enderman at z 10.5, the z the look below
        // aims at.
        EnderMan mob = spawn(EntityType.f_20566_, 0, 10);
        // Both the attribute base and the current health are raised to 1000, so a single hit shows
        // as health below 1000 without killing it.
        mob.m_21051_(Attributes.f_22276_).m_22100_(1000);
        mob.m_21153_(1000);
        // The aim point is 1.5 above the player's feet, toward z 10.5, where the mob stands.
        Console.execute(boot, "look " + player.m_20185_() + " " + (player.m_20186_() + 1.5) + " 10.5");
        return mob;
    }

    @Test
    void moonEyeArrowCrossesAWallAndStrikesTheMobBehindIt() {
        int x = (int) Math.floor(player.m_20185_()), y = (int) player.m_20186_();
        // Builds a stone wall 3 wide and 4 high at z 4, between the player at z 0.5 and the mob at
        // z 10.5.
        for (int dx = -1; dx <= 1; dx++) for (int dy = 0; dy < 4; dy++) boot.command("/setblock " + (x + dx) + " " + (y + dy) + " 4 minecraft:stone");
        EnderMan mob = sturdyMobAhead();
        Console.execute(boot, "give belnerix:moon_chasing_eye");
        CompoundTag data = shoot();
        // Three ticks give the arrow time to pass through the wall and hit.
        tick(3);
        // CrossedWall appears in the tag shoot() returned, so it must have been written into that
        // same tag after the shot.
        assertTrue(data.m_128469_(MoonEyePassive.PASS).m_128471_("CrossedWall"));
        assertTrue(mob.m_21223_() < 1000);
    }

    @Test
    void moonEyeInHoundModeSetsTheHoundsOnAHostileMobItsArrowHits() {
        EnderMan mob = sturdyMobAhead();
        // Reads the static counter first; any rise by the end proves hounds were set loose during
        // this test.
        long fired = EyeHounds.fired;
        Console.execute(boot, "give belnerix:moon_chasing_eye");
        Console.execute(boot, "use");
        shoot();
        tick(3);
        assertTrue(mob.m_21223_() < 1000);
        assertTrue(EyeHounds.fired > fired);
    }

    @Test
    void twinsFightAsOnePairWithCappedDefence() {
        player.m_150110_().f_35934_ = true;
        try {
            AloEntity[] pair = twins();
            TwinsEncounter encounter = pair[0].combat.encounter();
            // Both twins hold the same encounter, and it records Ade's UUID.
            assertEquals(encounter.id, pair[1].combat.encounter().id);
            assertEquals(pair[1].m_20148_(), encounter.ade);
            assertEquals("DUAL", encounter.state);
            // The message shows the unexpected role if a twin still reports SOLO.
            for (AloEntity twin : pair) assertFalse(twin.combat.role.equals("SOLO"), twin.combat.role);
            float before = pair[1].m_21223_();
            pair[1].f_19802_ = 0;
            // A 1000-damage hit from the player; with 300 as the twin's max health, the 4 % cap
            // allows at most 12.
            pair[1].m_6469_(boot.level.m_269111_().m_269075_(player), 1000.0F);
            float loss = before - pair[1].m_21223_();
            assertTrue(loss > 0.0F && loss <= 300.0F * 0.04F + 1e-3, "loss " + loss); // 4 % of max health at most
            pair[1].f_19802_ = 0;
            assertFalse(pair[1].m_6469_(boot.level.m_269111_().m_269075_(player), 1000.0F)); // nothing lands for 20 ticks after a hit
        } finally {
            player.m_150110_().f_35934_ = false;
        }
    }

    @Test
    void twinsDevCommandsHaltResumeAndReport() {
        AloEntity alo = twins()[0];
        String target = alo.m_20149_();
        assertEquals(7, boot.command("/belnerix alo clips"));
        // halt turns combat off; the combat command with true turns it back on.
        assertEquals(1, boot.command("/belnerix alo halt " + target));
        assertFalse(alo.combat.enabled);
        assertEquals(1, boot.command("/belnerix alo combat " + target + " true"));
        assertTrue(alo.combat.enabled);
        assertEquals(1, boot.command("/belnerix alo status " + target));
        assertEquals(1, boot.command("/belnerix twins defense " + target));
        assertEquals(0, boot.command("/belnerix twins defense @p")); // not a twin
        // effects accepts the player as target, unlike defense.
        assertEquals(1, boot.command("/belnerix twins effects @p"));
    }

    @Test
    void aTwinsDeathLeavesACorpseTheBrotherRoarsTakesRevengeAndRevivesHim() {
        player.m_150110_().f_35934_ = true;
        try {
            AloEntity[] pair = twins();
            TwinsEncounter encounter = pair[0].combat.encounter();
            assertEquals(1, boot.command("/belnerix alo halt " + pair[1].m_20149_())); // the brother stands off, out of the sword's sweep
            // Moves Ade 6 blocks along x from the player, clear of the swings at Alo.
            pair[1].m_6021_(player.m_20185_() - 6, player.m_20186_(), player.m_20189_());
            Console.execute(boot, "give belnerix:imagination_killer_ex");
            // At 40 max health, at most three swings are tried before Alo is checked.
            assertEquals(1, boot.command("/attribute " + pair[0].m_20149_() + " minecraft:generic.max_health base set 40"));
            for (int i = 0; i < 3 && pair[0].m_6084_(); i++) {
                tick(21); // a full swing
                Console.execute(boot, "attack " + pair[0].m_19879_());
            }
            // One more tick lets the death reach the encounter before its state is read.
            tick(1);
            assertFalse(pair[0].m_6084_());
            assertTrue(encounter.deadA);
            // Exactly one TwinsCorpse lies within 5 blocks of Alo's bounding box.
            assertEquals(1, boot.level.m_6443_(TwinsCorpse.class, pair[0].m_20191_().m_82400_(5), c -> true).size());
            assertEquals("ROAR", encounter.state);
            // ROAR must give way within 100 ticks, and the next state must be REVENGE.
            for (int i = 0; i < 100 && encounter.state.equals("ROAR"); i++) boot.tick();
            assertEquals("REVENGE", encounter.state);
            tick(1);
            // Ade carries the REVENGE effect one tick after that state begins.
            assertTrue(pair[1].m_21023_(TwinsModule.REVENGE.get()));
            // Allows up to 700 ticks for the revival to clear deadA.
            for (int i = 0; i < 700 && encounter.deadA; i++) boot.tick();
            assertFalse(encounter.deadA); // the brother rises again from his corpse
            assertTrue(encounter.hasAnyBrotherRevived);
            assertEquals("DUAL", encounter.state);
            AloEntity revived = encounter.entity(boot.server, false);
            assertTrue(revived.m_6084_());
            // The corpse is gone once the twin stands again.
            assertTrue(boot.level.m_6443_(TwinsCorpse.class, revived.m_20191_().m_82400_(5), c -> true).isEmpty());
        } finally {
            player.m_150110_().f_35934_ = false;
        }
    }

    @Test
    void bothTwinsKilledWithAPlayersSwordDropTheRingForAdeFallingLast() {
        player.m_150110_().f_35934_ = true;
        try {
            AloEntity[] pair = twins();
            TwinsEncounter encounter = pair[0].combat.encounter();
            for (AloEntity twin : pair) boot.command("/attribute " + twin.m_20149_() + " minecraft:generic.max_health base set 40");
            Console.execute(boot, "give minecraft:netherite_sword");
            AloEntity alo = pair[0], ade = pair[1];
            for (int round = 0; round < 120 && ade.m_6084_(); round++) { // both worn down first, so Ade falls soon after Alo, before Alo revives
                tick(20);
                // While either twin has more than 4 health, the healthier one is hit, Alo on ties.
                // Once both are at 4 or less, Alo is hit while the check on him holds, otherwise
                // Ade. For example, Alo 40 and Ade 30 targets Alo; Alo 3 and Ade 2 targets Alo
                // until he falls.
                AloEntity twin = Math.max(alo.m_21223_(), ade.m_21223_()) > 4 ? (alo.m_21223_() >= ade.m_21223_() ? alo : ade) : alo.m_6084_() ? alo : ade;
                player.m_6021_(twin.m_20185_(), twin.m_20186_(), twin.m_20189_() + 2);
                Console.execute(boot, "attack " + twin.m_19879_());
            }
            player.m_6021_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 40); // not to pick the relic up
            // 100 ticks give the encounter time to reach VICTORY and drop its ring.
            tick(100);
            assertEquals("VICTORY", encounter.state);
            // The FATE_RING must lie within 3 blocks of Ade's bounding box, since he fell last.
            assertEquals(1, boot.level.m_6443_(ItemEntity.class, pair[1].m_20191_().m_82400_(3), e -> e.m_32055_().m_150930_(RelicItems.FATE_RING)).size());
        } finally {
            player.m_150110_().f_35934_ = false;
        }
    }
}
