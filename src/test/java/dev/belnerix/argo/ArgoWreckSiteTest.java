package dev.belnerix.argo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Host;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.commands.PlaceCommand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Argo wreck from its template, placed as world generation places its piece (the host's flat ground has no coast for
 *  its own site search): its chart chest, unpacked, holds the voyage clue. */
class ArgoWreckSiteTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void placedWreckChartChestGivesTheClueWhenUnpacked() {
        Structure wreck = boot.level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(ArgoWorldgen.ID);
        BlockPos origin = new BlockPos(1500, 62, 1500);
        ArgoPiece piece = new ArgoPiece(boot.level.m_215082_(), origin, Rotation.NONE, 63, 42L);
        PlaceCommand.place(boot.level, wreck, new StructureStart(wreck, new ChunkPos(origin), 0, new PiecesContainer(List.of(piece))));
        RandomizableContainerBlockEntity chest = (RandomizableContainerBlockEntity) boot.level.m_7702_(piece.cluePosition());
        chest.m_59640_(boot.player());
        boolean clue = false;
        for (int i = 0; i < chest.m_6643_(); i++) if (!chest.m_8020_(i).m_41619_()) clue = true;
        assertTrue(clue);
    }
}
