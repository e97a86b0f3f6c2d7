// Stand-in for Minecraft's net.minecraft.world.entity.animal.IronGolem: iron golem (player-created flag, neutral anger) that goes for the nearest hostile mob and hits it in reach.
package net.minecraft.world.entity.animal;

import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class IronGolem extends PathfinderMob implements NeutralMob {
    private boolean playerCreated;
    private int remainingPersistentAngerTime;
    private UUID persistentAngerTarget;

    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, Mob.class, false, e -> e instanceof Enemy));
    }

    public boolean m_28876_() { return playerCreated; }
    @Override public int m_6784_() { return remainingPersistentAngerTime; }
    @Override public void m_7870_(int ticks) { remainingPersistentAngerTime = ticks; }
    @Override public UUID m_6120_() { return persistentAngerTarget; }
    @Override public void m_6925_(UUID target) { persistentAngerTarget = target; }
}
