// Stand-in for Minecraft's net.minecraft.world.entity.monster.EnderMan: enderman (neutral anger).
package net.minecraft.world.entity.monster;

import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

public class EnderMan extends Monster implements NeutralMob {
    private int remainingPersistentAngerTime;
    private UUID persistentAngerTarget;

    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    @Override public int m_6784_() { return remainingPersistentAngerTime; }
    @Override public void m_7870_(int ticks) { remainingPersistentAngerTime = ticks; }
    @Override public UUID m_6120_() { return persistentAngerTarget; }
    @Override public void m_6925_(UUID target) { persistentAngerTarget = target; }
}
