/*
 * An immovable gong entity pinned to its lake site's platform, which players ring by striking its
 * face. A player's attack is cancelled and replaced by a geometric check: the look ray has to
 * cross a circular face within reach, with no block in between. The site then decides whether the
 * ring counts. Each server tick keeps the synced last-ring time equal to the site's, and a gong
 * whose site stays missing for over 100 ticks removes itself.
 */
package dev.belnerix.stymphalus;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.network.NetworkHooks;

/** Gong anchored at a lake platform; a player's strike on its face rings the battle site. */
public final class BronzeGong extends Entity {
    /**
     * Synced to clients so they can read when the site last rang; it starts at -1 until a site
     * value arrives.
     */
    private static final EntityDataAccessor<Long> LAST_RING =
            SynchedEntityData.m_135353_(BronzeGong.class, EntityDataSerializers.f_244073_);
    private UUID lake;
    private BlockPos anchor;
    /**
     * Counts consecutive server ticks with no matching site, and is reset whenever the site is
     * found.
     */
    private int orphan;

    public BronzeGong(EntityType<? extends BronzeGong> type, Level level) {
        // The gong has no gravity and no physics, and is made invulnerable, so only the anchor
        // sets its position.
        super(type, level);
        m_20242_(true);
        f_19794_ = true;
        m_20331_(true);
    }

    @Override protected void m_8097_() { f_19804_.m_135372_(LAST_RING, -1L); }

    public void bind(StymphalusBattles.Site site) {
        lake = site.id();
        anchor = site.platform();
        // Centres the gong on the platform block.
        m_146884_(Vec3.m_82539_(anchor));
    }

    public UUID lakeId() { return lake; }
    public long lastRing() { return f_19804_.m_135370_(LAST_RING); }

    @Override protected AABB m_142242_() {
        // A thin slab 2.98 wide, 4.10 tall and 0.44 deep, set slightly toward +z; the face plane
        // used in strike lies at z+0.06 inside it.
        return new AABB(m_20185_() - 1.49, m_20186_(), m_20189_() - 0.20,
                m_20185_() + 1.49, m_20186_() + 4.10, m_20189_() + 0.24);
    }

    /**
     * Inflating the render box by 56 keeps the tall gong drawn when its small hitbox is off
     * screen.
     */
    @Override public AABB m_6921_() { return super.m_6921_().m_82400_(56); }

    @Override public boolean m_6087_() { return true; }
    @Override public boolean m_6097_() { return true; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_6063_() { return false; }
    @Override public boolean m_6469_(DamageSource source, float amount) { return false; }

    /**
     * Only server players are handled. The vanilla attack is cancelled, so the gong takes no
     * damage or knockback and the hit goes to strike.
     */
    public static void attacked(AttackEntityEvent e) {
        if (!(e.getTarget() instanceof BronzeGong gong) || !(e.getEntity() instanceof ServerPlayer player)) return;
        e.setCanceled(true);
        gong.strike(player);
    }

    private void strike(ServerPlayer player) {
        if (!(m_9236_() instanceof ServerLevel level) || lake == null) return;
        StymphalusBattles.Site site = StymphalusBattles.get(level).site(lake);
        if (site == null || !site.valid(player) || player.m_21205_().m_41619_()) return;
        // The held item must raise attack damage above roughly 1, the bare-hand base.
        if (player.m_21133_(Attributes.f_22281_) <= 1.01) return;
        // Reach gets 0.15 of slack so edge hits still count.
        double reach = player.m_21133_(ForgeMod.ENTITY_REACH.get()) + 0.15;
        Vec3 eye = player.m_146892_();
        Vec3 direction = player.m_20252_(1);
        // A look nearly parallel to the face would divide by almost zero, so that case is ignored.
        if (Math.abs(direction.f_82481_) < 0.001) return;
        // Intersect the look ray with the gong's face plane
        double t = (m_20189_() + 0.06 - eye.f_82481_) / direction.f_82481_;
        // The view vector is unit length, so t is the distance in blocks; a negative t means the
        // face is behind the player.
        if (t < 0 || t > reach) return;
        Vec3 hit = eye.m_82549_(direction.m_82490_(t));
        double localX = hit.f_82479_ - m_20185_();
        double localY = hit.f_82480_ - (m_20186_() + 1.55);
        // 2.1904 is 1.48 squared, so the face is a disc of radius 1.48 centred 1.55 above the
        // base. An offset of (1, 1) gives 2 and is accepted, while (1.2, 1) gives 2.44 and is
        // rejected.
        if (localX * localX + localY * localY > 2.1904) return;
        HitResult block = level.m_45547_(new ClipContext(eye, hit,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Any block collider between the eye and the hit point blocks the strike.
        if (block.m_6662_() != HitResult.Type.MISS) return;
        // When the site refuses the ring, only a quiet metallic sound plays.
        if (!site.ring()) {
            m_5496_(SoundEvents.f_11744_, 0.25f, 0.75f);
            return;
        }
        // The new ring time is copied straight away rather than waiting for the next tick's sync.
        f_19804_.m_135381_(LAST_RING, site.lastRing());
        level.m_5594_(null, m_20183_(), SoundEvents.f_11699_, SoundSource.BLOCKS, 4, 0.45f);
        level.m_5594_(null, m_20183_(), SoundEvents.f_11668_, SoundSource.BLOCKS, 0.90f, 0.50f);
    }

    @Override public void m_8119_() {
        super.m_8119_();
        // Motion is cleared and the position is restored on both sides every tick, so the gong
        // cannot drift.
        m_20256_(Vec3.f_82478_);
        m_20095_();
        if (anchor != null) m_146884_(Vec3.m_82539_(anchor));
        if (!(m_9236_() instanceof ServerLevel level)) return;
        StymphalusBattles.Site site = lake == null ? null : StymphalusBattles.get(level).site(lake);
        if (site == null) {
            // More than 100 missing-site ticks in a row remove the gong.
            if (++orphan > 100) m_146870_();
            return;
        }
        orphan = 0;
        f_19804_.m_135381_(LAST_RING, site.lastRing());
    }

    @Override protected void m_7380_(CompoundTag tag) {
        if (lake != null) tag.m_128362_("Lake", lake);
        if (anchor != null) tag.m_128356_("Anchor", anchor.m_121878_());
        tag.m_128356_("LastRing", lastRing());
    }

    @Override protected void m_7378_(CompoundTag tag) {
        lake = tag.m_128403_("Lake") ? tag.m_128342_("Lake") : null;
        anchor = tag.m_128441_("Anchor") ? BlockPos.m_122022_(tag.m_128454_("Anchor")) : null;
        // A missing LastRing tag reads as 0, not -1.
        f_19804_.m_135381_(LAST_RING, tag.m_128454_("LastRing"));
        // Gravity and physics are switched off again after loading.
        m_20242_(true);
        f_19794_ = true;
    }

    @Override public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
