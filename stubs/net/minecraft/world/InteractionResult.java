// Stand-in for Minecraft's net.minecraft.world.InteractionResult: outcome of a use/interaction.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, CONSUME_PARTIAL, PASS, FAIL;

    /** consumesAction */ public boolean m_19077_() { return this == SUCCESS || this == CONSUME || this == CONSUME_PARTIAL; }
    /** sidedSuccess(isClientSide) */ public static InteractionResult m_19078_(boolean client) { return client ? SUCCESS : CONSUME; }
}
