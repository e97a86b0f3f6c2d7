/*
 * Defines a sword wave projectile whose hit detection runs on the server. Each tick it sweeps an
 * inflated box along its path, orders the entities it crosses by distance, and sends each through
 * the Forge impact event before damage is applied. Damage reads a combat snapshot supplied by
 * initialize; without one the server tick discards the wave. Struck targets are tracked by their
 * parent's UUID in a shared set, so each is handled at most once. Client copies only drift by
 * velocity, and travel and the snapshot persist through NBT.
 */
package dev.belnerix.entity;

import dev.belnerix.ModItems;
import dev.belnerix.combat.ModDamageSources;
import dev.belnerix.combat.SwordWaveCombat;
import dev.belnerix.combat.SwordWaveDamageSource;
import dev.belnerix.combat.ex.ExSettlement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Travelling sword contact.  The projectile covers at most 32 blocks and 20 ticks.
 * Each target it sweeps through passes the generic Forge projectile impact event
 * before damage is settled; the EX weapon always deals its damage.
 */
public final class SwordWaveEntity extends Projectile {
    /**
     * Caps total travel, and each tick's step is clamped to the remaining distance, so the last
     * segment never goes past 32 blocks.
     */
    public static final double RANGE = 32.0D;
    public static final double SPEED = 2.5D;
    public static final int MAX_LIFE = 20;
    /**
     * Added on every side of both the swept box and each target's bounds, so contact is tested
     * between inflated shapes.
     */
    private static final double HIT_RADIUS = 0.4D;
    /**
     * Parent UUIDs of targets already processed; an entity is added even when the event blocks its
     * damage, so it is never retried.
     */
    private final Set<UUID> touched = new HashSet<>();
    /**
     * Null until initialize or a load with a saved snapshot; while null the server tick discards
     * the wave and damage returns early.
     */
    @Nullable private SwordWaveCombat.Snapshot snapshot;
    private double distance;
    /**
     * Last point passed to damage; null until the first strike, when the accessor falls back to
     * the current position.
     */
    private Vec3 contactPoint;

    public Vec3 contactPoint() {
        return this.contactPoint == null ? this.m_20182_() : this.contactPoint;
    }

    @Nullable
    public SwordWaveCombat.Snapshot attackSnapshot() {
        // Rebuilds the record field by field, calling m_41777_ on the weapon; returns null when
        // there is no snapshot.
        return this.snapshot == null ? null : new SwordWaveCombat.Snapshot(this.snapshot.weapon().m_41777_(), this.snapshot.baseDamage(), this.snapshot.cooldown(), this.snapshot.vanillaCritical(), this.snapshot.criticalMultiplier(), this.snapshot.knockback(), this.snapshot.direction(), this.snapshot.swingId());
    }

    /**
     * Applies a hit at a chosen point without the touched set or the Forge event, and only on the
     * server with a player owner.
     */
    public void strikeContact(Entity target, Vec3 point) {
        if (!this.m_9236_().f_46443_ && this.m_19749_() instanceof Player owner)
            damage(owner, target, point);
    }

