/*
 * Spawns the Kyknos and Talos bosses on a dedicated server and removes them through /belnerix
 * kyknos remove and /kill. The selectors name the afterimage and talos entity types, while the
 * checks read the fighter and Talos entities found by type. A killed boss is expected to be dead
 * at once but removed only after its death animation.
 */
package dev.belnerix.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.talos.TalosEntity;
import host.Boot;
import host.Host;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** Administrative removals of guarded bosses: /belnerix kyknos remove and /kill go through SharedGuard. */
class AdministratorGuardTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    private <T extends Entity> List<T> all(Class<T> type) {
        // The search box spans 200 blocks around the world origin, where the spawn commands put
        // the bosses.
        return boot.level.m_6443_(type, new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82400_(200.0), e -> true);
    }

    @Test
    void kyknosRemoveDiscardsTheBoss() {
        assertEquals(1, boot.command("/belnerix kyknos spawn"));
        for (int i = 0; i < 5; i++) boot.tick();
        // Only a living fighter is taken, since dead ones may still be listed.
        KyknosFighter boss = all(KyknosFighter.class).stream().filter(Entity::m_6084_).findFirst().orElseThrow();
        assertTrue(SharedGuard.protects(boss));
        // The selector targets the afterimage type, yet the removal is checked on the fighter
        // found above.
        assertEquals(1, boot.command("/belnerix kyknos remove @e[type=belnerix:kyknos_afterimage]"));
        assertTrue(boss.m_213877_());
    }

    @Test
    void killRemovesGuardedKyknosAndTalos() {
        boot.command("/belnerix kyknos spawn");
        boot.command("/belnerix talos spawn 10 64 10");
        for (int i = 0; i < 5; i++) boot.tick();
        KyknosFighter kyknos = all(KyknosFighter.class).stream().filter(Entity::m_6084_).findFirst().orElseThrow();
        TalosEntity talos = all(TalosEntity.class).get(0);
        assertEquals(1, boot.command("/kill @e[type=belnerix:kyknos_afterimage]"));
        assertEquals(1, boot.command("/kill @e[type=belnerix:talos]"));
        // Right after /kill both are dead but not yet removed.
        assertFalse(kyknos.m_6084_());
        assertFalse(talos.m_6084_());
        for (int i = 0; i < 61; i++) boot.tick(); // their death animations last 46 and 60 ticks
        assertTrue(kyknos.m_213877_() && talos.m_213877_());
    }
}
