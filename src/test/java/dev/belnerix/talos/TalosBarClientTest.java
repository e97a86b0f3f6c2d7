/*
 * Activates one Talos group at 0 62 0 on a client host, takes its encounter and ticks 40 times. It
 * then reads the group's bar back through TrialBossHud.compactState. The state must be of kind
 * TALOS with four health entries, and the first ratio must be 1.0 within 1e-4.
 */
package dev.belnerix.talos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import dev.belnerix.bosshud.TrialBossBars;
import dev.belnerix.bosshud.client.TrialBossHud;
import host.Boot;
import host.Host;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** An activated Talos group sends its four members' health to the client's trial boss bar. */
class TalosBarClientTest {
    private final Boot boot = Host.boot(Dist.CLIENT);

    @Test
    void anActivatedGroupShowsItsTrialBar() {
        assertEquals(1, boot.command("/belnerix talos activate 0 62 0"));
        // Only one group has been activated, so the first value in the encounters map is that
        // group.
        TalosEncounters.Encounter group = TalosEncounters.get(boot.level).encounters.values().iterator().next();
        for (int i = 0; i < 40; i++) boot.tick();
        TrialBossBars.State state = TrialBossHud.compactState(group.bar().m_18860_());
        assertNotNull(state);
        assertEquals(TrialBossBars.TALOS, state.kind());
        assertEquals(4, state.health().length);
        assertEquals(1.0F, state.ratio(0), 1e-4);
    }
}
