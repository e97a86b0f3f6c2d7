package dev.belnerix.mirror;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** Dionysus' shattered mirror: used on a mob it captures its reflection; used on a block it releases it there as a shade. */
class MirrorCaptureTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void mirrorCapturesAMobAndReleasesItsShadeOnABlock() {
        Console.execute(boot, "give belnerix:dionysus_shattered_mirror");
        String spawned = Console.execute(boot, "spawn minecraft:enderman 2.5 64 0.5");
        Console.execute(boot, "interact " + spawned.replaceAll(".*#(\\d+).*", "$1"));
        Console.execute(boot, "/setblock 1 63 -2 minecraft:stone");
        Console.execute(boot, "tick 2");
        Console.execute(boot, "useon 1 63 -2 up");
        MirrorShade shade = null;
        for (Entity e : boot.level.m_8583_()) if (e instanceof MirrorShade s) shade = s;
        assertEquals(1.5, shade.m_20185_());
        assertEquals(-1.5, shade.m_20189_());
    }
}
