// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: per-position block data with NBT save/load (plus Forge's onLoad hooks).
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class BlockEntity {
    private final BlockEntityType<?> f_58856_;
    @Nullable protected Level f_58857_;
    protected final BlockPos f_58858_;
    protected boolean f_58859_;
    private BlockState f_58860_;
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.f_58856_ = type;
        this.f_58858_ = pos.m_7949_();
        this.f_58860_ = state;
    }

    public BlockEntityType<?> m_58903_() { return f_58856_; }
    @Nullable public Level m_58904_() { return f_58857_; }
    public void m_142339_(Level level) { this.f_58857_ = level; }
    public BlockPos m_58899_() { return f_58858_; }
    public BlockState m_58900_() { return f_58860_; }
    public void m_155250_(BlockState state) { this.f_58860_ = state; }
    public boolean m_58901_() { return f_58859_; }
    public void m_7651_() { f_58859_ = true; }
    public void m_6339_() { f_58859_ = false; }
    /** setChanged: marks its chunk changed (to be saved) and takes up the block state there. */
    public void m_6596_() {
        if (f_58857_ == null) return;
        // The game also sends a comparator output update to neighbours when the state is not air,
        // which is skipped here.
        f_58857_.m_46745_(f_58858_).m_8092_(true);
        f_58860_ = f_58857_.m_8055_(f_58858_);
    }

    // ---- NBT
    public void m_142466_(CompoundTag tag) {
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData");
    }
    protected void m_183515_(CompoundTag tag) {
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
    }
    /** saveWithoutMetadata */
    public CompoundTag m_187480_() { CompoundTag tag = new CompoundTag(); m_183515_(tag); return tag; }
    /** saveWithId */
    public CompoundTag m_187481_() {
        CompoundTag tag = m_187480_();
        ResourceLocation id = BlockEntityType.m_58954_(f_58856_);
        // A type with no registry id is left without an id here, while the game throws instead.
        if (id != null) tag.m_128359_("id", id.toString());
        return tag;
    }
    /** saveWithFullMetadata: id and position too. */
    public CompoundTag m_187482_() {
        CompoundTag tag = m_187481_();
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }
    public CompoundTag m_5995_() { return new CompoundTag(); }
    @Nullable public Packet<ClientGamePacketListener> m_58483_() { return null; }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }

    // ---- Forge hooks
    public void onLoad() {}
    public void onChunkUnloaded() {}
    public AABB getRenderBoundingBox() { return new AABB(f_58858_); }
}
