package dev.belnerix.koronai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.belnerix.kyknoscombat.KyknosFighter;
import host.Boot;
import host.Host;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.commands.PlaceCommand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Koronai square from its template, placed as world generation places its piece (the host's flat ground has no coast
 *  for its own site search): the square's Kyknos takes its seat. */
class KoronaiSiteTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void placedSquareSeatsItsKyknos() {
        Structure koronai = boot.level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(KoronaiWorldgen.ID);
        BlockPos origin = new BlockPos(900, 60, 900);
        KoronaiPiece square = new KoronaiPiece(boot.level.m_215082_(), origin, Rotation.NONE);
        PlaceCommand.place(boot.level, koronai, new StructureStart(koronai, new ChunkPos(origin), 0, new PiecesContainer(List.of(square))));
        for (int i = 0; i < 41; i++) boot.tick();
        List<KyknosFighter> kyknos = boot.level.m_6443_(KyknosFighter.class, new AABB(square.bossAnchor()).m_82400_(2), e -> true);
        assertEquals(1, kyknos.size());
    }
}
