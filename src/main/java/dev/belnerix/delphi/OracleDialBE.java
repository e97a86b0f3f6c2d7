/*
 * Holds a dial's six-sigil cycle order, which is checked by PuzzleLayout and copied on the way in
 * and out. It is saved with the selected sigil, which is read from the block state.
 */
package dev.belnerix.delphi;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public final class OracleDialBE extends OracleLinkBE {
    private int[] order = {0, 1, 2, 3, 4, 5};
    public OracleDialBE(BlockPos p, BlockState s) { super(DelphiModule.DIAL_BE.get(), p, s); }
    public int[] order() { return order.clone(); }
    public void order(int[] value) { if (!PuzzleLayout.validOrder(value)) throw new IllegalArgumentException(); order = value.clone(); changed(); }
    public int selected() { return m_58900_().m_61143_(OracleStates.SIGIL); }
    @Override protected void m_183515_(CompoundTag n) { super.m_183515_(n); n.m_128385_("SigilOrder", order); n.m_128405_("SelectedSigil", selected()); }
    /**
     * A missing or invalid SigilOrder falls back to the identity order. SelectedSigil is not read
     * back, because the block state already holds it.
     */
    @Override public void m_142466_(CompoundTag n) { super.m_142466_(n); int[] a = n.m_128465_("SigilOrder"); order = PuzzleLayout.validOrder(a) ? a : new int[] {0,1,2,3,4,5}; }
}
