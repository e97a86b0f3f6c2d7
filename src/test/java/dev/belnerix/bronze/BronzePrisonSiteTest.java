package dev.belnerix.bronze;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.belnerix.alo.AloEntity;
import host.Boot;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.commands.PlaceCommand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The bronze prison from its ten templates, placed as world generation places its pieces (the host's flat ground offers no
 *  site to its own search): both twin prisoners take their seats. */
class BronzePrisonSiteTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void placedPrisonSeatsBothTwins() {
        Structure prison = boot.level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(BronzeWorldgen.ID);
        BronzeSite site = new BronzeSite(new BlockPos(1800, 20, 1800), Rotation.NONE, 3);
        List<StructurePiece> pieces = new ArrayList<>();
        for (int i = 0; i < BronzeWorldgen.NAMES.length; i++) pieces.add(new BronzePiece(boot.level.m_215082_(), site, i));
        pieces.add(new BronzeAccess(site));
        PlaceCommand.place(boot.level, prison, new StructureStart(prison, new ChunkPos(site.world(36, 5, 52)), 0, new PiecesContainer(pieces)));
        for (int i = 0; i < 41; i++) boot.tick();
        for (boolean ade : new boolean[] {false, true})
            assertEquals(1, boot.level.m_6443_(AloEntity.class, new net.minecraft.world.phys.AABB(site.seat(ade)).m_82400_(2), e -> true).size());
    }
}
