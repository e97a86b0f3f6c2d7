/*
 * Holds per-block rite state: the owning site id, an int mask saved under the key "Pillars", and
 * the game time of the last change. update is the method here that changes this state. It stamps
 * the time, marks the entity dirty, moves the block's PHASE when it differs, and sends a block
 * update. Clients then receive the whole saved tag through the update tag and packet.
 */
package dev.belnerix.mirror.rite;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class RiteBlockEntity extends BlockEntity {
    public UUID site;
    public int mask;
    public long changedAt;

    public RiteBlockEntity(BlockPos pos, BlockState state) {
        super(RiteModule.ENTITY.get(), pos, state);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Site is written only when set; load turns a missing Site back into null.
        if (this.site != null) {
            tag.m_128362_("Site", this.site);
        }
        tag.m_128405_("Pillars", this.mask);
        tag.m_128356_("ChangedAt", this.changedAt);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.site = tag.m_128403_("Site") ? tag.m_128342_("Site") : null;
        this.mask = tag.m_128451_("Pillars");
        this.changedAt = tag.m_128454_("ChangedAt");
    }

    public void update(UUID id, int mask, int phase) {
        this.site = id;
        this.mask = mask;
        // Without a level the timestamp is 0, and no state change or client update is sent.
        this.changedAt = this.f_58857_ == null ? 0L : this.f_58857_.m_46467_();
        this.m_6596_();

        if (this.f_58857_ != null) {
            BlockState state = this.m_58900_();
            if (state.m_61143_(RiteBlock.PHASE) != phase) {
                // Flag 3 notifies neighbours and sends the change to clients. When PHASE already
                // matches, no state write happens.
                this.f_58857_.m_7731_(this.f_58858_, state.m_61124_(RiteBlock.PHASE, phase), 3);
            }
            // This runs even when the phase is unchanged, so clients still receive the new site
            // and mask through the update tag.
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    @Override
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // The box grows by 4 on each horizontal side and 8 vertically: a one-block box becomes 9
        // wide, 17 tall and 9 deep.
        return new AABB(this.f_58858_).m_82377_(4.0D, 8.0D, 4.0D);
    }

    @Override
    public Packet m_58483_() {
        return this.getUpdatePacket();
    }
}
