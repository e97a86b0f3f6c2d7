// Stand-in for Minecraft's net.minecraft.world.entity.WalkAnimationState: limb swing position/speed of a living entity.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;


    public void m_267566_(float target, float factor) {
        this.speedOld = this.speed;
        this.speed += (target - this.speed) * factor;
        this.position += this.speed;
    }

    public float m_267711_(float partial) { return Mth.m_14179_(partial, speedOld, speed); }
    public float m_267590_(float partial) { return position - speed * (1.0F - partial); }
}
