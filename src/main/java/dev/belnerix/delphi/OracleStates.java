/*
 * Declares the block state properties shared by the oracle blocks: the dial phase, the reward
 * state and two bounded integers.
 */
package dev.belnerix.delphi;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Shared mechanism state properties. */
public final class OracleStates {
    /**
     * The ordinals double as part indices in OracleSanctuaryLayout, so DAWN, NOON and DUSK must
     * stay first to third.
     */
    public enum Phase implements StringRepresentable {
        DAWN,
        NOON,
        DUSK;

        @Override
        public String m_7912_() {
            // Serialized names are the lower-case constant names, such as noon.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum Reward implements StringRepresentable {
        SEALED,
        AVAILABLE,
        CLAIMED;

        @Override
        public String m_7912_() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Phase> PHASE = EnumProperty.m_61587_("phase", Phase.class);
    /**
     * SIGIL allows 0 to 5 inclusive and GLOW 0 to 3.
     */
    public static final IntegerProperty SIGIL = IntegerProperty.m_61631_("sigil", 0, 5);
    public static final IntegerProperty GLOW = IntegerProperty.m_61631_("glow", 0, 3);
    public static final EnumProperty<Reward> REWARD =
            EnumProperty.m_61587_("reward_state", Reward.class);
    private OracleStates() {}
}
