/*
 * Base block entity for oracle blocks that keeps clients in step with its saved data. changed
 * marks the entity dirty and, on the server, sends a block update with flag 3, which the update
 * packet built here follows. onLoad queues a one-tick block tick on the server for solved
 * controllers and for links that have a controller position, so their block's tick can resync
 * visuals.
 */
package dev.belnerix.delphi;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class OracleSyncBE extends BlockEntity {
    protected OracleSyncBE(BlockEntityType<?> t, BlockPos p, BlockState s) { super(t,p,s); }

    @Override public void onLoad() {
        super.onLoad();
        // Schedule a block tick so solved controllers and bound parts resync their visuals.
        if (f_58857_ != null && !f_58857_.f_46443_ && ((this instanceof OracleControllerBE c && c.solved())
                || (this instanceof OracleLinkBE l && l.controllerPos() != null)))
            f_58857_.m_186460_(f_58858_, m_58900_().m_60734_(), 1);
    }

    /**
     * Call after any change clients must see; on the client only the dirty mark applies.
     */
    public final void changed() {
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_)
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    /**
     * Clients receive the same tag m_187482_ produces, not a reduced subset.
     */
    @Override public CompoundTag m_5995_() { return m_187482_(); }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override public Packet m_58483_() { return getUpdatePacket(); }
}
