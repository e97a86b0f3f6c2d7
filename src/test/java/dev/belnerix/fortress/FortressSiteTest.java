/*
 * Places the Talos fortress by command on a dedicated server and follows its core's phase. The
 * core is dormant when placed and becomes active once the player touches it after the site's wait,
 * with four Talos around it. It is won once all four are killed.
 */
package dev.belnerix.fortress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.talos.TalosEntity;
import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Talos fortress from its template: placed by the command, then the core's touch wakes its four guardians. */
class FortressSiteTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void placedFortressRegistersItsCoreAndTheTouchStartsTheTalosFight() {
        BlockPos center = new BlockPos(0, 65, 0);
        // The command reports 1 on success and leaves the core block at the given centre.
        assertEquals(1, boot.command("/belnerix fortress place 0 65 0"));
        assertTrue(boot.level.m_8055_(center).m_60713_(FortressModule.CORE.get()));
        FortressData data = FortressData.get(boot.level);
        assertEquals(FortressRules.Phase.DORMANT, data.at(center).phase);
        boot.player().m_6021_(0.5, 63, 4.5);
        // 60 ticks cover the site's 40-tick wait with room for its chunks to load around the
        // player standing 4 blocks south of the core.
        for (int i = 0; i < 60; i++) boot.tick(); // the site waits 40 ticks after its chunks are ready
        assertTrue(data.touch(boot.level, center, boot.player()));
        assertEquals(FortressRules.Phase.ACTIVE, data.at(center).phase);
        // Counts Talos within 16 blocks of the core's one-block box.
        assertEquals(4, boot.level.m_6443_(TalosEntity.class, new AABB(center).m_82400_(16), e -> true).size());
    }

    @Test
    void theFourGuardiansSlainWinTheFortressAndItsStatusSaysSo() {
        BlockPos center = new BlockPos(200, 65, 0);
        assertEquals(1, boot.command("/belnerix fortress place 200 65 0"));
        Console.execute(boot, "/tp @s 200.5 63 4.5");
        Console.execute(boot, "tick 60");
        Console.execute(boot, "useon 200 65 0"); // the core's touch
        FortressData data = FortressData.get(boot.level);
        assertEquals(FortressRules.Phase.ACTIVE, data.at(center).phase);
        boot.player().m_150110_().f_35934_ = true;
        Console.execute(boot, "give belnerix:imagination_killer_ex");
        for (TalosEntity talos : boot.level.m_6443_(TalosEntity.class, new AABB(center).m_82400_(16), e -> true))
            for (int i = 0; i < 20 && talos.m_6084_(); i++) {
                Console.execute(boot, "tick 21");
                Console.execute(boot, "/tp @s " + talos.m_20185_() + " " + talos.m_20186_() + " " + (talos.m_20189_() - 2));
                Console.execute(boot, "attack " + talos.m_19879_());
            }
        // 40 more ticks let the site see all four guardians dead before its phase is read.
        Console.execute(boot, "tick 40");
        assertEquals(FortressRules.Phase.VICTORY, data.at(center).phase);
        assertEquals(1, boot.command("/belnerix fortress status 200 65 0"));
    }
}
