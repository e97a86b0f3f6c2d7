package dev.belnerix.koronai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.belnerix.kyknoscombat.KyknosFighter;
import host.Boot;
import host.Host;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** `/place structure` finds the Koronai square a site on the western coast, by the square's own site search: its Kyknos
 *  takes its seat. */
class KoronaiSiteTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void placedSquareSeatsItsKyknos() {
        Structure koronai = boot.level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(KoronaiWorldgen.ID);
        assertEquals(1, boot.command("/place structure belnerix:koronai_central_square -4400 64 0"));
        KoronaiPiece square = (KoronaiPiece) boot.level.m_6325_(-4400 >> 4, 0).m_213652_(koronai).m_73602_().get(0);
        boot.player().m_6021_(-4399.5, 64, 0.5); // its chunks stay loaded for a player nearby
        for (int i = 0; i < 41; i++) boot.tick();
        List<KyknosFighter> kyknos = boot.level.m_6443_(KyknosFighter.class, new AABB(square.bossAnchor()).m_82400_(2), e -> true);
        assertEquals(1, kyknos.size());
    }
}
