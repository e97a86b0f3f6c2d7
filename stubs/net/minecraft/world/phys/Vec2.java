// Stand-in for Minecraft's net.minecraft.world.phys.Vec2: a 2D float vector (e.g. a rotation x/y).
package net.minecraft.world.phys;

public class Vec2 {
    /** x, y */ public final float f_82470_, f_82471_;
    public Vec2(float x, float y) { f_82470_ = x; f_82471_ = y; }
}
