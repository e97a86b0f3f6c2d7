// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragon: ender dragon; its death in the End wins the dragon fight.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob implements net.minecraft.world.entity.monster.Enemy {
    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
    }

    /** tickDeath: once the dying dragon is gone, the End's fight is won. */
    @Override
    protected void m_6153_() {
        super.m_6153_();
        if (this.m_213877_() && this.m_9236_() instanceof ServerLevel level && level.m_8586_() != null) level.m_8586_().m_64085_(this);
    }
}
