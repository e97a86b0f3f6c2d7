/*
 * Gives the player the afterimage spawn egg, spawns an enderman, uses the egg on it through the
 * console, and checks that exactly one KyknosFighter then exists in the level.
 */
package dev.belnerix.kyknoscombat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Kyknos afterimage egg used on a mob summons the fighter on a free side of it. */
class AfterimageEggTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void eggUsedOnAMobSummonsTheFighterBesideIt() {
        Console.execute(boot, "give belnerix:kyknos_afterimage_spawn_egg");
        String spawned = Console.execute(boot, "spawn minecraft:enderman 2.5 64 0.5");
        // The greedy regex keeps the digits after the last '#' in the spawn reply, so "... #42"
        // becomes "42". The interact reply is then cut to the text after its last "; ".
        assertEquals("holding nothing", Console.execute(boot, "interact " + spawned.replaceAll(".*#(\\d+).*", "$1")).replaceAll(".*; ", ""));
        int fighters = 0;
        // All fighters in the level are counted, not just those near the enderman.
        for (Entity e : boot.level.m_8583_()) if (e instanceof KyknosFighter) fighters++;
        assertEquals(1, fighters);
    }
}
