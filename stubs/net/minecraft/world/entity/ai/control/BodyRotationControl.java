// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.BodyRotationControl: turns a mob's body toward its head.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

public class BodyRotationControl {
    private final Mob mob;

    public BodyRotationControl(Mob mob) {
        this.mob = mob;
    }

    public void m_8121_() {
        mob.f_20883_ = Mth.m_14148_(mob.f_20883_, mob.f_20885_, 75.0F);
    }
}
