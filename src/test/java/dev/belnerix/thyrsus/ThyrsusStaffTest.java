package dev.belnerix.thyrsus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.ModItems;
import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The divine thyrsus: right-clicked on stone it taps the stone for wine; on a mob hunting its holder it takes control of it. */
class ThyrsusStaffTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void staffTapsTheStoneItIsUsedOn() {
        Console.execute(boot, "/setblock 2 63 2 minecraft:stone");
        Console.execute(boot, "give belnerix:thyrsus");
        Console.execute(boot, "useon 2 63 2");
        assertTrue(boot.level.m_8055_(new BlockPos(2, 63, 2)).m_60795_());
        assertEquals(1, boot.level.m_6443_(ItemEntity.class, new AABB(new BlockPos(2, 63, 2)).m_82400_(1), // the divine staff's gift is wine
                e -> e.m_32055_().m_150930_(ModItems.DIVINE_WINE.get())).size());
    }

    @Test
    void staffTakesControlOfAMobHuntingItsHolder() {
        Console.execute(boot, "give belnerix:thyrsus");
        String spawned = Console.execute(boot, "spawn minecraft:enderman 2.5 64 0.5");
        Mob mob = (Mob) boot.level.m_6815_(Integer.parseInt(spawned.replaceAll(".*#(\\d+).*", "$1")));
        Console.execute(boot, "interact " + mob.m_19879_());
        assertFalse(mob.getPersistentData().m_128441_(ThyrsusControl.KEY)); // a mob not hunting the player is refused
        mob.m_6710_(boot.player());
        Console.execute(boot, "tick");
        Console.execute(boot, "interact " + mob.m_19879_());
        assertTrue(mob.getPersistentData().m_128441_(ThyrsusControl.KEY));
    }
}
