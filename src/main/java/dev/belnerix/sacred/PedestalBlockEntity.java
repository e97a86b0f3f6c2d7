/*
 * Holds at most one displayed stack on an oracle offering pedestal and keeps the server, the save
 * data and clients in step. tryPlace, takeOracle and transmute change the stack only in a server
 * level, and each successful change ends with changed. Saving writes the stack only while the
 * block is still the pedestal. Loading drops anything that is neither an oracle item nor a stack
 * OracleReclamation maps to a page, and trims what it keeps to a count of one.
 */
package dev.belnerix.sacred;

import dev.belnerix.oracle.OracleEntries;
import dev.belnerix.oracle.OracleReclamation;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class PedestalBlockEntity extends BlockEntity {
    /**
     * The empty stack means an unoccupied pedestal; getDisplayedOracle returns this exact
     * instance, which transmute compares by reference.
     */
    private ItemStack displayedOracle = ItemStack.f_41583_;

    public PedestalBlockEntity(BlockPos p, BlockState s) { super(SacredRegistry.ENTITY, p, s); }

    public ItemStack getDisplayedOracle() { return displayedOracle; }

    public boolean tryPlace(Player player, InteractionHand hand) {
        // Placing requires a server level, a false m_58901_ check, the block still being the
        // pedestal, nothing on display, and PedestalResonance.complete succeeding for this
        // position.
        if (!(f_58857_ instanceof ServerLevel server) || m_58901_()
                || !m_58900_().m_60713_(SacredRegistry.ORACLE_OFFERING_PEDESTAL)
                || !displayedOracle.m_41619_()
                || !PedestalResonance.complete(server, f_58858_, null)) return false;

        ItemStack held = player.m_21120_(hand);
        ResourceLocation page = OracleReclamation.page(held);
        // An oracle item is accepted outright; any other stack must map to a page that
        // OracleReclamation.allowed permits for this player.
        if (OracleType.of(held) == null
                && (page == null || !OracleReclamation.allowed(player, page))) return false;

        displayedOracle = held.m_255036_(1);
        // Only one copy goes on display; the held stack shrinks by one for every page, but for
        // oracle items only when the player's f_35937_ flag is unset.
        if (page != null || !player.m_150110_().f_35937_) held.m_41774_(1);
        changed();
        return true;
    }

    public ItemStack takeOracle() {
        if (f_58857_ instanceof ServerLevel && !displayedOracle.m_41619_()) {
            ItemStack result = displayedOracle;
            displayedOracle = ItemStack.f_41583_;
            changed();
            return result;
        }
        return ItemStack.f_41583_;
    }

    public boolean transmute(ItemStack expected, ItemStack page) {
        // Succeeds only if expected is the very instance on display, holds exactly one item, maps
        // to a page, and that page equals the oracleId of the OracleEntries entry for page.
        if (!(f_58857_ instanceof ServerLevel) || displayedOracle != expected
                || expected.m_41613_() != 1 || OracleReclamation.page(expected) == null
                || OracleEntries.get(page) == null
                || !OracleReclamation.page(expected).equals(OracleEntries.get(page).oracleId()))
            return false;
        displayedOracle = page.m_255036_(1);
        changed();
        return true;
    }

    private void changed() {
        m_6596_();
        // Passes the current state as both old and new, since only the entity's data changed, not
        // the block.
        if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (m_58900_().m_60713_(SacredRegistry.ORACLE_OFFERING_PEDESTAL))
            tag.m_128365_("DisplayedOracle", displayedOracle.m_41739_(new CompoundTag()));
    }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing or unreadable tag gives an empty stack, which passes neither check and leaves
        // the pedestal empty.
        ItemStack stored = ItemStack.m_41712_(tag.m_128469_("DisplayedOracle"));
        displayedOracle = m_58900_().m_60713_(SacredRegistry.ORACLE_OFFERING_PEDESTAL)
                && (OracleType.of(stored) != null || OracleReclamation.page(stored) != null)
                ? stored.m_255036_(1) : ItemStack.f_41583_;
    }

    @Override public CompoundTag m_5995_() { return m_187482_(); }
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override public void onLoad() {
        super.onLoad();
        // On the server, calls m_186460_ with this position, this block and 1 once the entity
        // loads.
        if (f_58857_ instanceof ServerLevel server)
            server.m_186460_(f_58858_, m_58900_().m_60734_(), 1);
    }

    @Override public void onChunkUnloaded() {
        // Lets PedestalResonance refresh this position and its chunk before the base unload logic
        // runs.
        if (f_58857_ instanceof ServerLevel server)
            PedestalResonance.refresh(server, f_58858_, new ChunkPos(f_58858_));
        super.onChunkUnloaded();
    }

    @Override public AABB getRenderBoundingBox() {
        // Render bounds start from this block's cell and are adjusted by 0.08 on x and z and by
        // 0.6 on y.
        return new AABB(f_58858_).m_82377_(0.08, 0.0, 0.08).m_82363_(0.0, 0.6, 0.0);
    }

    @Override public Packet m_58483_() { return getUpdatePacket(); }
}
