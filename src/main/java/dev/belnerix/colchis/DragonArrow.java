/*
 * A short-lived projectile fired by a Spartos. Each update it moves itself and is pulled slightly
 * downward. It is removed after 100 updates or when it hits a block. On the server, its first
 * entity hit becomes one damage attempt, checked against the owner's state and field combat, and
 * then the arrow is removed.
 */
package dev.belnerix.colchis;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class DragonArrow extends Projectile {
    /**
     * Synced flag, false by default. On the client it adds a particle trail every second update,
     * and it is passed to the damage source and lowers the hit sound's pitch.
     */
    static final EntityDataAccessor<Boolean> SPECIAL =
            SynchedEntityData.m_135353_(DragonArrow.class, EntityDataSerializers.f_135035_);
    /**
     * When set, a hit counts only if the owner's site has this same attempt and is in COMBAT; when
     * null, that check is skipped.
     */
    public UUID attempt;
    /**
     * Set before any check in the entity-hit handler, so a later hit result does nothing even if
     * the first one was rejected.
     */
    public boolean resolved;

    public DragonArrow(EntityType<? extends DragonArrow> type, Level level) {
        super(type, level);
    }

    @Override protected void m_8097_() { this.f_19804_.m_135372_(SPECIAL, false); }
    public boolean special() { return this.f_19804_.m_135370_(SPECIAL); }
    public void special(boolean special) { this.f_19804_.m_135381_(SPECIAL, special); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Past 100 updates, the server removes the arrow; the client just stops moving it and
        // waits for the removal.
        if (this.f_19797_ > 100) {
            if (!this.m_9236_().f_46443_) this.m_146870_();
            return;
        }
        Vec3 velocity = this.m_20184_();
        HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
        if (hit.m_6662_() != HitResult.Type.MISS) {
            this.m_6532_(hit);
            // Stops here if the hit removed the arrow, so a removed arrow is not moved further.
            if (this.m_213877_()) return;
        }
        // Moves by the velocity read before the hit test, then lowers the vertical speed by 0.028;
        // after 10 updates a level shot falls at 0.28 per update.
        this.m_146884_(this.m_20182_().m_82549_(velocity));
        this.m_20256_(velocity.m_82520_(0.0, -0.028, 0.0));
        this.m_37283_();
        if (this.m_9236_().f_46443_ && this.special() && this.f_19797_ % 2 == 0) {
            this.m_9236_().m_7106_(ParticleTypes.f_123771_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0, 0, 0);
        }
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Skips the owner, and any entity that is not alive or cannot be picked.
        return entity != this.m_19749_() && entity.m_6084_() && entity.m_6087_() && super.m_5603_(entity);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        if (this.m_9236_().f_46443_ || this.resolved) return;
        this.resolved = true;
        Entity owner = this.m_19749_();
        // Any failed check on owner, target or owner state removes the arrow without dealing
        // damage.
        if (!(owner instanceof Spartos spartos) || !(result.m_82443_() instanceof LivingEntity target)
                || target instanceof Spartos || !spartos.legalTarget(target) || spartos.distracted() || !spartos.emerged()) {
            this.m_146870_();
            return;
        }
        FieldSite site = spartos.site();
        // An arrow without an attempt is not tied to a field combat.
        if (this.attempt != null
                && (site == null || !site.attempt.equals(this.attempt) || site.state != FieldSite.State.COMBAT)) {
            this.m_146870_();
            return;
        }
        float beforeHealth = target.m_21223_();
        float beforeAbsorption = target.m_6103_();
        SpartosDamage.Source source = new SpartosDamage.Source(spartos, target, "arrow", 0.0f,
                this, this.special());
        boolean hit = target.m_6469_(source, 10.0f);
        // Counts as harm only if health or absorption actually dropped, so a hit that was fully
        // absorbed or blocked does not count.
        boolean harm = hit && (target.m_21223_() < beforeHealth || target.m_6103_() < beforeAbsorption);
        // A curse is kept only when harm was dealt and the curse was accepted; otherwise it is
        // undone.
        if (source.curse != null && (!harm || !source.curse.accepted)) source.curse.rollback();
        if (harm) {
            TeethSounds.play((ServerLevel) this.m_9236_(), this.m_20182_(),
                    source.curse != null && source.curse.accepted ? "curse" : "arrow_hit", 0.6f,
                    this.special() ? 0.8f : 1.0f);
        }
        this.m_146870_();
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        if (!this.m_9236_().f_46443_) this.m_146870_();
    }

    public boolean m_142391_() { return false; }
    @Override protected void m_7380_(CompoundTag tag) {}
    @Override protected void m_7378_(CompoundTag tag) {}

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses the Forge spawn packet so clients create this custom entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
