// Stand-in for Minecraft's net.minecraft.world.entity.monster.piglin.Piglin: piglin (its brain keeps the anger and attack-target memories).
package net.minecraft.world.entity.monster.piglin;

import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Piglin extends Monster {
    public Piglin(EntityType<? extends Piglin> type, Level level) {
        super(type, level);
        this.brain = new Brain<>(List.of(MemoryModuleType.f_26334_, MemoryModuleType.f_26372_));
    }

    /** It hits its target in reach and turns on what hurt it. */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(2, new net.minecraft.world.entity.ai.goal.MeleeAttackGoal(this, 1.0D, true));
        this.f_21346_.m_25352_(1, new net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal(this));
    }
}
