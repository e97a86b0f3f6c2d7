package dev.belnerix.talos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Talos control seal, right-clicked, awakens a group of four Talos on the ground around it. */
class TalosSealTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void sealAwakensFourTalosAroundIt() {
        Console.execute(boot, "/setblock 6 64 2 belnerix:talos_control_seal");
        for (String corner : new String[] {"-4 64 -8", "16 64 -8", "16 64 12", "-4 64 12"}) Console.execute(boot, "/setblock " + corner + " minecraft:stone");
        Console.execute(boot, "useon 6 64 2");
        int members = 0;
        for (Entity e : boot.level.m_8583_()) if (e instanceof TalosEntity t && t.encounterId != null) members++;
        assertEquals(4, members);
    }
}
