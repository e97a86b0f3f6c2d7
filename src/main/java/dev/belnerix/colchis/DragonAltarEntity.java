/*
 * Saves and loads two altar flags under the keys FieldTemplate and CourtLayout. When the block
 * entity loads into a server level with a generated field, it reports its position, facing and
 * layout to FieldController.notice.
 */
package dev.belnerix.colchis;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Stores whether the altar's field was generated and which layout it uses. */
public final class DragonAltarEntity extends BlockEntity {
    public boolean generated;
    public boolean courtLayout;
    public DragonAltarEntity(BlockPos p, BlockState s) { super(TeethModule.ALTAR_ENTITY.get(), p, s); }
    @Override public void m_142466_(CompoundTag n) { super.m_142466_(n); generated = n.m_128471_("FieldTemplate"); courtLayout = n.m_128471_("CourtLayout"); }
    @Override protected void m_183515_(CompoundTag n) { super.m_183515_(n); n.m_128379_("FieldTemplate", generated); n.m_128379_("CourtLayout", courtLayout); }
    /**
     * The notice is sent each time the block entity loads, so FieldController learns again of
     * fields already generated. Altars without a generated field send nothing.
     */
    @Override public void onLoad() { super.onLoad(); if (generated && f_58857_ instanceof ServerLevel l) FieldController.notice(l, f_58858_, m_58900_().m_61143_(DragonAltar.FACING), courtLayout); }
}
