// Stand-in for Minecraft's net.minecraft.world.entity.animal.Bee: bee (neutral anger, hive countdown).
package net.minecraft.world.entity.animal;

import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

public class Bee extends Animal implements NeutralMob {
    private int remainingPersistentAngerTime;
    private UUID persistentAngerTarget;
    private int stayOutOfHiveCountdown;

    public Bee(EntityType<? extends Bee> type, Level level) {
        super(type, level);
    }

    public void m_27915_(int ticks) { this.stayOutOfHiveCountdown = ticks; }
    @Override public int m_6784_() { return remainingPersistentAngerTime; }
    @Override public void m_7870_(int ticks) { remainingPersistentAngerTime = ticks; }
    @Override public UUID m_6120_() { return persistentAngerTarget; }
    @Override public void m_6925_(UUID target) { persistentAngerTarget = target; }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (!this.m_9236_().f_46443_) {
            if (this.stayOutOfHiveCountdown > 0) --this.stayOutOfHiveCountdown;
            if (this.remainingPersistentAngerTime > 0 && --this.remainingPersistentAngerTime == 0) this.persistentAngerTarget = null;
        }
    }
}
