/*
 * Maps between a controller and its five sanctuary parts using fixed positions from a reference
 * layout with the controller at (21,9,20), rotated to match the facing of the block at hand. part
 * goes from controller to part, and controller goes from a linked part back to its controller.
 */
package dev.belnerix.delphi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Controller-relative positions of the sanctuary parts. */
public final class OracleSanctuaryLayout {
    public static final int VERSION=1; public static final BlockPos CONTROLLER=new BlockPos(21,9,20);
    public static final BlockPos[] PARTS={new BlockPos(12,9,22), new BlockPos(21,9,16),
        new BlockPos(30,9,22), new BlockPos(10,9,24), new BlockPos(21,13,5)};
    /**
     * SOUTH is the unrotated reference; any other facing not listed falls to counter-clockwise 90.
     */
    public static Rotation rotation(BlockState s) { Direction d=s.m_61143_(BlockStateProperties.f_61374_);
        return switch(d){case SOUTH->Rotation.NONE; case WEST->Rotation.CLOCKWISE_90;
            case NORTH->Rotation.CLOCKWISE_180; default->Rotation.COUNTERCLOCKWISE_90;}; }
    public static BlockPos part(BlockPos c, int i, Rotation r) {
        return c.m_121955_(PARTS[i].m_121996_(CONTROLLER).m_7954_(r)); }
    /**
     * The part index comes from the block: a dial's phase ordinal 0 to 2, the stele 3, the
     * pedestal 4; any other block returns null. The way back is rotated by the part's own facing,
     * so an unrotated noon dial adds (0,0,4).
     */
    public static BlockPos controller(OracleLinkBE link) {
        BlockState s=link.m_58900_(); int part;
        if (s.m_60713_(DelphiModule.DIAL.get())) part=s.m_61143_(OracleStates.PHASE).ordinal();
        else if (s.m_60713_(DelphiModule.STELE.get())) part=3;
        else if (s.m_60713_(DelphiModule.PEDESTAL.get())) part=4;
        else return null;
        BlockPos rel=CONTROLLER.m_121996_(PARTS[part]).m_7954_(rotation(s));
        return link.m_58899_().m_121955_(rel);
    }
    private OracleSanctuaryLayout() {}
}