    public SwordWaveEntity(EntityType<? extends SwordWaveEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /**
     * Must run before the first server tick: it starts the wave 0.2 below the owner's eye position
     * and sets its velocity to the normalized direction times 2.5.
     */
    public void initialize(Player owner, SwordWaveCombat.Snapshot snapshot) {
        this.m_5602_(owner);
        this.snapshot = snapshot;
        this.m_146884_(owner.m_146892_().m_82520_(0.0D, -0.2D, 0.0D));
        this.m_20256_(snapshot.direction().m_82541_().m_82490_(SPEED));
    }

    @Override protected void m_8097_() {}
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
    public double distanceTraveled() { return this.distance; }

    @Override public void m_8119_() {
        super.m_8119_();
        // Client copies only move by their velocity; all hit detection and damage stay on the
        // server.
        if (this.m_9236_().f_46443_) {
            this.m_146884_(this.m_20182_().m_82549_(this.m_20184_())); return;
        }
        // Discards after 20 ticks or 32 blocks, without a snapshot, or when the owner is not a
        // living, non-spectating player in the same level.
        if (this.f_19797_ > MAX_LIFE || this.distance >= RANGE || this.snapshot == null
                || !(this.m_19749_() instanceof Player owner) || !owner.m_6084_()
                || owner.m_5833_() || owner.m_9236_() != this.m_9236_()) {
            this.m_146870_(); return;
        }
        Vec3 from = this.m_20182_(), motion = this.m_20184_();
        if (!Double.isFinite(motion.m_82556_()) || motion.m_82556_() < 1.0E-8D) {
            this.m_146870_(); return;   // never normalize a zero or non-finite vector
        }
        // The step is the speed clamped to the remaining range: after 31 blocks at speed 2.5 it is
        // 1 block.
        Vec3 to = from.m_82549_(motion.m_82541_().m_82490_(Math.min(motion.m_82553_(), RANGE - this.distance)));
        if (!chunksLoaded(from, to)) { this.m_146870_(); return; }   // never probe an unloaded future chunk
        // The clip stops at collider shapes and ignores fluids; a hit shortens the segment to the
        // hit location.
        HitResult blockHit = this.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        boolean blocked = blockHit.m_6662_() != HitResult.Type.MISS;
        Vec3 end = blocked ? blockHit.m_82450_() : to;
        AABB swept = new AABB(from, end).m_82400_(HIT_RADIUS);
        // Contact is based on the projectile's inflated silhouette, not merely a ray through an entity centre.
        // Resolve all entities visited in this segment and pass them through Forge in deterministic order.
        ArrayList<TargetHit> hits = new ArrayList<>();
        // A target whose inflated bounds already hold the start gets distance 0; otherwise the
        // first entry point of the segment is used, and a missed entity is dropped.
        for (Entity entity : this.m_9236_().m_6249_(this, swept, candidate -> canDamage(owner, candidate))) {
            AABB bounds = entity.m_20191_().m_82400_(HIT_RADIUS);
            if (bounds.m_82390_(from)) hits.add(new TargetHit(entity, from, 0.0D));
            else bounds.m_82371_(from, end).ifPresent(point -> hits.add(new TargetHit(entity, point, point.m_82557_(from))));
        }
        // Squared distances give the same order as distances, so nearer targets meet the event
        // first and a stop result cuts off farther ones.
        hits.sort(Comparator.comparingDouble(TargetHit::distance));
        for (TargetHit hit : hits) {
            UUID identity = targetIdentity(hit.entity());
            // Parts of one entity share the parent's UUID, so a second part in the same segment is
            // skipped.
            if (!this.touched.add(identity)) continue;
            EntityHitResult entityHit = new EntityHitResult(hit.entity(), hit.point());
            ProjectileImpactEvent.ImpactResult impact = ForgeEventFactory.onProjectileImpactResult(this, entityHit);
            // The EX weapon deals damage whatever the event result; other weapons only when the event allows it.
            if (exWeaponSnapshot() || impact == ProjectileImpactEvent.ImpactResult.DEFAULT
                    || impact == ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT) damage(owner, hit.entity(), hit.point());
            // A stop result, or removal during the event or damage, parks the wave at the contact
            // point and ends it without adding travel.
            if (impact == ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT
                    || impact == ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE
                    || this.m_213877_()) {
                this.m_146884_(hit.point());
                this.m_146870_();
                return;
            }
        }
        // Travel counts only the part of the segment actually covered, which ends at a block hit.
        this.distance += from.m_82554_(end);
        this.m_146884_(end);
        // A block hit also goes through the event, but its result is ignored and the wave is
        // discarded on any block contact.
        if (blocked) ForgeEventFactory.onProjectileImpactResult(this, blockHit);
        if (blocked || this.distance >= RANGE) this.m_146870_();
    }

    /**
     * Floors X and Z and shifts by 4 to get chunk coordinates: x from 15.5 to 17.0 covers chunks 0
     * and 1, and each chunk in that rectangle must be loaded.
     */
    private boolean chunksLoaded(Vec3 start, Vec3 end) {
        int minX = ((int) Math.floor(Math.min(start.f_82479_, end.f_82479_))) >> 4;
        int maxX = ((int) Math.floor(Math.max(start.f_82479_, end.f_82479_))) >> 4;
        int minZ = ((int) Math.floor(Math.min(start.f_82481_, end.f_82481_))) >> 4;
        int maxZ = ((int) Math.floor(Math.max(start.f_82481_, end.f_82481_))) >> 4;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++)
            if (!this.m_9236_().m_7232_(x, z)) return false;
        return true;
    }

    private record TargetHit(Entity entity, Vec3 point, double distance) {}

