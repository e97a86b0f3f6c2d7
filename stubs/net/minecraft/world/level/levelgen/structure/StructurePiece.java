// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructurePiece: one part of a structure: bounding box, orientation, and the block placement helpers it uses.
package net.minecraft.world.level.levelgen.structure;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public abstract class StructurePiece {
    protected final StructurePieceType f_186156_;
    protected int f_73382_;
    protected BoundingBox f_73383_;
    @Nullable private Direction orientation;
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox box) {
        this.f_186156_ = type;
        this.f_73382_ = genDepth;
        this.f_73383_ = box;
    }
    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        this(type, tag.m_128451_("GD"), readBox(tag.m_128465_("BB")));
        int o = tag.m_128451_("O");
        m_73519_(o == -1 ? null : Direction.m_122407_(o));
    }
    /**
     * A BB array that is not six ints, including a missing one, gives an all-zero box here.
     * Minecraft's tag constructor throws IllegalArgumentException for an invalid box instead.
     */
    private static BoundingBox readBox(int[] a) { return a.length == 6 ? new BoundingBox(a[0], a[1], a[2], a[3], a[4], a[5]) : new BoundingBox(0, 0, 0, 0, 0, 0); }

    protected abstract void m_183620_(StructurePieceSerializationContext context, CompoundTag tag);
    /** createTag: the saved piece: its type's id, box, orientation and depth, then what the piece adds. */
    public final CompoundTag createTag(StructurePieceSerializationContext context) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", context.f_192762_().m_175515_(Registries.f_256786_).m_7981_(f_186156_).toString());
        tag.m_128385_("BB", new int[] {f_73383_.m_162395_(), f_73383_.m_162396_(), f_73383_.m_162398_(), f_73383_.m_162399_(), f_73383_.m_162400_(), f_73383_.m_162401_()});
        tag.m_128405_("O", orientation == null ? -1 : orientation.m_122416_());
        tag.m_128405_("GD", f_73382_);
        m_183620_(context, tag);
        return tag;
    }
    public abstract void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos pivot);

    public BoundingBox m_73547_() { return f_73383_; }
    public int m_73548_() { return f_73382_; }
    public Rotation m_6830_() { return rotation; }
    public void m_6324_(int dx, int dy, int dz) { f_73383_.m_162367_(dx, dy, dz); }
    public void m_73519_(@Nullable Direction d) {
        orientation = d;
        if (d == null) { rotation = Rotation.NONE; mirror = Mirror.NONE; return; }
        switch (d) {
            case SOUTH -> { mirror = Mirror.LEFT_RIGHT; rotation = Rotation.NONE; }
            case WEST -> { mirror = Mirror.LEFT_RIGHT; rotation = Rotation.CLOCKWISE_90; }
            case EAST -> { mirror = Mirror.NONE; rotation = Rotation.CLOCKWISE_90; }
            default -> { mirror = Mirror.NONE; rotation = Rotation.NONE; }
        }
    }


}
