package dev.belnerix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.client.vfx.achilles.SpearVfx;
import dev.belnerix.client.vfx.artemis.BowVfx;
import dev.belnerix.entity.SwordWaveEntity;
import dev.belnerix.rift.client.RiftClient;
import dev.belnerix.talos.TalosEntity;
import host.Boot;
import host.Console;
import host.Host;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** Weapon effects the integrated server cues run on the client, where its player and their targets now are. */
class WeaponFxClientTest {
    private final Boot boot = Host.boot(Dist.CLIENT);

    private void run(String... lines) { for (String line : lines) Console.execute(boot, line); }

    /** A Talos 3.5 blocks in front of the player (the spawn command places it), for the weapons to hit. */
    private String talosInFront() {
        boot.player().m_146926_(0F); // looking ahead at it
        run("/belnerix talos spawn 0 63 4", "frame"); // a frame puts the camera at the player's eyes
        return String.valueOf(boot.level.m_6443_(TalosEntity.class, boot.player().m_20191_().m_82400_(8), e -> true).get(0).m_19879_());
    }

    @Test
    void artemisBowChargeIsAcceptedWhileDrawnAndItsArrowLeavesATrail() {
        run("give minecraft:arrow 16", "give belnerix:artemis_bow", "use", "tick 45", "frame");
        assertTrue(boot.client.player.m_6117_()); // the client's player draws the bow the server player draws
        assertEquals(1, BowVfx.chargeCount());
        run("release", "tick 2", "frame");
        assertEquals(1, BowVfx.released);
        assertEquals(1, ArtemisArrowTrail.trackCount());
        assertTrue(ArtemisArrowTrail.segmentCount() > 0);
    }

    @Test
    void spearAndAresHitsCueTheirEffectsAndTheExWaveOpensARiftNearThePlayer() {
        String talos = talosInFront();
        run("give belnerix:achilles_spear", "tick 20", "attack " + talos, "tick 2");
        assertEquals(1, SpearVfx.impacts);
        run("give belnerix:ares_gauntlet", "tick 20", "attack " + talos, "tick 2");
        assertEquals(1, AresVfx.hitCues());
        run("give belnerix:imagination_killer_ex");
        for (int swing = 0; swing < 3; swing++) run("tick 20", "attack " + talos); // the third full swing sends a wave
        run("tick 3");
        assertNotNull(RiftClient.state());
        assertTrue(Console.execute(boot, "frame").startsWith("rendered 1 frame(s)")); // its refraction pass reads GL state from the stand-in
        run("tick 130"); // the rift closes
    }

    @Test
    void aSwingInTheAirWithTheExSwordSendsItsEmptySwing() {
        boot.player().m_146926_(-80F); // looking up at the sky
        run("give belnerix:imagination_killer_ex", "tick 20");
        for (int swing = 0; swing < 3; swing++) {
            run("tick 20");
            String swung = Console.execute(boot, "swing");
            assertTrue(swung.startsWith("swung at the air"), swung);
        }
        run("tick 1");
        assertEquals(1, boot.level.m_6443_(SwordWaveEntity.class, boot.player().m_20191_().m_82400_(64), e -> true).size());
    }

    @Test
    void inThirdPersonTheSpearInTheSwingingHandLeavesAWorldTrail() {
        run("key key.togglePerspective", "give belnerix:achilles_spear", "tick 20", "swing", "tick 2");
        int samples = SpearVfx.worldSamples;
        try {
            run("frame");
            assertEquals(samples + 1, SpearVfx.worldSamples);
        } finally {
            run("key key.togglePerspective", "key key.togglePerspective"); // back to first person
        }
    }

    @Test
    void theHeldGauntletIsDrawnOnTheRightArmInFirstPerson() {
        run("give belnerix:ares_gauntlet", "tick 2");
        long drawn = AresArmRenderer.firstDraws();
        run("frame");
        assertEquals(drawn + 1, AresArmRenderer.firstDraws());
    }
}
