// Stand-in for Minecraft's net.minecraft.world.entity.monster.EnderMan: enderman (neutral anger): it goes for what hurt it and hits it in reach.
package net.minecraft.world.entity.monster;

import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.level.Level;

public class EnderMan extends Monster implements NeutralMob {
    private int remainingPersistentAngerTime;
    private UUID persistentAngerTarget;

    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, false));
        this.f_21346_.m_25352_(2, new HurtByTargetGoal(this));
    }

    @Override public int m_6784_() { return remainingPersistentAngerTime; }
    @Override public void m_7870_(int ticks) { remainingPersistentAngerTime = ticks; }
    @Override public UUID m_6120_() { return persistentAngerTarget; }
    @Override public void m_6925_(UUID target) { persistentAngerTarget = target; }
}
