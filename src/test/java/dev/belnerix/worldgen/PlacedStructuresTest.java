package dev.belnerix.worldgen;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.colchis.FieldLocator;
import dev.belnerix.colchis.court.CourtLocator;
import dev.belnerix.hydra.HydraEntity;
import dev.belnerix.mirror.rite.RiteLocator;
import dev.belnerix.stymphalus.StymphalusBattles;
import host.Boot;
import host.Host;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** Structures only world generation makes, read from data at server start and placed with /place structure; their own code then runs. */
class PlacedStructuresTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    private void ticks(int n) { for (int i = 0; i < n; i++) boot.tick(); }

    @Test
    void locatorsFindTheirStructureByKey() {
        assertDoesNotThrow(() -> CourtLocator.begin(boot.player()));
        assertDoesNotThrow(() -> FieldLocator.begin(boot.player()));
        assertDoesNotThrow(() -> RiteLocator.begin(boot.player()));
        assertEquals(0, boot.command("/place structure belnerix:no_such_structure 0 64 0"));
    }

    @Test
    void placedStymphalianLakeRegistersItsBattleSite() {
        assertTrue(StymphalusBattles.get(boot.level).sites().isEmpty());
        assertEquals(1, boot.command("/place structure belnerix:stymphalian_lake 2100 64 2100"));
        ticks(2);
        assertFalse(StymphalusBattles.get(boot.level).sites().isEmpty());
    }

    @Test
    void placedLernaMarshSpawnsItsBoundHydraOnItsFooting() {
        assertEquals(1, boot.command("/place structure belnerix:lerna_marsh 1200 64 1200"));
        boot.player().m_6021_(1200.5, 63, 1240.5);
        ticks(40);
        AABB marsh = new AABB(1200, 64, 1200, 1201, 65, 1201).m_82400_(64);
        assertEquals(1, boot.level.m_6443_(HydraEntity.class, marsh, h -> h.getPersistentData().m_128471_("LernaBound")).size());
    }
}
