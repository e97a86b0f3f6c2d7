// Stand-in for Forge's net.minecraftforge.common.ToolActions: the built-in tool actions.
package net.minecraftforge.common;

public class ToolActions {
    public static final ToolAction SHIELD_BLOCK = ToolAction.get("shield_block");
    public static final ToolAction SWORD_SWEEP = ToolAction.get("sword_sweep");
}
