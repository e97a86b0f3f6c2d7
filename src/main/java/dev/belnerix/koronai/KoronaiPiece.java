/*
 * Template piece for the koronai square, built either new from a rotation or from a saved tag.
 * Both constructors call prepare, which extends the bounding box six blocks downward. The
 * placement override works only in the overworld. It fills foundation columns under the template,
 * places the template with TempleVegetation.PLACING set, then restores the flag and the extension.
 * Saved tags add the rotation name, design number and boss anchor. local and bossAnchor turn
 * offsets from the template center into world positions, which KoronaiEncounters stores as site
 * data.
 */
package dev.belnerix.koronai;

import dev.belnerix.worldgen.hebe.TempleVegetation;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class KoronaiPiece extends TemplateStructurePiece {
    /** New pieces are design 2; pieces loaded without a design tag count as design 1. */
    private int design = 2;
    public int design() { return design; }
    /** Rotation of the piece in degrees. */
    public float facing() { return switch (f_73657_.m_74404_()) {
        case NONE -> 0f; case CLOCKWISE_90 -> 90f; case CLOCKWISE_180 -> 180f; case COUNTERCLOCKWISE_90 -> -90f;
    }; }

    public KoronaiPiece(StructureTemplateManager manager, BlockPos origin, Rotation rotation) {
        // New pieces save the current TEMPLATE id as their template name.
        super(KoronaiWorldgen.PIECE, 0, manager, KoronaiWorldgen.TEMPLATE, KoronaiWorldgen.TEMPLATE.toString(), settings(rotation), origin);
        prepare();
    }

    public KoronaiPiece(StructureTemplateManager manager, CompoundTag tag) {
        // Rotation is read from KoronaiRotation, written by the save override below.
        // Rotation.valueOf throws if the stored text is not a Rotation constant name.
        super(KoronaiWorldgen.PIECE, versioned(tag), manager, id -> settings(Rotation.valueOf(tag.m_128461_("KoronaiRotation"))));
        design = tag.m_128441_("KoronaiDesign") ? tag.m_128451_("KoronaiDesign") : 1;
        prepare();
    }

    /** Design 2 pieces always load the current template, whatever template name was saved. */
    private static CompoundTag versioned(CompoundTag tag) {
        CompoundTag t = tag.m_6426_();
        // A tag without KoronaiDesign reads as 0 here and keeps its saved template.
        if (t.m_128451_("KoronaiDesign") >= 2) t.m_128359_("Template", KoronaiWorldgen.TEMPLATE.toString());
        return t;
    }

    public static StructurePlaceSettings settings(Rotation rotation) {
        // New and loaded pieces use the same settings, apart from rotation, so a reloaded piece
        // gets the same footprint.
        return new StructurePlaceSettings().m_74379_(rotation).m_74392_(true).m_163782_(false)
                .m_74402_(true);
    }

    /** Widens the bounding box six blocks downward to cover the foundation fill. */
    private void prepare() {
        // Rebuilds the template box with its minimum Y lowered by 6, the same value as
        // KoronaiTerrain.MAX_FILL. For example, y 60..80 becomes 54..80.
        BoundingBox b = f_73656_.m_74633_(f_73657_, f_73658_);
        f_73383_ = new BoundingBox(b.m_162395_(), b.m_162396_() - 6, b.m_162398_(), b.m_162399_(), b.m_162400_(), b.m_162401_());
    }

    /** World position of a template-local offset measured from the template center. */
    public BlockPos local(int x, int y, int z) {
        // Adding (19, 5, 19) turns center offsets into template coordinates, which are rotated
        // about the local origin and then moved by the piece position. With no rotation,
        // local(0,0,0) is the position plus (19, 5, 19).
        return StructureTemplate.m_74593_(new BlockPos(x + 19, y + 5, z + 19),
                Mirror.NONE, f_73657_.m_74404_(), BlockPos.f_121853_).m_121955_(f_73658_);
    }

    /**
     * The seat is 4 blocks up and 14 toward negative local Z from the center, and it turns with
     * the piece.
     */
    public BlockPos bossAnchor() { return local(0, 4, -14); }

    @Override protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        super.m_183620_(context, tag);
        tag.m_128359_("KoronaiRotation", f_73657_.m_74404_().name());
        tag.m_128405_("KoronaiDesign", design);
        BlockPos a = bossAnchor();
        tag.m_128385_("BossAnchor", new int[] { a.m_123341_(), a.m_123342_(), a.m_123343_() });
        // AnchorOnly is true for any design below 2.
        tag.m_128379_("AnchorOnly", design < 2);
    }

    /** Overworld only: fills up to six blocks of foundation below the template, then places it. */
    @Override public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox chunkBox, ChunkPos chunk, BlockPos pivot) {
        if (!level.m_6018_().m_46472_().equals(Level.f_46428_)) return;
        BoundingBox b = f_73656_.m_74633_(f_73657_, f_73658_);
        // Walks the columns of the unextended template box from one to six blocks below the
        // piece's Y. Only positions inside the current chunk box are touched.
        for (int x = b.m_162395_(); x <= b.m_162399_(); x++) for (int z = b.m_162398_(); z <= b.m_162401_(); z++) {
            for (int d = 1; d <= 6; d++) {
                BlockPos p = new BlockPos(x, f_73658_.m_123342_() - d, z);
                if (!chunkBox.m_71051_(p)) continue;
                BlockState state = level.m_8055_(p);
                // Stop at solid dry ground or a block entity.
                if (state.m_280296_() && state.m_60819_().m_76178_() || level.m_7702_(p) != null) break;
                // Writes the fill block with update flag 2.
                level.m_7731_(p, Blocks.f_152551_.m_49966_(), 2);
            }
        }
        // The earlier PLACING value is saved and restored in finally, so a nested or failing
        // placement leaves it as it was.
        boolean placing = TempleVegetation.PLACING.get();
        TempleVegetation.PLACING.set(true);
        try { super.m_213694_(level, structures, generator, random, chunkBox, chunk, pivot); }
        finally { TempleVegetation.PLACING.set(placing); prepare(); }
    }

    /**
     * The marker hook does nothing, so template markers add no extra placement.
     */
    @Override protected void m_213704_(String marker, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box) {}
}
