package dev.belnerix.fleece;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Boot;
import host.Console;
import host.Host;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** An ordinary heal of a Golden Fleece holder is enhanced by the Fleece's reserve and pays its overhealing into it. */
class FleeceHealingTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void anOrdinaryHealOverhealsIntoTheReserveAndTheReserveEnhancesTheNextHeal() {
        ServerPlayer player = boot.player();
        Console.execute(boot, "give belnerix:golden_fleece");
        boot.tick();
        UUID id = player.m_21205_().m_41783_().m_128469_(FleeceInventory.KEY).m_128342_("Id");
        player.m_21153_(18.0F);
        player.m_5634_(4.0F); // a heal as food or an effect makes it: 2 fill the player, 2 go to the reserve
        assertEquals(20.0F, player.m_21223_());
        assertEquals(2.0, FleeceLedger.get(boot.server).relics.get(id).m_128459_("Reserve"), 1e-6);
        player.m_21153_(10.0F);
        player.m_5634_(4.0F);
        assertEquals(14.08F, player.m_21223_(), 1e-4); // 4 enhanced by 2 %
    }
}
