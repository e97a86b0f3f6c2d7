/*
 * Ties this block entity to one oracle controller by position and id, and checks that pairing
 * again on every lookup. bind records the pair, and canBind accepts a pair only when the link is
 * unbound or the pair repeats the current one. controller() resolves the stored position and
 * returns the controller only while it still agrees.
 */
package dev.belnerix.delphi;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity bound to the one oracle controller it belongs to. */
public class OracleLinkBE extends OracleSyncBE {
    private BlockPos controllerPos;
    private UUID controllerId;
    private boolean sanctuaryLayout;

    public boolean hasSanctuaryLayout() {
        return sanctuaryLayout;
    }

    public OracleLinkBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public BlockPos controllerPos() {
        return controllerPos;
    }

    public UUID controllerId() {
        return controllerId;
    }

    public void bind(BlockPos pos, UUID id) {
        this.controllerPos = pos.m_7949_();
        this.controllerId = id;
        changed();
    }
    /**
     * Example: a link bound to (10,64,10) with id A accepts (10,64,10) with A but rejects the same
     * position with id B; any pair passes while controllerPos is null.
     */
    public boolean canBind(BlockPos pos, UUID id) {
        return controllerPos == null || (controllerPos.equals(pos) && id.equals(controllerId));
    }

    /** Resolves and still validates the binding, nothing trusts a cached position blindly. */
    public OracleControllerBE controller() {
        if (f_58857_ == null) return null;
        // An unbound link that belongs to a sanctuary layout asks OracleSanctuaryLayout for its
        // controller. If that position is loaded and holds a controller, the controller binds the
        // layout, which may set controllerPos before the checks below read it.
        if (controllerPos == null && sanctuaryLayout && !f_58857_.f_46443_) {
            var pos = OracleSanctuaryLayout.controller(this);
            if (pos != null && f_58857_.m_46805_(pos) && f_58857_.m_7702_(pos) instanceof OracleControllerBE controller) {
                controller.bindSanctuaryLayout();
            }
        }
        if (controllerPos == null || !f_58857_.m_46805_(controllerPos)) return null;
        // Every check must pass or null comes back, but the stored binding is left alone. A wrong
        // id, a controller that no longer owns this link, or one that fails sameInstance simply
        // reads as unbound.
        return f_58857_.m_7702_(controllerPos) instanceof OracleControllerBE controller
                && controllerId != null
                && controllerId.equals(controller.sanctuaryId())
                && controller.owns(this)
                && controller.sameInstance()
                ? controller : null;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (sanctuaryLayout) tag.m_128405_("DelphiLayout", 1);
        if (controllerPos != null) tag.m_128356_("ControllerPos", controllerPos.m_121878_());
        if (controllerId != null) tag.m_128362_("ControllerId", controllerId);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        sanctuaryLayout = tag.m_128451_("DelphiLayout") == 1;
        // Absent keys reset the position and id to null, so earlier values never outlast a load;
        // the layout flag is true only for the stored value 1.
        controllerPos = tag.m_128441_("ControllerPos") ? BlockPos.m_122022_(tag.m_128454_("ControllerPos")) : null;
        controllerId = tag.m_128403_("ControllerId") ? tag.m_128342_("ControllerId") : null;
    }
}
