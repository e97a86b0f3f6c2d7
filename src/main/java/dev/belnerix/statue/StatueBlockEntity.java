/*
 * Block entity of a statue's root block. It registers with StatueSanctuary on load and leaves it
 * on removal or chunk unload. On the server it also refills empty part cells in the top two rows.
 * animation records a lectern and ritual start tick, saves them and sends a block update. The
 * render bounds come from a per-kind radius and widen to the lectern while a ritual runs.
 */
package dev.belnerix.statue;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class StatueBlockEntity extends BlockEntity {
    /**
     * Null means no ritual has been recorded; the save writes ritual_start only when a lectern is
     * set.
     */
    public @Nullable BlockPos lectern;
    public long ritualStart;
    /**
     * Built once on first use and then reused.
     */
    private @Nullable AABB statueBounds;

    public StatueBlockEntity(BlockPos pos, BlockState state) { super(StatueRegistry.ENTITY, pos, state); }

    public StatueKind kind() { return ((StatueBlock) m_58900_().m_60734_()).kind; }

    @Override
    public void onLoad() {
        super.onLoad();
        StatueSanctuary.add(this);
        // StatueSanctuary.add runs before this return, so the registration also happens on the
        // client and for a removed entity.
        if (f_58857_ == null || f_58857_.f_46443_ || m_58901_()) return;
        // Restore missing part blocks in the top two rows of the statue.
        for (int x = -1; x <= 1; x++) for (int y = 5; y < StatueBlock.HEIGHT; y++) for (int z = -1; z <= 1; z++) {
            BlockPos candidate = f_58858_.m_7918_(x, y, z);
            // Cells that fail either check are left unchanged, so existing blocks are never
            // overwritten.
            if (!f_58857_.m_46739_(candidate) || !f_58857_.m_8055_(candidate).m_60795_()) continue;
            f_58857_.m_7731_(candidate, kind().part().m_49966_()
                    .m_61124_(StatuePartBlock.X, x + 1).m_61124_(StatuePartBlock.Y, y).m_61124_(StatuePartBlock.Z, z + 1)
                    .m_61124_(StatueBlock.FACING, m_58900_().m_61143_(StatueBlock.FACING)), 3);
        }
    }

    @Override
    public void m_7651_() {
        StatueSanctuary.remove(this);
        super.m_7651_();
    }

    @Override
    public void onChunkUnloaded() {
        StatueSanctuary.remove(this);
        super.onChunkUnloaded();
    }

    public void animation(BlockPos lectern, long ticks) {
        this.lectern = lectern;
        this.ritualStart = ticks;
        // The update is sent with the same old and new state so the new lectern and start tick
        // reach clients.
        m_6596_();
        if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (lectern != null) {
            tag.m_128356_("lectern", lectern.m_121878_());
            tag.m_128356_("ritual_start", ritualStart);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        lectern = tag.m_128441_("lectern") ? BlockPos.m_122022_(tag.m_128454_("lectern")) : null;
        // When ritual_start is absent the value reads as 0.
        ritualStart = tag.m_128454_("ritual_start");
    }

    @Override
    public CompoundTag m_5995_() { return m_187482_(); }

    public @Nullable ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.m_195640_(this); }

    @Override
    public AABB getRenderBoundingBox() {
        if (statueBounds == null) {
            // Horizontal half-width of the statue per kind, measured from the block's centre.
            var radius = switch (kind()) { case ARTEMIS -> 2.51; case ARES -> 1.48; case ACHILLES -> 1.37; case HEBE -> 1.40; };
            // With radius 1.48 and block x 10 the box spans x 9.02 to 11.98, and it rises from
            // 0.02 below the root to HEIGHT minus 0.32 above it.
            statueBounds = new AABB(f_58858_.m_123341_() + .5 - radius, f_58858_.m_123342_() - .02, f_58858_.m_123343_() + .5 - radius,
                    f_58858_.m_123341_() + .5 + radius, f_58858_.m_123342_() + StatueBlock.HEIGHT - .32, f_58858_.m_123343_() + .5 + radius);
        }
        // While a ritual is running, the bounds also cover the lectern and the space above it.
        return lectern != null && f_58857_ != null && f_58857_.m_46467_() - ritualStart >= 0
                && f_58857_.m_46467_() - ritualStart < StatueRitualData.DURATION
                ? statueBounds.m_82367_(new AABB(lectern).m_82400_(1).m_82363_(0, 3, 0)) : statueBounds;
    }

    public Packet m_58483_() { return getUpdatePacket(); }
}
