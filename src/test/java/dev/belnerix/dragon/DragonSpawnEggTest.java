/*
 * Checks the Colchian dragon on a dedicated server: its egg used on stone hatches one dragon on
 * the block above, and its bar lists the player only while the player is near.
 */
package dev.belnerix.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Boot;
import host.Console;
import host.Host;
import java.util.List;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Colchian dragon's spawn egg, used on a block, hatches the dragon on top of it; the dragon's bar shows to players in range. */
class DragonSpawnEggTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void eggUsedOnABlockSpawnsTheDragonAboveIt() {
        Console.execute(boot, "/setblock 0 63 4 minecraft:stone");
        Console.execute(boot, "give belnerix:colchian_dragon_spawn_egg");
        assertEquals("used on minecraft:stone at 0 63 4; holding nothing", Console.execute(boot, "useon 0 63 4 up"));
        // Used on the stone's top face at y 63, the egg puts the dragon at the block centre 0.5,
        // 64, 4.5; the box is that point grown by 0.1 on each side.
        assertEquals(1, boot.level.m_6443_(ColchianDragon.class, new AABB(0.5, 64, 4.5, 0.5, 64, 4.5).m_82400_(0.1), e -> true).size());
    }

    @Test
    void dragonBarIsShownToPlayersWithinItsTrackingRange() {
        String spawned = Console.execute(boot, "spawn belnerix:colchian_dragon 0 64 -20");
        // The spawn reply holds the new entity id after a '#', which the regex pulls out.
        ColchianDragon dragon = (ColchianDragon) boot.level.m_6815_(Integer.parseInt(spawned.replaceAll(".*#(\\d+).*", "$1")));
        assertEquals(List.of(boot.player()), List.copyOf(dragon.bar.m_8324_()));
        // This puts the player about 300 blocks from the dragon; one tick lets the bar drop him.
        Console.execute(boot, "/tp @s 300 64 0");
        Console.execute(boot, "tick");
        assertEquals(List.of(), List.copyOf(dragon.bar.m_8324_()));
    }
}
