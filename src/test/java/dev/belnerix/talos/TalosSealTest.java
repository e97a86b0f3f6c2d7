/*
 * Checks the control seal's lifecycle on a dedicated-server boot. Placing the seal block and
 * right-clicking it from the console starts one encounter, whose four members carry an encounterId
 * and stop a second click from starting another. Killing all four and ticking lets the encounter
 * complete, which puts a Brazen core in the player's inventory and lets the seal start a new
 * encounter.
 */
package dev.belnerix.talos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.brazen.BrazenModule;
import host.Boot;
import host.Console;
import host.Host;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Talos control seal: a right-click awakens a group of four; its completion rewards and frees the seal. */
class TalosSealTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    /**
     * Counts encounters before and after the console use, so true means this click registered
     * exactly one new encounter; a refused click leaves the count unchanged.
     */
    private boolean activated(BlockPos seal) { // the seal right-clicked from the console
        int before = TalosEncounters.get(boot.level).encounters.size();
        Console.execute(boot, "useon " + seal.m_123341_() + " " + seal.m_123342_() + " " + seal.m_123343_());
        return TalosEncounters.get(boot.level).encounters.size() == before + 1;
    }

    @Test
    void completedSealGroupRewardsItsParticipantAndFreesTheSeal() {
        for (int i = 0; i < 20; i++) boot.tick();
        BlockPos seal = new BlockPos(0, 62, 0);
        boot.level.m_7731_(seal, TalosModule.CONTROL.get().m_49966_(), 3);
        assertTrue(activated(seal));
        int members = 0;
        for (Entity e : boot.level.m_8583_()) if (e instanceof TalosEntity t && t.encounterId != null) members++;
        assertEquals(4, members);
        assertTrue(!activated(seal), "a running group keeps its seal");
        // The kill command's result must be 4, matching the members counted above, so no other
        // Talos may exist in the level.
        assertEquals(4, boot.command("/kill @e[type=belnerix:talos]"));
        // Five ticks give the encounter time to finish and grant its reward before the inventory
        // is scanned.
        for (int i = 0; i < 5; i++) boot.tick();
        ServerPlayer player = boot.player();
        assertTrue(IntStream.range(0, player.m_150109_().m_6643_()).anyMatch(k -> player.m_150109_().m_8020_(k).m_150930_(BrazenModule.CORE.get())), "a first clear gives the level-one core");
        assertTrue(activated(seal), "the completed group frees its seal");
    }
}
