package dev.belnerix.bronze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.alo.AloEntity;
import host.Boot;
import host.Console;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** `/place structure` finds the bronze prison a site under the western slope, by the prison's own search along the cave
 *  layer: both twin prisoners take their seats and wake, speaking, when a player comes in, then reach him across the hall. */
class BronzePrisonSiteTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void placedPrisonSeatsBothTwinsWhoWakeForAPlayerInsideAndReachHim() {
        Structure prison = boot.level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(BronzeWorldgen.ID);
        assertEquals(1, boot.command("/place structure belnerix:bronze_prison -4700 64 0"));
        BronzeSite site = ((BronzePiece) boot.level.m_6325_(-4700 >> 4, 0).m_213652_(prison).m_73602_().get(0)).site;
        boot.player().m_6021_(-4699.5, 140, 0.5); // above the prison: its chunks stay loaded for a player nearby
        for (int i = 0; i < 41; i++) boot.tick();
        List<AloEntity> twins = new ArrayList<>();
        for (boolean ade : new boolean[] {false, true})
            twins.addAll(boot.level.m_6443_(AloEntity.class, new net.minecraft.world.phys.AABB(site.seat(ade)).m_82400_(2), e -> true));
        assertEquals(2, twins.size());
        assertTrue(twins.get(0).bronze.protectedNow()); // dormant on their seats until a player comes in
        BlockPos center = site.center();
        Console.execute(boot, "/tp @s " + center.m_123341_() + " " + center.m_123342_() + " " + center.m_123343_());
        for (int i = 0; i < 42; i++) boot.tick();
        for (AloEntity twin : twins) {
            assertFalse(twin.bronze.protectedNow()); // awake after 40 ticks
            assertEquals(boot.player(), twin.m_5448_());
        }
        for (int i = 0; i < 200 && boot.player().m_21223_() == 20.0F; i++) boot.tick();
        assertTrue(boot.player().m_21223_() < 20.0F); // they come down from their seats through the hall and strike him
    }
}
