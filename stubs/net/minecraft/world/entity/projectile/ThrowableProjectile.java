// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrowableProjectile: thrown projectile with gravity and hit detection.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        this.m_6034_(x, y, z);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1F, shooter.m_20189_(), level);
        this.m_5602_(shooter);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
        // Minecraft first lets a block hit on a nether portal or end gateway send the projectile
        // through instead of calling the hit, but this stub calls the hit for every block.
        if (hit.m_6662_() != HitResult.Type.MISS && !ForgeEventFactory.onProjectileImpact(this, hit)) this.m_6532_(hit);
        if (this.m_213877_()) return;
        Vec3 v = this.m_20184_();
        double x = this.m_20185_() + v.f_82479_, y = this.m_20186_() + v.f_82480_, z = this.m_20189_() + v.f_82481_;
        this.m_37283_();
        float drag = this.m_20069_() ? 0.8F : 0.99F;
        this.m_20256_(v.m_82490_(drag));
        if (!this.m_20068_()) {
            Vec3 w = this.m_20184_();
            this.m_20334_(w.f_82479_, w.f_82480_ - (double) this.m_7139_(), w.f_82481_);
        }
        this.m_6034_(x, y, z);
    }

    protected float m_7139_() { return 0.03F; }
}
