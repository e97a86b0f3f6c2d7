// Stand-in for Minecraft's net.minecraft.world.entity.projectile.FireworkRocketEntity: firework rocket (flies up, expires).
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Projectile {
    private int life;
    private int lifetime = 30;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() { }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_20256_(this.m_20184_().m_82542_(1.15D, 1.0D, 1.15D).m_82520_(0.0D, 0.04D, 0.0D));
        this.m_6478_(net.minecraft.world.entity.MoverType.SELF, this.m_20184_());
        // On expiry this stub only discards the rocket. Minecraft's rocket explodes instead,
        // broadcasting the burst and damaging nearby entities when it carries firework stars.
        if (++this.life > this.lifetime && !this.m_9236_().f_46443_) this.m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Life", this.life);
        tag.m_128405_("LifeTime", this.lifetime);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.life = tag.m_128451_("Life");
        this.lifetime = tag.m_128451_("LifeTime");
    }
}
