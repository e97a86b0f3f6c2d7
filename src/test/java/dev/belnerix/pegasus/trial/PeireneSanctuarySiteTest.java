package dev.belnerix.pegasus.trial;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Peirene sanctuary from its template, placed as world generation places its piece with its planned ring route (the
 *  host's flat ground has no heights for its own site search): its altar registers the trial site. */
class PeireneSanctuarySiteTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void placedSanctuaryAltarRegistersTheTrialSite() {
        Structure sanctuary = boot.level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(PeireneWorldgen.ID);
        BlockPos origin = new BlockPos(2400, 63, 2400);
        PeireneRoutes.Plan plan = PeireneRoutes.plan(origin, Rotation.NONE, boot.level.m_141937_(), boot.level.m_151558_(), (x, z) -> 63, 0).orElseThrow();
        PeirenePiece piece = new PeirenePiece(boot.level.m_215082_(), origin, Rotation.NONE, plan);
        PlaceCommand.place(boot.level, sanctuary, new StructureStart(sanctuary, new ChunkPos(origin), 0, new PiecesContainer(List.of(piece))));
        for (int i = 0; i < 3; i++) boot.tick();
        assertEquals(1, PeireneData.get(boot.server).sites.size());
    }
}
