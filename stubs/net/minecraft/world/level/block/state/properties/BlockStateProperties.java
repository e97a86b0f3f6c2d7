// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockStateProperties: the shared vanilla block state properties.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/**
 * Declares only a few of Minecraft's shared properties, with the same names and value ranges.
 */
public class BlockStateProperties {
    public static final DirectionProperty f_61374_ = DirectionProperty.m_156003_("facing", d -> d.m_122434_() != Direction.Axis.Y); // HORIZONTAL_FACING
    public static final EnumProperty<Direction.Axis> f_61365_ = EnumProperty.m_61587_("axis", Direction.Axis.class); // AXIS
    public static final BooleanProperty f_61443_ = BooleanProperty.m_61465_("lit"); // LIT
    public static final BooleanProperty f_61362_ = BooleanProperty.m_61465_("waterlogged"); // WATERLOGGED
    public static final BooleanProperty f_61447_ = BooleanProperty.m_61465_("persistent"); // PERSISTENT
    public static final BooleanProperty f_61435_ = BooleanProperty.m_61465_("hanging"); // HANGING
    public static final EnumProperty<DoubleBlockHalf> f_61401_ = EnumProperty.m_61587_("half", DoubleBlockHalf.class); // DOUBLE_BLOCK_HALF
    public static final IntegerProperty f_61409_ = IntegerProperty.m_61631_("age", 0, 7); // AGE_7
    public static final IntegerProperty f_61410_ = IntegerProperty.m_61631_("age", 0, 15); // AGE_15
    public static final IntegerProperty f_61387_ = IntegerProperty.m_61631_("stage", 0, 1); // STAGE
    public static final IntegerProperty f_61414_ = IntegerProperty.m_61631_("distance", 1, 7); // DISTANCE
    public static final IntegerProperty f_61420_ = IntegerProperty.m_61631_("charges", 0, 4); // RESPAWN_ANCHOR_CHARGES
}
