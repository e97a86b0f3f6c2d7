package dev.belnerix.cornucopia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The cornucopia used while sneaking switches between its growing and harvesting forms. */
class CornucopiaFormTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void sneakingUseSwitchesTheHornsForm() {
        Console.execute(boot, "give belnerix:cornucopia");
        Console.execute(boot, "sneak on");
        Console.execute(boot, "use");
        assertEquals(true, CornucopiaData.harvest(boot.player().m_21120_(InteractionHand.MAIN_HAND)));
        Console.execute(boot, "tick");
        Console.execute(boot, "use");
        assertEquals(false, CornucopiaData.harvest(boot.player().m_21120_(InteractionHand.MAIN_HAND)));
        Console.execute(boot, "sneak off");
    }
}
