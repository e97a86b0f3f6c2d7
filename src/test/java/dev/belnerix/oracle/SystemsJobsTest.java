/*
 * Runs a dedicated-server boot through console commands, posted events and direct writes to the
 * player's saved tags to check Delphi setup, oracle progression and blessings, the faith trials
 * and their proofs, artifacts, loot, the boss guard and the namespace migration. Before each test,
 * ready() moves the player to ground 1000 blocks further along x than the test before, so builds
 * and mobs from one test do not reach the next. Most trial tests set firstOracleDecoded to true to
 * open faith tracking and clear it in a finally block, together with any counters or proof flags
 * their actions wrote. They do this because ready() leaves progression and trial data alone, and
 * later tests assume they start from none. Helpers tick the server, scan the inventory, place a
 * temple on ground free of generated structures, and format positions as command text.
 */
package dev.belnerix.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.ModItems;
import dev.belnerix.delphi.DelphiModule;
import dev.belnerix.delphi.OracleControllerBE;
import dev.belnerix.faith.FaithPatron;
import dev.belnerix.faith.FaithTrialData;
import dev.belnerix.faith.FaithTrials;
import dev.belnerix.hydra.HydraEntity;
import dev.belnerix.migration.NamespaceMigration;
import dev.belnerix.sacred.SacredRegistry;
import host.Boot;
import host.Console;
import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Delphi setup, the oracle's first fragment and blessings, faith trials and proofs, artifacts, the boss guard and the namespace migration. */
class SystemsJobsTest {
    static {
        // Set in a static initializer so the property is already in place when the instance field
        // below boots the host. The test below uses /belnerix delphi and /belnerix hydra commands.
        System.setProperty("belnerix.developmentCommands", "true");
    }

    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);
    private ServerPlayer player;
    /**
     * Static, so it keeps growing across the separate instances JUnit creates for each test
     * method. The first test gets x 1000, the next 2000, and so on.
     */
    private static double away;

    @BeforeEach
    void ready() {
        player = boot.player();
        // Adding to away before use gives each test its own strip of the world; the z coordinate
        // of 0.5 is the baseline that later tests offset from.
        player.m_6021_(away += 1000, player.m_20186_(), 0.5);
        player.m_150109_().m_6211_();
        player.m_21153_(20.0F);
    }

    private void tick(int n) {
        for (int i = 0; i < n; i++) boot.tick();
    }

    /**
     * Walks every slot index from 0 up to the count the inventory reports and stops at the first
     * stack the predicate accepts.
     */
    private boolean carries(Predicate<ItemStack> wanted) {
        return IntStream.range(0, player.m_150109_().m_6643_()).mapToObj(player.m_150109_()::m_8020_).anyMatch(wanted);
    }

    /** Places the patron's temple from its blueprint 40 blocks south of the player and finds its statue. */
    private BlockPos placedTempleStatue(String patron) {
        // Starts at z 40 and, whenever bare() finds generated structures near the spot, moves 160
        // blocks further along z until the 48-block surroundings are empty.
        int x = (int) player.m_20185_(), z = 40;
        while (!bare(x, z)) z += 160;
        Console.execute(boot, "give belnerix:" + patron + "_temple_blueprint");
        // The blueprint is used on the top face of y 62. The scan below covers x ±45, y 62 to 65
        // and z from 40 north to 50 south of that spot, looking for the block named
        // "belnerix:<patron>_statue". The last match wins, and the result is null if the temple
        // holds no statue.
        Console.execute(boot, "useon " + x + " 62 " + z + " up");
        BlockPos statue = null;
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(x - 45, 62, z - 40), new BlockPos(x + 45, 65, z + 50)))
            if (boot.level.m_8055_(p).m_60713_(ForgeRegistries.BLOCKS.getValue(new ResourceLocation("belnerix", patron + "_statue")))) statue = p.m_7949_();
        return statue;
    }

    /** Whether no structure that world generation placed reaches the land 48 blocks around (x, z). */
    private boolean bare(int x, int z) {
        // Converts the 48-block margin to chunk indices with an arithmetic shift, which floors
        // even for negative coordinates. For x 1000, chunks run from 952 >> 4 = 59 to 1048 >> 4 =
        // 65, so 7 chunks each way and 49 chunks in all are checked.
        for (int cx = (x - 48) >> 4; cx <= (x + 48) >> 4; cx++) for (int cz = (z - 48) >> 4; cz <= (z + 48) >> 4; cz++)
            if (!boot.level.m_6325_(cx, cz).m_62769_().isEmpty()) return false;
        return true;
    }

    /**
     * Space-separated block coordinates, the form the console commands below expect.
     */
    private String pos(BlockPos p) {
        return p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_();
    }

    @Test
    void delphiTestAreaBuildsItsRoomAndBindsDialsOnlyInPhaseOrder() {
        // The area is built 20 blocks along z from the player, one block below his feet, so the
        // room does not form around him.
        BlockPos floor = player.m_20183_().m_7918_(0, -1, 20);
        // Commands return 1 on success and 0 on refusal, which the asserts here and below rely on.
        assertEquals(1, boot.command("/belnerix delphi test_area " + pos(floor)));
        BlockPos tripod = floor.m_7494_();
        assertEquals(DelphiModule.TRIPOD.get(), boot.level.m_8055_(tripod).m_60734_());
        OracleControllerBE controller = (OracleControllerBE) boot.level.m_7702_(tripod);
        assertNotNull(controller.sanctuaryId());
        assertEquals(1, boot.command("/belnerix delphi inspect " + pos(tripod)));
        assertEquals(0, boot.command("/belnerix delphi inspect " + pos(tripod.m_6630_(3)))); // no controller there
        // The bind command takes the tripod followed by five dial positions. Only the first two
        // change between the two attempts, so the refusal can come only from dawn and noon being
        // swapped.
        String rest = " " + pos(floor.m_7918_(4, 1, -3)) + " " + pos(floor.m_7918_(-5, 1, 0)) + " " + pos(floor.m_7918_(0, 1, 4));
        String dawn = pos(floor.m_7918_(-4, 1, -3)), noon = pos(floor.m_7918_(0, 1, -3));
        assertEquals(0, boot.command("/belnerix delphi bind " + pos(tripod) + " " + noon + " " + dawn + rest)); // dials out of phase order
        assertEquals(1, boot.command("/belnerix delphi bind " + pos(tripod) + " " + dawn + " " + noon + rest));
    }

    @Test
    void firstOracleFragmentIsHandedOutOnceAtLogin() {
        // Already true because the boot's own login handed out the fragment.
        assertTrue(OracleProgression.firstGranted(player));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        // Reposting the login event must not grant twice, so the flag alone guards the grant.
        assertTrue(player.m_150109_().m_7983_()); // granted before: nothing again
        // Clearing the flag makes the next login behave like a first one. The fragment then lands
        // in the first slot of the inventory that ready() emptied, and the flag is set again.
        OracleProgression.state(player).m_128379_("firstOracleGranted", false);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertEquals(OracleEntries.GODS_EYE, OracleEntries.get(player.m_150109_().m_8020_(0)).oracleId());
        assertTrue(OracleProgression.firstGranted(player));
    }

    @Test
    void readAresPagesArmourThePlayerAndUnreadOnesTakeItBack() {
        // Throws if no Ares page exists, which fails the test before any state is changed.
        FourGodOracles.Page page = FourGodOracles.PAGES.stream().filter(p -> p.patron() == FaithPatron.ARES).findFirst().orElseThrow();
        CompoundTag readings = OracleProgression.state(player).m_128469_("readings");
        // The edited readings tag is written back into the progression state after each change, so
        // the state holds the edit.
        readings.m_128379_(page.id().toString(), true);
        OracleProgression.state(player).m_128365_("readings", readings);
        // Blessings are applied at login from the pages marked read. One Ares page gives 2 armor
        // and 1 toughness, each under its own fixed modifier id, so the values can be looked up
        // and removed by that id.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertEquals(2.0, player.m_21051_(Attributes.f_22284_).m_22111_(OracleBlessings.ARMOR_ID).m_22218_());
        assertEquals(1.0, player.m_21051_(Attributes.f_22285_).m_22111_(OracleBlessings.TOUGHNESS_ID).m_22218_());
        readings.m_128473_(page.id().toString());
        OracleProgression.state(player).m_128365_("readings", readings);
        // No event is posted after the page is removed; only the once-a-second reconciliation can
        // take the armor back.
        tick(20); // reconciled every second
        assertNull(player.m_21051_(Attributes.f_22284_).m_22111_(OracleBlessings.ARMOR_ID));
    }

    /**
     * Spawns an enderman two blocks along x and strikes it with the EX sword up to three times,
     * waiting a full swing before each blow. The loop bound keeps a sword that fails to kill from
     * hanging the test; the assert then fails instead.
     */
    private EnderMan slay() {
        EnderMan foe = EntityType.f_20566_.m_20615_(boot.level);
        foe.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        boot.level.m_7967_(foe);
        Console.execute(boot, "give belnerix:imagination_killer_ex");
        for (int i = 0; i < 3 && foe.m_6084_(); i++) {
            tick(21); // a full swing
            Console.execute(boot, "attack " + foe.m_19879_());
        }
        assertFalse(foe.m_6084_());
        return foe;
    }

    @Test
    void aresArmyTrialCountsHostileKillsOnlyOnceTheFirstOracleIsDecoded() {
        CompoundTag ares = FaithTrialData.patron(player, FaithPatron.ARES);
        // With decoding off, the kill must leave the army trial's counter at zero; the same kill
        // repeated with decoding on is then counted.
        OracleProgression.state(player).m_128379_("firstOracleDecoded", false);
        slay();
        assertEquals(0, FaithTrialData.patron(player, FaithPatron.ARES).m_128451_("hostile_kills"));
        OracleProgression.state(player).m_128379_("firstOracleDecoded", true);
        try {
            slay();
            ares = FaithTrialData.patron(player, FaithPatron.ARES);
            assertEquals(1, ares.m_128451_("hostile_kills"));
            // Besides the count, each hostile kind slain is recorded by its entity id under
            // hostile_types.
            assertTrue(ares.m_128469_("hostile_types").m_128471_("minecraft:enderman"));
        } finally {
            // Restored in finally so a failed assert does not leave faith tracking open for later
            // tests.
            OracleProgression.state(player).m_128379_("firstOracleDecoded", false);
        }
    }

    @Test
    void aFoeThatTookNineTenthsOfTheHealthAndIsSlainEarnsAresSecondPage() {
        OracleProgression.state(player).m_128379_("firstOracleDecoded", true);
        try {
            EnderMan foe = EntityType.f_20566_.m_20615_(boot.level);
            foe.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
            boot.level.m_7967_(foe);
            tick(60); // a player who just joined is invulnerable for 3 seconds
            // Nineteen of the player's 20 health is dealt as the enderman's own attack, so the
            // wound is credited to that foe. The page is not earned until the foe is also slain.
            player.m_6469_(player.m_269291_().m_269333_(foe), 19.0F);
            assertFalse(OracleProgression.fragmentEarned(player, FourGodOracleProgress.id(FaithPatron.ARES, 2)));
            // Setting the foe's health to 1 lets a single bare-handed blow finish it.
            foe.m_21153_(1.0F);
            Console.execute(boot, "attack " + foe.m_19879_()); // bare-handed: the EX sword would double the player's health
            assertFalse(foe.m_6084_());
            assertTrue(OracleProgression.fragmentEarned(player, FourGodOracleProgress.id(FaithPatron.ARES, 2)));
        } finally {
            FaithTrialData.patron(player, FaithPatron.ARES).m_128473_("hostile_kills"); // the army trial's test counts from none
            FaithTrialData.patron(player, FaithPatron.HEBE).m_128473_("recovery_start"); // the near-death wound opened Hebe's recovery window
            OracleProgression.state(player).m_128379_("firstOracleDecoded", false);
        }
    }

    @Test
    void standingInAPlacedTempleEarnsItsPatronsFirstPage() { // temple locator
        OracleProgression.state(player).m_128379_("firstOracleDecoded", true);
        try {
            BlockPos statue = placedTempleStatue("ares");
            assertFalse(OracleProgression.fragmentEarned(player, FourGodOracleProgress.id(FaithPatron.ARES, 1)));
            // Stands the player half a block into the statue's column and two and a half blocks
            // further along z, inside the placed temple. The 20 ticks give the once-a-second check
            // a chance to run.
            player.m_6021_(statue.m_123341_() + 0.5, statue.m_123342_(), statue.m_123343_() + 2.5);
            tick(20);
            assertTrue(OracleProgression.fragmentEarned(player, FourGodOracleProgress.id(FaithPatron.ARES, 1)));
        } finally {
            OracleProgression.state(player).m_128379_("firstOracleDecoded", false);
        }
    }

    @Test
    void aDrawnBowShotThatSlaysAFoeFiveTimesStrongerEarnsArtemisSecondPage() { // oracle bow
        OracleProgression.state(player).m_128379_("firstOracleDecoded", true);
        try {
            EnderMan foe = EntityType.f_20566_.m_20615_(boot.level);
            // Six blocks along z, which is where a yaw of 0 aims the shot.
            foe.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 6);
            boot.level.m_7967_(foe);
            // Only the maximum is raised and current health is then set to 1. The strength
            // comparison is against maximum health, while the arrow only needs to deal 1 damage.
            foe.m_21051_(Attributes.f_22276_).m_22100_(200); // more than five times the player's 20
            foe.m_21153_(1.0F);
            player.m_146922_(0); // facing the foe along +z
            Console.execute(boot, "give minecraft:arrow 4");
            Console.execute(boot, "give belnerix:artemis_bow_false");
            // Starts drawing the replica bow, holds it for 25 ticks, then releases; the next 20
            // ticks let the arrow fly the six blocks and hit.
            Console.execute(boot, "use");
            tick(25);
            Console.execute(boot, "release");
            tick(20);
            assertFalse(foe.m_6084_());
            assertTrue(OracleProgression.fragmentEarned(player, FourGodOracleProgress.id(FaithPatron.ARTEMIS, 2)));
        } finally {
            // The kill also raised the army trial's counter, which the army trial's test expects
            // to start from none.
            FaithTrialData.patron(player, FaithPatron.ARES).m_128473_("hostile_kills");
            OracleProgression.state(player).m_128379_("firstOracleDecoded", false);
        }
    }

    @Test
    void anArrowShotInAForestThatSlaysARabbitFiftyBlocksAwayPassesTheLongshotTrial() { // longshot
        OracleProgression.state(player).m_128379_("firstOracleDecoded", true);
        try {
            int x = (int) Math.floor(player.m_20185_());
            // The player stands at z 0.5 after ready(). The forest runs to z 62 and from y 60 to
            // 79 across five columns, so the arrow is inside a forest for its whole flight.
            assertTrue(boot.command("/fillbiome " + (x - 2) + " 60 -2 " + (x + 2) + " 79 62 minecraft:forest") > 0); // the shot's whole way
            player.m_146922_(0); // facing along +z, a little upwards
            player.m_146926_(-15);
            Console.execute(boot, "give minecraft:arrow 4");
            Console.execute(boot, "give belnerix:artemis_bow_false");
            Console.execute(boot, "use");
            tick(25);
            Console.execute(boot, "release");
            // The arrow is the one found within 4 blocks of the player right after release; get(0)
            // throws if no arrow was fired.
            AbstractArrow arrow = boot.level.m_6443_(AbstractArrow.class, player.m_20191_().m_82400_(4), a -> true).get(0);
            // Ticks until the arrow passes z 52, about 51.5 blocks from the player's z of 0.5, and
            // so beyond the trial's fifty, or until 40 ticks have passed.
            for (int i = 0; i < 40 && arrow.m_20189_() < 52; i++) tick(1);
            Rabbit rabbit = EntityType.f_20517_.m_20615_(boot.level); // a rabbit running into the arrow's path
            // Placed at the arrow's position plus its velocity, which is where the arrow will be
            // one tick later, so the arrow meets the rabbit there.
            rabbit.m_146884_(arrow.m_20182_().m_82549_(arrow.m_20184_()));
            boot.level.m_7967_(rabbit);
            tick(3);
            assertFalse(rabbit.m_6084_());
            assertTrue(FaithTrialData.done(player, FaithPatron.ARTEMIS, "longshot"));
        } finally {
            OracleProgression.state(player).m_128379_("firstOracleDecoded", false);
        }
    }

    @Test
    void woundingAndSlayingAFoeTenTimesStrongerPassesTheStrongEnemyTrial() { // strong_enemy
        OracleProgression.state(player).m_128379_("firstOracleDecoded", true);
        try {
            EnderMan foe = EntityType.f_20566_.m_20615_(boot.level);
            foe.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
            boot.level.m_7967_(foe);
            // Maximum and current health are both 300, so the first blow only wounds and starts
            // the tracked fight. Only after that is health cut to 1 for the killing blow.
            foe.m_21051_(Attributes.f_22276_).m_22100_(300); // more than ten times the player's 20
            foe.m_21153_(300.0F);
            tick(20);
            Console.execute(boot, "attack " + foe.m_19879_()); // the first wound starts the fight
            foe.m_21153_(1.0F);
            tick(20);
            Console.execute(boot, "attack " + foe.m_19879_());
            assertFalse(foe.m_6084_());
            // The trial needs both the early wound and the kill in one fight; killing a foe
            // already at 1 health in a single blow would not show the wound first.
            assertTrue(FaithTrialData.done(player, FaithPatron.ARES, "strong_enemy"));
        } finally {
            FaithTrialData.patron(player, FaithPatron.ARES).m_128473_("hostile_kills");
            OracleProgression.state(player).m_128379_("firstOracleDecoded", false);
        }
    }

    @Test
    void aSweepOfTheFalseSpearWoundingFiveFoesPassesTheSweepTrial() { // sweep
        Console.execute(boot, "give belnerix:achilles_spear_false");
        Console.execute(boot, "use"); // sweep stance
        tick(25); // a full swing, ticked before faith opens: an earlier test's wound would count as recovered
        OracleProgression.state(player).m_128379_("firstOracleDecoded", true);
        try {
            EnderMan first = null;
            // Five foes in an arc two to 2.8 blocks along x, within reach of one sweep. The first
            // one spawned, at (2, 0), is the one struck directly.
            for (double[] at : new double[][] {{2, 0}, {2, 1.2}, {2, -1.2}, {2.8, 0.7}, {2.8, -0.7}}) {
                EnderMan foe = EntityType.f_20566_.m_20615_(boot.level);
                foe.m_6034_(player.m_20185_() + at[0], player.m_20186_(), player.m_20189_() + at[1]);
                boot.level.m_7967_(foe);
                if (first == null) first = foe;
            }
            Console.execute(boot, "attack " + first.m_19879_()); // the sweep wounds the four beside it
            assertTrue(FaithTrialData.done(player, FaithPatron.ACHILLES, "sweep"));
        } finally {
            // Clears the sweep trial and its proof flag so any later check of the Achilles trials
            // starts from none.
            FaithTrialData.patron(player, FaithPatron.ACHILLES).m_128473_("trial_sweep");
            FaithTrialData.patron(player, FaithPatron.ACHILLES).m_128473_("proof_granted");
            OracleProgression.state(player).m_128379_("firstOracleDecoded", false);
        }
    }

    @Test
    void fiveKindsOfFoesThatWoundThePlayerAllSlainPassTheEnduranceTrial() { // endurance
        OracleProgression.state(player).m_128379_("firstOracleDecoded", true);
        try {
            tick(60); // a player who just joined is invulnerable for 3 seconds
            String[] foes = {"slime {Size:1}", "ravager {}", "enderman {}", "warden {}", "piglin {}"}; // a tiny slime does not hurt
            for (int kinds = 1; kinds <= foes.length; kinds++) { // one at a time: a foe's blow is lost while the player is still reeling from another's
                Vec3 at = player.m_20182_();
                // Inserts the coordinates after the entity name, so "slime {Size:1}" at player
                // position (1000.5, 63, 0.5) becomes "/summon minecraft:slime 1002.5 63.0 0.5
                // {Size:1}".
                Console.execute(boot, "/summon minecraft:" + foes[kinds - 1].replace(" ", " " + (at.f_82479_ + 2) + " " + at.f_82480_ + " " + at.f_82481_ + " "));
                // Takes the first living mob within 3 blocks. This relies on the previous foe
                // already being dead, which the assert at the end of each round ensures.
                Mob foe = boot.level.m_6443_(Mob.class, new AABB(at, at).m_82400_(3), Mob::m_6084_).get(0);
                tick(1);
                if (!(foe instanceof Slime || foe instanceof Ravager)) Console.execute(boot, "attack " + foe.m_19879_()); // the neutral ones turn on who hurts them
                // Waits up to 100 ticks for the foe to wound the player, seen as the count of
                // kinds that have hurt him reaching this round's number.
                for (int i = 0; i < 100 && FaithTrials.combatTypes(player) < kinds; i++) tick(1);
                // Health set to 1 so one blow kills whatever the kind.
                foe.m_21153_(1.0F);
                tick(10); // a full swing
                Console.execute(boot, "attack " + foe.m_19879_());
                assertFalse(foe.m_6084_());
            }
            assertTrue(FaithTrialData.done(player, FaithPatron.ACHILLES, "endurance"));
        } finally {
            FaithTrialData.patron(player, FaithPatron.ARES).m_128473_("hostile_kills");
            FaithTrialData.patron(player, FaithPatron.ACHILLES).m_128473_("proof_granted");
            OracleProgression.state(player).m_128379_("firstOracleDecoded", false);
        }
    }

    @Test
    void aRavagerSlainByAGolemThePlayerStrengthenedWithASplashPotionPassesTheWarDrumsTrial() { // war drums
        OracleProgression.state(player).m_128379_("firstOracleDecoded", true);
        try {
            double x = player.m_20185_(), y = player.m_20186_();
            // The z coordinate is set back to 0.5 by command rather than by direct placement,
            // matching the console's own record of where the player is.
            Console.execute(boot, "/tp @s " + x + " " + y + " 0.5"); // where the client knows him to be, so his turning is not refused
            Console.execute(boot, "spawn minecraft:iron_golem " + (x + 3) + " " + y + " 0.5");
            Console.execute(boot, "/give @s minecraft:splash_potion{Potion:\"minecraft:strength\"}");
            // Looks at the golem half a block above its feet, so the splash potion thrown by use
            // lands on it.
            Console.execute(boot, "look " + (x + 3) + " " + (y + 0.5) + " 0.5");
            Console.execute(boot, "use");
            tick(10);
            // Summoned with 4 health so the strengthened golem can kill it well within the 60
            // ticks that follow.
            Console.execute(boot, "/summon minecraft:ravager " + (x + 6) + " " + y + " 0.5 {Health:4f}");
            tick(60);
            assertTrue(FaithTrialData.done(player, FaithPatron.ARES, "war_drums"));
        } finally {
            FaithTrialData.patron(player, FaithPatron.ARES).m_128473_("proof_granted");
            OracleProgression.state(player).m_128379_("firstOracleDecoded", false);
        }
    }

    @Test
    void sixtyFourFlowersGrownOnGrassWithBoneMealPassTheFlowersTrial() { // flowers
        OracleProgression.state(player).m_128379_("firstOracleDecoded", true);
        try {
            int x = (int) player.m_20185_();
            // Lays a 48 by 48 block surface at y 62, from x to x+47 and z 10 to 57, for the bone
            // meal to grow flowers on.
            for (BlockPos p : BlockPos.m_121940_(new BlockPos(x, 62, 10), new BlockPos(x + 47, 62, 57))) boot.level.m_46597_(p, Blocks.f_50440_.m_49966_());
            Console.execute(boot, "give minecraft:bone_meal 64");
            for (int i = 0; i < 36 && !FaithTrialData.done(player, FaithPatron.HEBE, "flowers"); i++) {
                // A 6 by 6 grid with 8-block spacing: i 0 is (x+4, 14), i 5 is (x+44, 14), i 6 is
                // (x+4, 22) and i 35 is (x+44, 54), all inside the surface. The player stands on
                // each spot before using bone meal there, and the loop stops as soon as the trial
                // is done.
                player.m_6021_(x + 4 + i % 6 * 8, 63, 14 + i / 6 * 8);
                Console.execute(boot, "useon " + (x + 4 + i % 6 * 8) + " 62 " + (14 + i / 6 * 8));
            }
            assertTrue(FaithTrialData.done(player, FaithPatron.HEBE, "flowers"));
        } finally {
            FaithTrialData.patron(player, FaithPatron.HEBE).m_128473_("trial_flowers"); // the proof test finishes its own Hebe trial
            // The flower counter is cleared along with the trial, so a later run starts counting
            // from zero.
            FaithTrialData.patron(player, FaithPatron.HEBE).m_128473_("flowers_grown");
            FaithTrialData.patron(player, FaithPatron.HEBE).m_128473_("proof_granted");
            OracleProgression.state(player).m_128379_("firstOracleDecoded", false);
        }
    }

    @Test
    void anAncientCityChestOpenedRollsItsUnboundWingsPool() { // Unbound Wings loot
        int x = (int) player.m_20185_();
        boolean wings = false;
        // A quarter of chests hold wings, so all 40 chests miss with probability 0.75^40, about 1
        // in 100,000.
        for (int i = 0; i < 40 && !wings; i++) { // a quarter of the chests hold them
            player.m_6021_(x + i + 0.5, 63, 1.5);
            Console.execute(boot, "/setblock " + (x + i) + " 63 3 minecraft:chest{LootTable:\"minecraft:chests/ancient_city\"}");
            // Each chest gets a fresh loot table roll when opened, and the console must report a
            // chest menu for the slots read below to be that chest's.
            assertTrue(Console.execute(boot, "useon " + (x + i) + " 63 3").contains("menu ChestMenu"));
            wings = player.f_36096_.f_38839_.stream().anyMatch(s -> s.m_7993_().m_150930_(SacredRegistry.UNBOUND_WINGS));
            player.m_6915_();
        }
        assertTrue(wings);
    }

    @Test
    void aNightSleptThroughInAPlacedTempleEarnsItsPatronsFourthPage() { // oracle sleep
        OracleProgression.state(player).m_128379_("firstOracleDecoded", true);
        try {
            BlockPos statue = placedTempleStatue("hebe");
            // The bed goes three blocks along z from the statue, so the sleeper is inside the
            // temple.
            BlockPos bed = statue.m_7918_(0, 0, 3);
            Console.execute(boot, "/setblock " + pos(bed) + " minecraft:red_bed");
            player.m_6021_(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 1.5);
            // Time 13000 is night, when a bed can be used.
            Console.execute(boot, "/time set 13000");
            Console.execute(boot, "useon " + pos(bed));
            assertTrue(player.m_5803_());
            tick(110); // a hundred ticks in bed, then the night is skipped and morning wakes him
            assertFalse(player.m_5803_());
            assertTrue(OracleProgression.fragmentEarned(player, FourGodOracleProgress.id(FaithPatron.HEBE, 4)));
        } finally {
            OracleProgression.state(player).m_128379_("firstOracleDecoded", false);
        }
    }

    @Test
    void healingToFullWithinFiveSecondsOfANearDeathWoundPassesTheRecoveryTrial() { // recovery
        OracleProgression.state(player).m_128379_("firstOracleDecoded", true);
        try {
            EnderMan foe = EntityType.f_20566_.m_20615_(boot.level);
            foe.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
            boot.level.m_7967_(foe);
            tick(60); // a player who just joined is invulnerable for 3 seconds
            // Nineteen damage leaves 1 of 20 health, below the 2 that a tenth would be, which
            // opens the recovery window.
            player.m_6469_(player.m_269291_().m_269333_(foe), 19.0F); // below a tenth of his health
            // Regeneration lasting 10 seconds at amplifier 5 heals to full in the 40 ticks that
            // follow, which is two seconds, inside the five-second window.
            Console.execute(boot, "/effect give @s minecraft:regeneration 10 5");
            tick(40);
            assertEquals(20.0F, player.m_21223_());
            assertTrue(FaithTrialData.done(player, FaithPatron.HEBE, "recovery"));
        } finally {
            FaithTrialData.patron(player, FaithPatron.HEBE).m_128473_("trial_recovery"); // the proof test finishes its own Hebe trial
            FaithTrialData.patron(player, FaithPatron.HEBE).m_128473_("proof_granted");
            OracleProgression.state(player).m_128379_("firstOracleDecoded", false);
        }
    }

    @Test
    void aFinishedTrialHandsOutItsProofOnTheNextTick() {
        OracleProgression.state(player).m_128379_("firstOracleDecoded", true);
        try {
            // Marks the first of Hebe's trials done directly through its "trial_" key, so only the
            // proof hand-out is under test.
            FaithTrialData.patron(player, FaithPatron.HEBE).m_128379_("trial_" + FaithPatron.HEBE.trials[0], true);
            FaithTrialData.root(player).m_128473_("proof_policy_version");
            tick(1);
            assertTrue(carries(s -> s.m_150930_(FaithPatron.HEBE.proof())));
            assertTrue(FaithTrialData.patron(player, FaithPatron.HEBE).m_128471_("proof_granted"));
            // An unknown trial name is refused with an exception rather than recorded.
            assertThrows(IllegalArgumentException.class, () -> FaithTrials.complete(player, FaithPatron.HEBE, "no_such_trial"));
        } finally {
            OracleProgression.state(player).m_128379_("firstOracleDecoded", false);
        }
    }

    @Test
    void everyItemOfTheModCanBeGiven() {
        int given = 0;
        for (ResourceLocation id : ForgeRegistries.ITEMS.getKeys()) {
            // Only this mod's namespace is tried; the inventory is emptied after each give so
            // every item has room.
            if (!id.m_135827_().equals("belnerix")) continue;
            assertTrue(Console.execute(boot, "give " + id).startsWith("holding "), id.toString());
            player.m_150109_().m_6211_();
            given++;
        }
        // A lower bound rather than an exact count, so adding items does not break the test.
        assertTrue(given >= 46, "items " + given);
    }

    @Test
    void trueArtifactsAreMadeUnbreakableWhileCarried() {
        Console.execute(boot, "give belnerix:achilles_spear");
        Console.execute(boot, "give belnerix:achilles_spear_false");
        tick(1);
        // One tick lets the carry check run. The true spear must gain an Unbreakable flag set to
        // true.
        assertTrue(carries(s -> s.m_150930_(ModItems.ACHILLES_SPEAR.get()) && s.m_41783_().m_128471_("Unbreakable")));
        ItemStack replica = player.m_21205_();
        // Passes when the replica has no tag or its Unbreakable flag is false.
        assertFalse(replica.m_41782_() && replica.m_41783_().m_128471_("Unbreakable")); // a replica wears out
    }

    @Test
    void bossGuardLetsLawfulHitsAndAttributeWritesThroughButNoForeignHealthWrite() {
        for (int i = 0; i < 60; i++) boot.tick(); // a player who just arrived is invulnerable for 3 seconds
        BlockPos at = player.m_20183_().m_7918_(2, 0, 0);
        // The hydra is spawned two blocks along x from the player, within reach of the sword.
        assertEquals(1, boot.command("/belnerix hydra spawn " + pos(at)));
        HydraEntity hydra = boot.level.m_6443_(HydraEntity.class, new AABB(at).m_82400_(2), e -> true).get(0);
        Console.execute(boot, "give belnerix:imagination_killer_ex");
        tick(21); // a full swing
        Console.execute(boot, "attack " + hydra.m_19879_());
        // Full health is taken as 600, so a lower value shows the sword's hit got through the
        // guard.
        assertTrue(hydra.m_21223_() < 600.0F);
        float health = hydra.m_21223_();
        // A direct health write is not a hit, so the guard keeps the health the blow left.
        hydra.m_21153_(1.0F); // nothing outside a hit lowers a guarded boss
        assertEquals(health, hydra.m_21223_());
        // Attribute writes pass the guard: raising the base maximum to 800 takes effect.
        assertEquals(1, boot.command("/attribute " + hydra.m_20149_() + " minecraft:generic.max_health base set 800"));
        assertEquals(800.0F, hydra.m_21233_());
    }

    @Test
    void legacyNamesInSavedItemsEntitiesAndStatsAreRenamed() throws Exception {
        CompoundTag item = new CompoundTag();
        // A saved stack still using the old imaginationkiller namespace must load as the current
        // item.
        item.m_128359_("id", "imaginationkiller:imagination_killer_ex");
        item.m_128344_("Count", (byte) 1);
        assertEquals(ModItems.IMAGINATION_KILLER_EX.get(), ItemStack.m_41712_(item).m_41720_());

        EnderMan mob = EntityType.f_20566_.m_20615_(boot.level);
        CompoundTag saved = mob.m_20240_(new CompoundTag());
        CompoundTag forge = new CompoundTag();
        // Both the key's namespace and the value's namespace are renamed: castalia:marked becomes
        // belnerix:marked, and kyknos_combat:blade becomes belnerix:blade.
        forge.m_128365_("castalia:marked", StringTag.m_129297_("kyknos_combat:blade"));
        forge.m_128365_("belnerix:flag", ByteTag.m_128273_(false));
        forge.m_128365_("imaginationkiller:flag", ByteTag.m_128273_(true)); // old and new keys meet: flags are ORed
        saved.m_128365_("ForgeData", forge);
        mob.m_20258_(saved);
        assertEquals("belnerix:blade", mob.getPersistentData().m_128461_("belnerix:marked"));
        assertTrue(mob.getPersistentData().m_128471_("belnerix:flag"));
        assertFalse(mob.getPersistentData().m_128441_("imaginationkiller:flag"));

        Path stats = boot.server.m_129843_(LevelResource.f_78182_).resolve("stats");
        Files.createDirectories(stats);
        Path file = stats.resolve(player.m_20148_() + ".json");
        // A compact stats file with a kill count under the old namespace. The check below expects
        // the rewrite to use the new id and a space after the colon, and to keep the old file
        // alongside as a ".pre-belnerix" copy.
        Files.writeString(file, "{\"stats\":{\"minecraft:killed\":{\"imaginationkiller:orion\":3}}}");
        // Called directly with a server-about-to-start event, so the file rewrite runs without
        // restarting the server.
        NamespaceMigration.files(new ServerAboutToStartEvent(boot.server));
        assertTrue(Files.readString(file).contains("\"belnerix:orion\": 3"), Files.readString(file));
        assertTrue(Files.exists(stats.resolve(file.getFileName() + ".pre-belnerix")));
    }
}