    /**
     * Part entities resolve to their parent, so identity, filtering and damage all apply to the
     * whole entity.
     */
    private static Entity parent(Entity entity) { return entity instanceof PartEntity<?> part ? part.getParent() : entity; }
    private static UUID targetIdentity(Entity entity) { return parent(entity).m_20148_(); }
    /**
     * Rejects targets that are not living, are dead or spectating, are the owner or already
     * touched, or share the owner's root vehicle; player targets also need m_7099_ to pass and,
     * for a server player owner, m_129799_.
     */
    private boolean canDamage(Player owner, Entity entity) {
        entity = parent(entity);
        if (!(entity instanceof LivingEntity living) || !living.m_6084_() || living.m_5833_()
                || living == owner || this.touched.contains(living.m_20148_())
                || owner.m_20201_() == living.m_20201_()) return false;
        if (living instanceof Player player) {
            if (!owner.m_7099_(player)) return false;
            if (owner instanceof ServerPlayer serverOwner && !serverOwner.f_8924_.m_129799_()) return false;
        }
        return true;
    }
    public ItemStack weaponSnapshot() { return this.snapshot == null ? ItemStack.f_41583_ : this.snapshot.weapon().m_41777_(); }
    /**
     * True only for the IMAGINATION_KILLER_EX weapon, which the tick uses to ignore the event's
     * damage veto.
     */
    public boolean exWeaponSnapshot() { return this.snapshot != null && this.snapshot.weapon().m_150930_(ModItems.IMAGINATION_KILLER_EX.get()); }

    private void damage(Player owner, Entity target, Vec3 contactPoint) {
        if (this.snapshot == null || !(parent(target) instanceof LivingEntity living)) return;
        this.contactPoint = contactPoint;
        // Charge grows quadratically with cooldown from 0.2 to 1.0: cooldown 0.5 gives 0.2 + 0.25
        // * 0.8 = 0.4.
        float charge = 0.2F + this.snapshot.cooldown() * this.snapshot.cooldown() * 0.8F;
        // The hook starts from the snapshot's critical flag with multiplier 1.5 or 1.0; a null
        // result means a factor of 1.
        CriticalHitEvent nativeCritical = ForgeHooks.getCriticalHit(
                owner, target, this.snapshot.vanillaCritical(), this.snapshot.vanillaCritical() ? 1.5F : 1.0F);
        float critical = nativeCritical == null ? 1.0F : nativeCritical.getDamageModifier();
        // Base 8, charge 0.4, critical 1.5 and an enchantment bonus of 2 at cooldown 0.5 give 8 *
        // 0.4 * 1.5 + 2 * 0.5 = 5.8.
        float damage = this.snapshot.baseDamage() * charge * critical
                + EnchantmentHelper.m_44833_(this.snapshot.weapon(), living.m_6336_()) * this.snapshot.cooldown();
        // The negated comparison also rejects NaN and the finite check rejects infinity, so only
        // positive finite damage goes on.
        if (!(damage > 0F) || !Float.isFinite(damage)) return;
        SwordWaveDamageSource source = ModDamageSources.wave(this, owner, this.snapshot.criticalMultiplier(),
                EnchantmentHelper.m_44843_(Enchantments.f_44982_, this.snapshot.weapon()),
                this.snapshot.swingId(), nativeCritical != null);
        // The hurt call is passed to ExSettlement.strike as a callback; the follow-ups below
        // depend on the source being confirmed afterwards.
        ExSettlement.strike(target, source, damage, () -> target.m_6469_(source, damage));
        if (!source.confirmed()) return;   // the strike was not confirmed; no follow-up effects
        int fire = EnchantmentHelper.m_44843_(Enchantments.f_44981_, this.snapshot.weapon());
        // The level read here is multiplied by 4 before being applied, so level 2 gives 8.
        if (fire > 0) living.m_20254_(fire * 4);
        if (this.snapshot.knockback() > 0F) {
            Vec3 dir = this.snapshot.direction();
            // Strength is half the snapshot value, and the direction is passed negated in X and Z.
            living.m_147240_(this.snapshot.knockback() * 0.5F, -dir.f_82479_, -dir.f_82481_);
        }
        EnchantmentHelper.m_44823_(living, owner);
        if (this.m_9236_() instanceof ServerLevel level) SwordWaveCombat.sendConfirmedImpact(level, contactPoint, source);
    }

    @Override protected void m_7380_(CompoundTag tag) {
        // Saving travel lets a reloaded wave keep only its remaining range.
        super.m_7380_(tag); tag.m_128347_("Travel", this.distance);
        if (this.snapshot != null) tag.m_128365_("WaveSnapshot", this.snapshot.save());
    }
    @Override protected void m_7378_(CompoundTag tag) {
        // Negative saved travel is clamped to 0, and the snapshot is reloaded with the normalized
        // current velocity as its direction argument.
        super.m_7378_(tag); this.distance = Math.max(0.0D, tag.m_128459_("Travel"));
        if (tag.m_128441_("WaveSnapshot"))
            this.snapshot = SwordWaveCombat.Snapshot.load(tag.m_128469_("WaveSnapshot"), this.m_20184_().m_82541_());
    }
    @Override public boolean m_6087_() { return false; }
    /**
     * Limits rendering to squared distances under 4096, which is 64 blocks.
     */
    @Override public boolean m_6783_(double distance) { return distance < 4096.0D; }
}
