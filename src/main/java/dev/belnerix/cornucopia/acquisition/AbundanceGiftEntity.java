/*
 * A reward item entity that stays fixed in place. AmaltheaRitual creates it, calls initialize with
 * a set UUID and origin, then adds it to the level. On the server, every tick re-runs configure,
 * pins the entity to anchor and counts wait down to zero. m_6123_ passes to the parent only once
 * wait is zero. wait and anchor are saved with the entity, so a reloaded gift keeps both.
 */
package dev.belnerix.cornucopia.acquisition;

import dev.belnerix.ModItems;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

public final class AbundanceGiftEntity extends ItemEntity {
    /**
     * Null between construction and initialize or load; the tick then falls back to the current
     * m_20182_.
     */
    private Vec3 anchor;
    // Ticks before the gift may be picked up.
    private int wait = 40;

    public AbundanceGiftEntity(EntityType<? extends AbundanceGiftEntity> type, Level level) { super(type, level); configure(); }

    private void configure() {
        m_20242_(true);
        m_149678_();
        m_20331_(true);
        m_20256_(Vec3.f_82478_);
    }

    /**
     * Call this once, before adding the entity to the level; the UUID it sets is what lets a
     * repeated spawn attempt find this entity.
     */
    public void initialize(UUID id, Vec3 origin) { m_20084_(id); anchor = origin; m_146884_(origin); m_32045_(new ItemStack(ModItems.CORNUCOPIA.get())); m_32062_(); }
    /**
     * Makes one full turn every 480 ticks: 480 × 0.01308997 ≈ 6.283, so at f_19797_ 120 with
     * partial 0 the value is about 1.571.
     */
    @Override public float m_32008_(float partial) { return (f_19797_ % 480 + partial) * 0.01308997f; }

    @Override public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        configure();
        if (anchor == null) anchor = m_20182_();
        m_146884_(anchor);
        if (wait > 0) { wait--; m_32062_(); } else m_32061_();
        if (f_19797_ % 20 == 0) ((ServerLevel) m_9236_()).m_8767_(new DustParticleOptions(new Vector3f(1f, 0.8f, 0.3f), 0.55f), m_20185_(), m_20186_() + 0.2, m_20189_(), 2, 0.25, 0.25, 0.25, 0.005);
    }
    @Override public void m_6123_(Player player) { if (wait == 0 && !m_9236_().f_46443_ && !m_213877_()) super.m_6123_(player); }
    @Override public boolean m_6072_() { return false; }
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("GraceWait", wait); if (anchor != null) { tag.m_128347_("AnchorX", anchor.f_82479_); tag.m_128347_("AnchorY", anchor.f_82480_); tag.m_128347_("AnchorZ", anchor.f_82481_); } }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); wait = Math.max(0, tag.m_128451_("GraceWait")); anchor = tag.m_128441_("AnchorX") ? new Vec3(tag.m_128459_("AnchorX"), tag.m_128459_("AnchorY"), tag.m_128459_("AnchorZ")) : m_20182_(); configure(); }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
