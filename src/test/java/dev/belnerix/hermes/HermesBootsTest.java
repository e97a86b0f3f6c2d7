package dev.belnerix.hermes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** Hermes' winged boots: used from the hand they are worn, and the flight they grant is recorded. */
class HermesBootsTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void usedBootsAreWornAndGrantFlight() {
        Console.execute(boot, "give belnerix:hermes_winged_boots");
        assertEquals("used; holding nothing", Console.execute(boot, "use"));
        assertEquals("belnerix:hermes_winged_boots", net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(boot.player().m_6844_(EquipmentSlot.FEET).m_41720_()).toString());
        Console.execute(boot, "tick");
        assertEquals(true, boot.player().getPersistentData().m_128471_("belnerix:hermes_flight_owned"));
    }
}
