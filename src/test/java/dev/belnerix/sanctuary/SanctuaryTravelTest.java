package dev.belnerix.sanctuary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.pegasus.PegasusEntity;
import host.Boot;
import host.Console;
import host.Host;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Sanctuary dimension from the data pack: entered and left by the developer commands, with its fixed sky there. */
class SanctuaryTravelTest {
    static { System.setProperty("belnerix.developmentCommands", "true"); }
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void enterPutsThePlayerInTheSanctuaryAndReturnBringsThemBack() {
        assertEquals(0, boot.command("/belnerix dimension return")); // not there: refused
        assertEquals(Level.f_46428_, boot.player().m_9236_().m_46472_());
        assertEquals(1, boot.command("/belnerix dimension enter"));
        boot.tick(); // the transfer runs once its chunks are ready
        ServerLevel sanctuary = boot.player().m_284548_();
        assertEquals(SanctuaryKeys.LEVEL, sanctuary.m_46472_());
        // its dimension type's height range, and the climate held at a stormy night
        assertEquals(SanctuaryKeys.MIN_Y, sanctuary.m_141937_());
        assertEquals(SanctuaryKeys.HEIGHT, sanctuary.m_141928_());
        assertEquals(18_000L, sanctuary.m_46468_());
        assertTrue(sanctuary.isRaining());
        assertEquals(1, boot.command("/belnerix dimension return"));
        boot.tick();
        assertEquals(Level.f_46428_, boot.player().m_9236_().m_46472_());
        assertTrue(boot.player().getPersistentData().m_128469_(SanctuaryKeys.TRAVEL).m_128456_());
    }

    @Test
    void returnLeavesThePlayerOffTheMagmaItLeftFrom() {
        BlockPos origin = boot.player().m_20183_();
        BlockPos floor = origin.m_7495_();
        assertEquals(1, boot.command("/setblock " + floor.m_123341_() + " " + floor.m_123342_() + " " + floor.m_123343_() + " minecraft:magma_block"));
        assertEquals(1, boot.command("/belnerix dimension enter"));
        boot.tick();
        assertEquals(1, boot.command("/belnerix dimension return"));
        boot.tick();
        assertEquals(Level.f_46428_, boot.player().m_9236_().m_46472_());
        BlockPos back = boot.player().m_20183_();
        assertFalse(back.equals(origin), "returned onto the magma block");
        assertFalse(boot.player().m_9236_().m_8055_(back.m_7495_()).m_60713_(Blocks.f_50450_));
    }

    @Test
    void aForgedBridleSneakCyclesToTheVisitedSanctuaryAndItsPegasusCarriesTheRiderThere() { // D5
        boot.player().m_150109_().m_6211_();
        boot.command("/give @s belnerix:pegasus_bridle{\"belnerix:titan_forge_level\":2}"); // into the empty, held slot
        assertEquals(1, boot.command("/belnerix dimension enter"));
        boot.tick();
        assertEquals(1, boot.command("/belnerix dimension return"));
        boot.tick();
        Console.execute(boot, "sneak on");
        Console.execute(boot, "use"); // the destination: overworld -> Olympus
        Console.execute(boot, "sneak off");
        Console.execute(boot, "use");
        assertEquals(SanctuaryKeys.LEVEL, boot.player().m_9236_().m_46472_());
        assertInstanceOf(PegasusEntity.class, boot.player().m_20202_());
        boot.player().m_8127_();
        assertEquals(1, boot.command("/belnerix dimension return")); // back for the other tests
        boot.tick();
    }

    @Test
    void aBedInTheSanctuaryRefusesToBindTheRespawn() { // D7
        assertEquals(1, boot.command("/belnerix dimension enter"));
        boot.tick();
        BlockPos bed = boot.player().m_20183_().m_7918_(2, 0, 0);
        boot.command("/setblock " + bed.m_123341_() + " " + bed.m_123342_() + " " + bed.m_123343_() + " minecraft:red_bed");
        PrintStream out = System.out;
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        System.setOut(new PrintStream(said, true));
        try {
            Console.execute(boot, "useon " + bed.m_123341_() + " " + bed.m_123342_() + " " + bed.m_123343_());
        } finally {
            System.setOut(out);
        }
        assertTrue(said.toString().contains("message.belnerix.sanctuary.no_respawn_binding"), said.toString());
        assertEquals(1, boot.command("/belnerix dimension return"));
        boot.tick();
    }
}
