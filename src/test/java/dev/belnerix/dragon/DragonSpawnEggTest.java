package dev.belnerix.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Colchian dragon's spawn egg, used on a block, hatches the dragon on top of it and is used up. */
class DragonSpawnEggTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void eggUsedOnABlockSpawnsTheDragonAboveIt() {
        Console.execute(boot, "/setblock 0 63 4 minecraft:stone");
        Console.execute(boot, "give belnerix:colchian_dragon_spawn_egg");
        assertEquals("used on minecraft:stone at 0 63 4; holding nothing", Console.execute(boot, "useon 0 63 4 up"));
        ColchianDragon dragon = null;
        for (Entity e : boot.level.m_8583_()) if (e instanceof ColchianDragon d) dragon = d;
        assertEquals(64.0, dragon.m_20186_());
        assertEquals(4.5, dragon.m_20189_());
    }
}
