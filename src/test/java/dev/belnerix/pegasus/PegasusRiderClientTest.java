package dev.belnerix.pegasus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import net.minecraft.network.chat.Component;
import host.Console;
import host.Host;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** A Pegasus rider's movement keys, read on the client, move the pegasus on the server. */
class PegasusRiderClientTest {
    private final Boot boot = Host.boot(Dist.CLIENT);

    @Test
    void forwardKeyHeldByTheRiderMovesThePegasus() {
        Console.execute(boot, "give belnerix:pegasus_bridle");
        Console.execute(boot, "use");
        Console.execute(boot, "tick 20"); // it glides in and lands under its rider
        PegasusEntity pegasus = (PegasusEntity) boot.player().m_20202_();
        assertSame(boot.client.level.m_6815_(pegasus.m_19879_()), boot.client.player.m_20202_()); // the client rides its copy
        double z = pegasus.m_20189_();
        Console.execute(boot, "tick 10");
        assertEquals(z, pegasus.m_20189_(), 0.01); // no key held: it stands
        assertTrue(Console.execute(boot, "frame").contains(Component.m_237115_("state.belnerix.pegasus.mounted_idle").getString())); // the riding HUD line
        Console.execute(boot, "key key.forward 20");
        assertTrue(pegasus.m_20189_() - z > 5, () -> "moved " + (pegasus.m_20189_() - z)); // facing south (+z)
    }

    @Test
    void forwardTappedTwiceRunsThePegasusIntoAMobWithItsImpact() {
        boot.player().m_8127_();
        if (PegasusService.active(boot.player()) != null) PegasusService.active(boot.player()).vanish(PegasusState.RECALL); // another test's
        Console.execute(boot, "tick 10");
        PegasusLedger.get(boot.server).entry(boot.player().m_20148_()).cooldown = 0; // the other tests' summons rest
        boot.player().m_36335_().m_41527_(dev.belnerix.ModItems.PEGASUS_BRIDLE.get());
        boot.player().m_6021_(400.5, 64, 0.5);
        Console.execute(boot, "give belnerix:pegasus_bridle");
        Console.execute(boot, "tick 1");
        Console.execute(boot, "use");
        Console.execute(boot, "tick 20");
        Console.execute(boot, "spawn minecraft:enderman 400.5 63 30");
        var mob = boot.level.m_6443_(net.minecraft.world.entity.monster.EnderMan.class, new net.minecraft.world.phys.AABB(398, 60, 28, 403, 67, 32), e -> true).get(0);
        Console.execute(boot, "key key.forward");
        Console.execute(boot, "key key.forward 30"); // a fresh press within seven ticks: the run
        assertTrue(mob.m_21223_() < mob.m_21233_()); // only a running pegasus strikes what it meets
    }

    @Test
    void aForgedBridlesPegasusLeavesAFireTrailWhereItRuns() {
        boot.player().m_8127_();
        if (PegasusService.active(boot.player()) != null) PegasusService.active(boot.player()).vanish(PegasusState.RECALL); // the other test's
        Console.execute(boot, "tick 10");
        boot.player().m_150109_().m_6211_();
        boot.player().m_6021_(200.5, 64, 0.5);
        Console.execute(boot, "/give @s belnerix:pegasus_bridle{\"belnerix:titan_forge_level\":2}");
        Console.execute(boot, "tick 1"); // the client learns of it
        Console.execute(boot, "use");
        Console.execute(boot, "tick 20");
        Console.execute(boot, "key key.forward 20");
        assertTrue(PegasusFireTrail.count(boot.player().m_284548_()) > 0);
    }
}
