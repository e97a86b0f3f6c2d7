// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.TemplateStructurePiece: a structure piece that places a saved template.
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class TemplateStructurePiece extends StructurePiece {
    protected final String f_163658_;
    protected StructureTemplate f_73656_;
    protected StructurePlaceSettings f_73657_;
    protected BlockPos f_73658_;

    public TemplateStructurePiece(StructurePieceType type, int genDepth, StructureTemplateManager manager, ResourceLocation id, String name, StructurePlaceSettings settings, BlockPos pos) {
        super(type, genDepth, manager.m_230359_(id).m_74633_(settings, pos));
        this.m_73519_(Direction.NORTH);
        this.f_163658_ = name;
        this.f_73658_ = pos;
        this.f_73656_ = manager.m_230359_(id);
        this.f_73657_ = settings;
    }
    public TemplateStructurePiece(StructurePieceType type, CompoundTag tag, StructureTemplateManager manager, Function<ResourceLocation, StructurePlaceSettings> settings) {
        super(type, tag);
        this.m_73519_(Direction.NORTH);
        this.f_163658_ = tag.m_128461_("Template");
        this.f_73658_ = new BlockPos(tag.m_128451_("TPX"), tag.m_128451_("TPY"), tag.m_128451_("TPZ"));
        ResourceLocation id = new ResourceLocation(f_163658_);
        this.f_73656_ = manager.m_230359_(id);
        this.f_73657_ = settings.apply(id);
        this.f_73383_ = f_73656_.m_74633_(f_73657_, f_73658_);
    }

    @Override protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.m_128405_("TPX", f_73658_.m_123341_());
        tag.m_128405_("TPY", f_73658_.m_123342_());
        tag.m_128405_("TPZ", f_73658_.m_123343_());
        tag.m_128359_("Template", f_163658_);
    }

    /** postProcess: places the template clipped to the box, then runs the data markers it holds. */
    @Override public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos pivot) {
        f_73657_.m_74381_(box);
        f_73383_ = f_73656_.m_74633_(f_73657_, f_73658_);
        if (f_73656_.m_230328_(level, f_73658_, pivot, f_73657_, random, 2)) {
            // Only the data-marker pass runs here. After it, Minecraft also replaces each jigsaw
            // block the template placed with the state named in its final_state tag.
            for (StructureTemplate.StructureBlockInfo info : f_73656_.m_74603_(f_73658_, f_73657_, Blocks.f_50677_)) {
                if (info.f_74677_() == null) continue;
                // A mode other than DATA, or an empty one, is just skipped here. Minecraft parses
                // the mode with StructureMode.valueOf, which throws on an unknown name.
                String mode = info.f_74677_().m_128461_("mode");
                if ("DATA".equals(mode)) m_213704_(info.f_74677_().m_128461_("metadata"), info.f_74675_(), level, random, box);
            }
        }
    }
    protected abstract void m_213704_(String marker, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box);

    @Override public void m_6324_(int dx, int dy, int dz) { super.m_6324_(dx, dy, dz); f_73658_ = f_73658_.m_7918_(dx, dy, dz); }
    @Override public Rotation m_6830_() { return f_73657_.m_74404_(); }
}
