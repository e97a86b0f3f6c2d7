/*
 * Structure piece that carves the tunnel joining a PassageSite to its surroundings. It is built
 * either from a live site, with its bounds taken from the site's access bounds, or from saved NBT.
 * It writes the site back under the same "PassageSite" key, so both paths must use that key. Each
 * carving call fills only its clip box and then reports the site to PassageNaturalInstances.
 */
package dev.belnerix.orpheus.worldgen;

import dev.belnerix.underworld.UnderworldRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public final class PassageEntrancePiece extends StructurePiece {
    public final PassageSite site;

    public PassageEntrancePiece(PassageSite site) {
        super(PassageWorldgen.ENTRANCE, 0, site.accessBounds());
        this.site = site;
    }

    public PassageEntrancePiece(CompoundTag tag) {
        super(PassageWorldgen.ENTRANCE, tag);
        // Reads the compound written by the save override below, so renaming the key in only one
        // place loses the site on reload.
        this.site = PassageSite.load(tag.m_128469_("PassageSite"));
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.m_128365_("PassageSite", site.save());
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager features, ChunkGenerator generator, RandomSource random,
            BoundingBox clip, ChunkPos chunk, BlockPos referencePos) {
        // Carves the connecting tunnel: a brick shell around an air core, with the far end in ash marble.
        for (int x = -site.connection(); x < 0; x++) {
            for (int z = 3; z <= 7; z++) {
                for (int y = 25; y <= 29; y++) {
                    BlockPos pos = site.world(x, y, z);
                    // Only positions inside this call's clip box are written, so a tunnel spanning
                    // several chunks is filled piece by piece.
                    if (!clip.m_71051_(pos)) {
                        continue;
                    }
                    // Each 5 by 5 slice (z 3..7, y 25..29) has 16 edge cells as shell around a 3
                    // by 3 core at z 4..6, y 26..28.
                    boolean shell = z == 3 || z == 7 || y == 25 || y == 29;
                    BlockState state = shell
                            ? (x == -site.connection() ? UnderworldRegistry.ASH_MARBLE.get() : UnderworldRegistry.FUNERARY_BRICKS.get()).m_49966_()
                            : Blocks.f_50627_.m_49966_();
                    // Flag 2 sends the change to clients without neighbour block updates.
                    level.m_7731_(pos, state, 2);
                }
            }
        }
        // Runs on every call, even when the clip box held none of the tunnel.
        PassageNaturalInstances.placed(level.m_6018_(), site);
    }
}
