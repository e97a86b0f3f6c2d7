/*
 * Drives a whole bull trial. For each of the trial's two bulls, the test moves beside it and
 * attacks with the given weapon until the bull reports EXHAUSTED. It then takes a chain from that
 * bull's anchor and uses the chain on the bull, which must leave it BOUND. Once both bulls are
 * bound, the trial's status must read COMPLETED.
 */
package dev.belnerix.bulls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The bronze bull trial: once a bull is worn down to exhaustion, the chain taken from an anchor binds it; both bound win the trial. */
class BullBindingTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    /**
     * Stands the player two blocks toward negative z of the given point, so the attack, useon and
     * interact commands act from close by without standing inside the target.
     */
    private void tpNear(double x, double y, double z) {
        Console.execute(boot, "/tp @s " + x + " " + y + " " + (z - 2));
    }

    @Test
    void chainFromTheAnchorBindsAnExhaustedBullAndBothBoundWinTheTrial() {
        // Resistance at amplifier 4 keeps the player alive through the repeated close-range rounds
        // against the bulls.
        Console.execute(boot, "/effect give @s minecraft:resistance 1000 4");
        Console.execute(boot, "/belnerix bulls start 0 64 8");
        BullTrials.Trial trial = BullTrials.get(boot.level).all().iterator().next();
        Console.execute(boot, "give belnerix:imagination_killer_ex");
        for (int b = 0; b < 2; b++) {
            BronzeBull bull = trial.bull(b);
            // At most 20 rounds per bull, each a teleport, one attack and twelve ticks. If that is
            // not enough, the EXHAUSTED assertion below fails rather than the loop running on.
            for (int i = 0; i < 20 && bull.state() != BronzeBull.State.EXHAUSTED; i++) {
                tpNear(bull.m_20185_(), bull.m_20186_(), bull.m_20189_());
                Console.execute(boot, "attack " + bull.m_19879_());
                Console.execute(boot, "tick 12");
            }
            assertEquals(BronzeBull.State.EXHAUSTED, bull.state());
            BlockPos anchor = trial.anchor(b);
            tpNear(anchor.m_123341_() + 0.5, anchor.m_123342_(), anchor.m_123343_() + 0.5);
            Console.execute(boot, "useon " + anchor.m_123341_() + " " + anchor.m_123342_() + " " + anchor.m_123343_());
            assertTrue(ChainCarry.holding(boot.player()));
            tpNear(bull.m_20185_(), bull.m_20186_(), bull.m_20189_());
            Console.execute(boot, "interact " + bull.m_19879_());
            assertEquals(BronzeBull.State.BOUND, bull.state());
        }
        assertEquals(BullTrials.Status.COMPLETED, trial.status);
    }
}
