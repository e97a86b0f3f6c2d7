// Stand-in for Minecraft's net.minecraft.client.player.Input: the movement input state (strafe/forward, keys held).
package net.minecraft.client.player;

public class Input {
    /** leftImpulse, forwardImpulse */
    public float f_108566_, f_108567_;
    /** jumping, shiftKeyDown */
    public boolean f_108572_, f_108573_;
}
