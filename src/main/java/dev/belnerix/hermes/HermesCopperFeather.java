/*
 * A projectile fired by a player at one chosen living target, carrying a damage value fixed at
 * launch. launch sets the owner, target UUID and damage, and a straight velocity toward the
 * target's box center; each m_8119_ call then counts age, runs the hit test on the server and
 * moves by that velocity. Only the stored target can be hit, and only when ImperviousHermes.target
 * allows it; an entity or block impact marks it consumed, plays effects and discards it. Target,
 * damage, age and consumed are written to and read back from the entity tag.
 */
package dev.belnerix.hermes;

import dev.belnerix.combat.ModDamageSources;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.network.NetworkHooks;

public final class HermesCopperFeather extends Projectile {
    /**
     * Damage type key, resolved through ModDamageSources.holder when an entity is hit.
     */
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("belnerix", "hermes_copper_feather"));
    /**
     * UUID of the only entity this projectile may hit; null after loading a tag without Target, in
     * which case no entity passes the hit filter.
     */
    private UUID target;
    /**
     * Fixed at launch; a non-finite or non-positive value makes the server side discard the
     * projectile on its next update.
     */
    private float damage;
    /**
     * Counts update calls; once it passes 24 the projectile is discarded.
     */
    private int age;
    /**
     * Set by the first impact so later impacts deal no damage and do nothing.
     */
    private boolean consumed;

    public HermesCopperFeather(EntityType<? extends HermesCopperFeather> type, Level level) {
        super(type, level);
        // Set here and again in the load path so the flag survives a reload.
        this.m_20242_(true);
    }

    public void launch(Player owner, LivingEntity victim, Vec3 origin, float snapshot) {
        this.m_5602_(owner);
        this.target = victim.m_20148_();
        this.damage = snapshot;
        this.m_146884_(origin);
        // Velocity is the unit vector from origin to the victim's box center scaled to 1.15 per
        // update; a target 2.3 away is reached in about two updates.
        this.m_20256_(victim.m_20191_().m_82399_().m_82546_(origin).m_82541_().m_82490_(1.15));
        this.m_37283_();
    }

    public float snapshotDamage() { return damage; }

    @Override protected void m_8097_() {}
    /**
     * Compares squared distance, so the cutoff is a distance of 96.
     */
    @Override public boolean m_6783_(double distance) { return distance < 96.0 * 96.0; }
    @Override public AABB m_6921_() { return this.m_20191_().m_82400_(2.0); }
    @Override public boolean m_6063_() { return false; }

    /**
     * Every condition must hold: the base check, a living entity whose UUID matches the stored
     * target, a player owner, and ImperviousHermes approval.
     */
    @Override protected boolean m_5603_(Entity entity) {
        return super.m_5603_(entity)
                && entity instanceof LivingEntity living
                && target != null && target.equals(entity.m_20148_())
                && m_19749_() instanceof Player p
                && ImperviousHermes.target(p, living);
    }

    @Override public void m_8119_() {
        super.m_8119_();
        // Short-circuit order: age is incremented only while not consumed, and the damage check
        // runs only on the server.
        if (consumed || ++age > 24 || (!m_9236_().f_46443_ && (!Float.isFinite(damage) || damage <= 0))) {
            this.m_146870_();
            return;
        }
        if (!m_9236_().f_46443_) {
            // A missing or dead owner ends the flight before any hit test.
            if (!(m_19749_() instanceof Player p) || !p.m_6084_()) {
                this.m_146870_();
                return;
            }
            // The hit test uses m_5603_ as its filter; a true return from the Forge impact event
            // skips m_6532_ for this hit.
            HitResult result = ProjectileUtil.m_278158_(this, this::m_5603_);
            if (result.m_6662_() != HitResult.Type.MISS
                    && !ForgeEventFactory.onProjectileImpact(this, result)) {
                this.m_6532_(result);
            }
        }
        // A hit discards the projectile, so it moves only while still alive, advancing its
        // position by its velocity.
        if (!this.m_213877_()) {
            this.m_146884_(this.m_20182_().m_82549_(this.m_20184_()));
            this.m_37283_();
        }
    }

    @Override protected void m_5790_(EntityHitResult hit) {
        // consumed is set before anything else, so a repeat impact returns at once.
        if (m_9236_().f_46443_ || consumed) return;
        consumed = true;
        m_146884_(hit.m_82450_());
        // Owner and permission are checked again at impact; if that fails no damage is dealt, but
        // effects still play and the projectile is discarded.
        if (hit.m_82443_() instanceof LivingEntity living
                && m_19749_() instanceof Player p
                && ImperviousHermes.target(p, living)) {
            // The source names this projectile as the direct cause and the owner as the attacker.
            living.m_6469_(new DamageSource(
                    ModDamageSources.holder(m_9236_(), DAMAGE),
                    this, p), damage);
        }
        impact();
        this.m_146870_();
    }

    @Override protected void m_8060_(BlockHitResult hit) {
        if (m_9236_().f_46443_ || consumed) return;
        consumed = true;
        m_146884_(hit.m_82450_());
        impact();
        this.m_146870_();
    }

    /**
     * Effects spawn only when the level is a ServerLevel.
     */
    private void impact() {
        if (m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123797_, m_20185_(), m_20186_(), m_20189_(),
                    3, 0.04, 0.04, 0.04, 0.015);
            serverLevel.m_5594_(null, m_20183_(), SoundEvents.f_11744_, SoundSource.PLAYERS, 0.25f, 1.8f);
        }
    }

    @Override protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (target != null) tag.m_128362_("Target", target);
        tag.m_128350_("DamageSnapshot", damage);
        tag.m_128405_("Age", age);
        tag.m_128379_("Consumed", consumed);
    }

    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing Target key leaves target null, and a negative stored age is clamped to 0.
        target = tag.m_128403_("Target") ? tag.m_128342_("Target") : null;
        damage = tag.m_128457_("DamageSnapshot");
        age = Math.max(0, tag.m_128451_("Age"));
        consumed = tag.m_128471_("Consumed");
        this.m_20242_(true);
    }

    @Override public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
