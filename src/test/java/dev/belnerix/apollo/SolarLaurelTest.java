/*
 * Checks that carrying the solar laurel doubles positive experience gains. Each test boots a
 * dedicated server, takes its player and sets its experience counter to 100. The first test goes
 * through console commands. The second calls gain directly.
 */
package dev.belnerix.apollo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.belnerix.ModItems;
import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Apollo's solar laurel doubles the experience a player carrying it gains (PlayerXpEvent.XpChange). */
class SolarLaurelTest {
    private Boot boot;
    private ServerPlayer player;

    @BeforeEach
    void join() {
        boot = Host.boot(Dist.DEDICATED_SERVER);
        player = boot.player();
        player.m_150109_().m_6211_();
        // A known start of 100 lets the command test expect 140: 20 added, doubled to 40.
        player.f_36079_ = 100;
    }

    /**
     * Measures by difference, so results don't depend on the start value: with the laurel, 7 gives
     * 14.
     */
    private int gain(int amount) {
        int before = player.f_36079_;
        player.m_6756_(amount);
        return player.f_36079_ - before;
    }

    @Test
    void carryingTheLaurelDoublesExperience() {
        assertEquals("holding 1 belnerix:apollo_solar_laurel", Console.execute(boot, "give belnerix:apollo_solar_laurel"));
        assertEquals("-> 1", Console.execute(boot, "/xp add @s 20"));
        assertEquals(140, player.f_36079_);
    }

    @Test
    void onlyCarriedLaurelsAndPositiveGainsCount() {
        assertEquals(20, gain(20)); // no laurel
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.APOLLO_SOLAR_LAUREL.get())); // the offhand counts as carried
        assertEquals(14, gain(7));
        assertEquals(-5, gain(-5)); // losses are left untouched
    }
}
