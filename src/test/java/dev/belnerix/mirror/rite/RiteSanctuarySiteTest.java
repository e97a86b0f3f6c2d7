package dev.belnerix.mirror.rite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.mirror.rite.worldgen.RitePiece;
import dev.belnerix.mirror.rite.worldgen.RiteWorldgen;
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

/** The shattered reflection sanctuary from its template, placed as world generation places its piece (the host's solid
 *  ground has no cave mouth for its own search): the rite registers its site and its pillars, mirror and heart. */
class RiteSanctuarySiteTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void placedSanctuaryRegistersItsRiteSite() {
        Structure sanctuary = boot.level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(RiteWorldgen.ID);
        RitePiece piece = new RitePiece(boot.level.m_215082_(), new BlockPos(2700, 10, 2700), Rotation.NONE);
        PlaceCommand.place(boot.level, sanctuary, new StructureStart(sanctuary, new ChunkPos(new BlockPos(2700, 10, 2700)), 0, new PiecesContainer(List.of(piece))));
        boot.tick();
        RiteData data = RiteData.get(boot.server);
        assertEquals(1, data.sites.size());
        RiteSite site = data.sites.values().iterator().next();
        assertTrue(boot.level.m_7702_(site.world(RiteSite.HEART)) instanceof RiteBlockEntity);
    }
}
