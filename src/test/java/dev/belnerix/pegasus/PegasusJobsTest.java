package dev.belnerix.pegasus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Console;
import host.Host;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Pegasus bridle: summon and ride, charge and dash, and the mount's safety rules. */
class PegasusJobsTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    private List<PegasusEntity> horses() {
        return boot.level.m_6443_(PegasusEntity.class, new AABB(-1000, -100, -1000, 1000, 400, 1000), e -> !e.m_213877_());
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) boot.tick();
    }

    /** Bridle in hand, no horse out, no summon cooldown left from an earlier test. */
    private ServerPlayer readyRider() {
        if (!boot.player().m_6084_()) boot.server.m_6846_().respawn(boot.player(), false); // an earlier fight may have killed him
        ServerPlayer player = boot.player();
        player.m_8127_();
        player.m_150109_().m_6211_();
        for (int i = 0; i < 1300 && (!horses().isEmpty() || PegasusLedger.get(boot.server).remaining(player) > 0); i++) boot.tick();
        player.m_6021_(0.5, 63, 0.5);
        Console.execute(boot, "give belnerix:pegasus_bridle");
        return player;
    }

    @Test
    void bridleSummonsAPegasusUnderThePlayerAndRefusesASecondOrOneWhileCooling() {
        ServerPlayer player = readyRider();
        Console.execute(boot, "use");
        assertEquals(1, horses().size());
        PegasusEntity horse = horses().get(0);
        assertEquals(horse, player.m_20202_());
        assertEquals(player.m_20148_(), horse.m_21805_());
        // off its back, the bridle does not call another while this one is out
        player.m_8127_();
        Console.execute(boot, "use");
        assertEquals(List.of(horse), horses());
        // recalled, it fades, and a new one waits out the cooldown
        horse.vanish(PegasusState.RECALL);
        ticks(10);
        assertTrue(horses().isEmpty());
        assertEquals(1200, PegasusLedger.get(boot.server).remaining(player), 10);
        Console.execute(boot, "use");
        assertTrue(horses().isEmpty());
    }

    @Test
    void heldUseWhileRidingChargesFortyTicksIntoAHeroicDashAndAnEarlyReleaseCancels() {
        ServerPlayer player = readyRider();
        Console.execute(boot, "use");
        PegasusEntity horse = (PegasusEntity) player.m_20202_();
        Console.execute(boot, "use");
        ticks(20);
        assertEquals(PegasusState.DASH_CHARGE, horse.state());
        Console.execute(boot, "release");
        assertEquals(0, horse.charge());
        assertFalse(horse.state() == PegasusState.DASH_CHARGE);
        Console.execute(boot, "use");
        for (int i = 0; i < 45 && horse.state() != PegasusState.HEROIC_DASH; i++) boot.tick();
        assertEquals(PegasusState.HEROIC_DASH, horse.state());
        assertNull(player.m_20202_()); // the rider is set down before the dash
    }

    @Test
    void playersCannotHurtThePegasusAndItVanishesWithoutAnOwnerOrWhenTheOwnerDies() {
        ServerPlayer player = readyRider();
        Console.execute(boot, "use");
        PegasusEntity horse = (PegasusEntity) player.m_20202_();
        player.m_8127_();
        for (int i = 0; i < 20; i++) boot.tick();
        float health = horse.m_21223_();
        Console.execute(boot, "attack " + horse.m_19879_());
        assertFalse(horse.m_6469_(boot.level.m_269111_().m_269075_(player), 10.0F));
        assertEquals(health, horse.m_21223_());
        // one spawned by its type has no owner: it goes
        Console.execute(boot, "spawn belnerix:pegasus_afterimage");
        ticks(10);
        assertEquals(List.of(horse), horses());
        // its owner killed: it goes too
        assertEquals(1, boot.command("/kill @s"));
        assertFalse(player.m_6084_());
        ticks(10);
        assertTrue(horses().isEmpty());
    }
}
