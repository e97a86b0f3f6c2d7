/*
 * A copper feather fired by a bird, flying straight with no gravity for at most 90 ticks. It
 * records its lake and round at launch, and on each server tick it removes itself if its arena is
 * gone, its round is no longer active, its owner is inactive or the arena is stunned. Otherwise it
 * checks for a hit along its path before moving. An entity hit deals 5% of the victim's max
 * health, but only to targets the arena accepts.
 */
package dev.belnerix.stymphalus;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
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

import org.joml.Vector3f;

/** Visible server projectile; each step checks for hits along its movement before moving. */
public final class CopperFeather extends Projectile {
    private UUID lake;
    private long round;
    private int age;
    /**
     * Set by the first impact, so a feather never damages twice and is removed on the next tick at
     * the latest.
     */
    private boolean consumed;

    public CopperFeather(EntityType<? extends CopperFeather> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    public void launch(StymphalianBird bird, Vec3 origin, Vec3 velocity) {
        // Records the bird as owner and copies its lake and round before placing the feather and
        // setting its velocity.
        m_5602_(bird);
        lake = bird.lakeId();
        round = bird.round();
        m_146884_(origin);
        m_20256_(velocity);
        m_37283_();
    }

    public UUID lakeId() { return lake; }
    public long round() { return round; }

    /**
     * On clients this always returns null. Without a lake id, the owner bird's arena is used
     * instead.
     */
    private BirdArena arena() {
        if (!(m_9236_() instanceof ServerLevel level)) return null;
        return lake == null ? (m_19749_() instanceof StymphalianBird bird ? bird.arena() : null)
                : BirdArenas.get(level, lake);
    }

    @Override protected void m_8097_() {}
    @Override public boolean m_6063_() { return false; }
    /**
     * 16384 is 128 squared, so the feather renders up to 128 blocks away.
     */
    @Override public boolean m_6783_(double distance) { return distance < 16384; }
    @Override public AABB m_6921_() { return m_20191_().m_82400_(3); }

    @Override protected boolean m_5603_(Entity entity) {
        BirdArena arena = arena();
        // Only living entities that the arena accepts as targets can be hit, which also filters
        // the hit scan in tick.
        return super.m_5603_(entity) && entity instanceof LivingEntity target && arena != null && arena.valid(target);
    }

    @Override public void m_8119_() {
        super.m_8119_();
        // Spent feathers and those older than 90 ticks are removed.
        if (consumed || ++age > 90) {
            m_146870_();
            return;
        }
        if (!m_9236_().f_46443_) {
            BirdArena arena = arena();
            if (arena == null || !arena.activeRound(round)
                    || (m_19749_() instanceof StymphalianBird bird && !arena.active(bird))
                    || arena.phase(m_9236_().m_46467_()) == BirdArena.Phase.STUNNED) {
                m_146870_();
                return;
            }
            // The hit scan runs before the move, so a fast feather cannot pass through a target
            // between ticks.
            HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
            // A Forge impact listener can cancel the hit; the feather then keeps flying.
            if (hit.m_6662_() != HitResult.Type.MISS && !ForgeEventFactory.onProjectileImpact(this, hit)) {
                m_6532_(hit);
            }
        }
        // Movement adds the full velocity each tick with no drag, and runs on clients too so the
        // feather moves smoothly there.
        if (!m_213877_()) {
            m_146884_(m_20182_().m_82549_(m_20184_()));
            m_37283_();
        }
    }

    @Override protected void m_5790_(EntityHitResult hit) {
        if (m_9236_().f_46443_ || consumed) return;
        consumed = true;
        if (hit.m_82443_() instanceof LivingEntity victim) {
            BirdArena arena = arena();
            if (arena != null && arena.valid(victim)) {
                // For example, a victim with 20 max health takes 1.0, before its own damage
                // handling.
                victim.m_6469_(BirdDamage.feather(this, m_19749_()), victim.m_21233_() * BirdTuning.FEATHER_MAX_HEALTH);
            }
        }
        impact();
        m_146870_();
    }

    @Override protected void m_8060_(BlockHitResult hit) {
        if (m_9236_().f_46443_) return;
        consumed = true;
        // The feather is snapped to the block hit point so the impact effects appear on the
        // surface.
        m_146884_(hit.m_82450_());
        impact();
        m_146870_();
    }

    private void impact() {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        // Four small copper-coloured dust particles mark the impact.
        level.m_8767_(new DustParticleOptions(new Vector3f(0.74f, 0.49f, 0.18f), 0.55f),
                m_20185_(), m_20186_(), m_20189_(), 4, 0.06, 0.06, 0.06, 0.02);
        m_5496_(SoundEvents.f_11744_, 0.45f, 1.7f);
    }

    @Override protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (lake != null) tag.m_128362_("Lake", lake);
        tag.m_128356_("Round", round);
        tag.m_128405_("FeatherAge", age);
        tag.m_128379_("Consumed", consumed);
    }

    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        lake = tag.m_128403_("Lake") ? tag.m_128342_("Lake") : null;
        round = tag.m_128454_("Round");
        age = tag.m_128451_("FeatherAge");
        consumed = tag.m_128471_("Consumed");
        m_20242_(true);
    }

    @Override public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
