/*
 * Boots a client-side host and checks that weapon, chalice, boss and Hydra effects start Photon
 * runs without failures, reading counters that the effect classes expose. Each test drives the
 * host with console lines through run. Most counters are static and shared by all tests, so the
 * checks compare them against baselines taken before the action. The checks come after at least
 * one tick and one frame have run, so the effects have been advanced and drawn before they are
 * counted.
 */
package dev.belnerix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.client.vfx.WeaponVfxManager;
import dev.belnerix.client.vfx.WeaponVfxType;
import dev.belnerix.client.vfx.achilles.SpearPhoton;
import dev.belnerix.client.vfx.artemis.BowPhoton;
import dev.belnerix.hydra.HydraNetwork;
import dev.belnerix.hydra.HydraPhoton;
import dev.belnerix.kyknoscombat.TidePhoton;
import dev.belnerix.talos.TalosEntity;
import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Photon side of the weapon, chalice and boss effects, with Photon and LDLib loaded: the FX the code starts run in the Photon stand-in. */
class PhotonFxClientTest {
    /**
     * JUnit makes a new test instance for each test method by default, so Host.boot is called once
     * per test.
     */
    private final Boot boot = Host.boot(Dist.CLIENT);

    /**
     * Sends each line to the console in order and throws away the reply, so a line that fails
     * shows up only through the assertions that follow.
     */
    private void run(String... lines) { for (String line : lines) Console.execute(boot, line); }

    @Test
    void theExVoidImpactRiftRunsThroughThePhotonBridge() {
        run("frame");
        assertTrue(WeaponVfxManager.photonAvailable()); // every Photon member the bridge looks up is there
        // The baseline is taken before playing, so the assertion below expects exactly one more
        // started run whatever earlier tests left behind.
        int started = WeaponVfxManager.startedPhotonCount();
        // Plays the effect's Photon resource at a point ahead along z and facing +z; the call's
        // own true result is checked apart from the started count.
        assertTrue(WeaponVfxManager.playResourceForTest(WeaponVfxType.EX_VOID_IMPACT.photonResource(), new Vec3(0.5, 64.5, 3), new Vec3(0, 0, 1)));
        run("tick 1", "frame");
        assertEquals(started + 1, WeaponVfxManager.startedPhotonCount());
        assertTrue(WeaponVfxManager.photonParticleCount() > 0); // the wound's sprites are primed
        assertEquals(0, WeaponVfxManager.photonFailureCount());
    }

    @Test
    void artemisArrowAndAchillesHitStartTheirPhotonBursts() {
        // Both counters are static and only grow across tests, so the assertions below compare
        // against these baselines rather than fixed values.
        int bow = BowPhoton.started, spear = SpearPhoton.started;
        // Draws the bow for 30 ticks with arrows in hand, releases it, then runs two ticks and a
        // frame before the burst is counted.
        run("give minecraft:arrow 16", "give belnerix:artemis_bow", "use", "tick 30", "release", "tick 2", "frame");
        assertEquals(bow + 1, BowPhoton.started);
        assertTrue(BowPhoton.peak > 0);
        boot.player().m_146926_(0F);
        run("/belnerix talos spawn 0 63 4", "frame");
        // Takes the first Talos found within 8 blocks of the player's box and turns its id into
        // the string the attack console line expects.
        String talos = String.valueOf(boot.level.m_6443_(TalosEntity.class, boot.player().m_20191_().m_82400_(8), e -> true).get(0).m_19879_());
        run("give belnerix:achilles_spear", "tick 20", "attack " + talos, "tick 2", "frame");
        assertEquals(spear + 1, SpearPhoton.started);
        assertTrue(SpearPhoton.peak > 0);
        // The two failure counters are summed, so a single failure in either bridge fails the
        // test.
        assertEquals(0, BowPhoton.failures + SpearPhoton.failures);
        // Removes the Talos so later tests in the same world do not find it.
        run("/kill @e[type=belnerix:talos]");
    }

    @Test
    void theTrueChaliceHeldStartsItsIdleDivinity() {
        run("give belnerix:hebe_chalice", "tick 2", "frame", "tick 1", "frame");
        assertEquals(1, HebeDivinityVisuals.idleCount()); // one run, anchored on the held cup drawn in first person
        assertTrue(HebeDivinityVisuals.idleStarts() > 0);
        assertEquals(0, HebeDivinityVisuals.idleFailures());
    }

    @Test
    void kyknosTidePhotonRunsForTheSpawnedBoss() {
        run("/belnerix kyknos spawn", "tick 20", "frame");
        assertTrue(TidePhoton.created > 0);
        assertTrue(TidePhoton.emitted > 0);
        assertEquals(0, TidePhoton.failures);
        run("/kill @e[type=belnerix:kyknos]"); // before its blade reaches the player
    }

    @Test
    void twoHydraSplashesInOneTickAreBothClosed() {
        run("tick 1", "frame");
        // Counts the runs already open before the cues; after 30 ticks this difference must be
        // unchanged, which holds only if both new runs were closed.
        long open = HydraPhoton.created - HydraPhoton.closed;
        Vec3 at = boot.player().m_20182_().m_82520_(0, 1, 3);
        var dimension = boot.level.m_46472_().m_135782_();
        HydraPhoton.accept(new HydraNetwork.Cue(dimension, 1, 1, 1, 40, at, Vec3.f_82478_));
        // This cue differs from the one above only in its fourth argument, so it reuses the same
        // key and checks that a second splash does not leave the first run open.
        HydraPhoton.accept(new HydraNetwork.Cue(dimension, 1, 1, 2, 40, at, Vec3.f_82478_)); // same burst key
        run("tick 30", "frame");
        assertEquals(open, HydraPhoton.created - HydraPhoton.closed);
        assertEquals(0, HydraPhoton.failures);
    }
}
