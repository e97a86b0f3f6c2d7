/*
 * Projectile that an UnbrokenSelf boss fires at the challenger of a RiteSite. configure ties the
 * bolt to its owner, site and target. Each server tick then checks that the boss is alive and its
 * rite is in COMBAT_ACTIVE, looks for a hit along the current motion, and then either strikes and
 * bursts particles or moves on under drag and a downward pull. The client only draws particles and
 * moves the bolt locally.
 */
package dev.belnerix.mirror.rite;

import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class MirrorBolt extends Projectile {
    /**
     * Site, challenger and damage are set only by configure, and the save override writes none of
     * them.
     */
    private UUID site;
    private UUID challenger;
    private float damage;
    private boolean spent;

    public MirrorBolt(EntityType<? extends MirrorBolt> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
    }

    public UUID siteId() {
        return this.site;
    }
    public void configure(UnbrokenSelf owner, RiteSite site, float damage) {
        this.m_5602_(owner);
        this.site = site.id;
        this.challenger = site.challenger;
        this.damage = damage;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Bolts restored from disk are discarded on their next tick.
        this.spent = true;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Only the challenger stored by configure passes this filter, so the bolt cannot hit other
        // players or mobs.
        return super.m_5603_(entity) && entity.m_20148_().equals(this.challenger);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // On the client the bolt draws two particles per tick and moves by its motion; no hit test
        // or damage runs there.
        if (this.m_9236_().f_46443_) {
            for (int i = 0; i < 2; i++) {
                this.m_9236_().m_7106_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0D, 0.0D, 0.0D);
            }

            this.m_146884_(this.m_20182_().m_82549_(this.m_20184_()));
            return;
        }

        // The bolt is discarded if it is spent or older than 100 ticks, so it lasts at most 101
        // server ticks. It is also discarded unless its owner is a living UnbrokenSelf whose rite
        // exists and is in COMBAT_ACTIVE. The boss binding here is reused as the damage source's
        // cause.
        if (this.spent || this.f_19797_ > 100 || !(this.m_19749_() instanceof UnbrokenSelf boss) || !boss.m_6084_() || boss.rite() == null || boss.rite().state != RiteSite.State.COMBAT_ACTIVE) {
            this.m_146870_();
            return;
        }

        HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
        // Any result other than a miss spends and removes the bolt, including a block hit, which
        // does no damage.
        if (hit.m_6662_() != HitResult.Type.MISS) {
            this.spent = true;

            if (hit instanceof EntityHitResult entity && entity.m_82443_().m_20148_().equals(this.challenger)) {
                Holder.Reference<DamageType> holder = this.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268739_);
                entity.m_82443_ ().m_6469_(new DamageSource(holder, this, boss), this.damage);
            }

            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                RiteController.particles(serverLevel, hit.m_82450_(), 5);
            }

            this.m_146870_();
            return;
        }

        Vec3 motion = this.m_20184_();
        this.m_146884_(this.m_20182_().m_82549_(motion));
        // Each tick the motion is scaled by 0.99 and lowered by 0.025 on y: (1, 0, 0) becomes
        // (0.99, -0.025, 0), then (0.9801, -0.04975, 0).
        this.m_20256_(motion.m_82490_(0.99D).m_82520_(0.0D, -0.025D, 0.0D));
        this.m_37283_();
        this.m_20101_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
