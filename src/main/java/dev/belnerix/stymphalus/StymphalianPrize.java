/*
 * A floating reward entity for one round of a lake site, kept at a fixed offset from the site
 * centre. The site decides whether a touching player may claim it. The prize is removed once
 * claimed, once the site no longer offers that round's reward, or after more than 100 ticks
 * without a site.
 */
package dev.belnerix.stymphalus;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/** Physical round prize; whether a player may claim it is decided by the battle site. */
public final class StymphalianPrize extends Entity {
    private UUID lake;
    private long round;
    /**
     * Counts consecutive server ticks with no matching site.
     */
    private int orphan;

    public StymphalianPrize(EntityType<? extends StymphalianPrize> type, Level level) {
        super(type, level);
        m_20242_(true);
        f_19794_ = true;
        m_20331_(true);
    }

    @Override protected void m_8097_() {}
    public void bind(StymphalusBattles.Site site) {
        lake = site.id();
        round = site.round();
        // The prize sits 0.45 above the site centre and 1.7 toward +z.
        m_146884_(site.center().m_82520_(0, 0.45, 1.7));
    }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_6063_() { return false; }
    @Override public boolean m_6469_(DamageSource source, float amount) { return false; }
    /**
     * 9216 is 96 squared, so the prize renders up to 96 blocks away.
     */
    @Override public boolean m_6783_(double distance) { return distance < 9216; }

    @Override public void m_6123_(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer) || !(m_9236_() instanceof ServerLevel level) || lake == null) return;
        StymphalusBattles.Site site = StymphalusBattles.get(level).site(lake);
        // A claim the site refuses leaves the prize in place for later.
        if (site != null && site.claim(serverPlayer, round)) m_146870_();
    }

    @Override public void m_8119_() {
        super.m_8119_();
        m_20256_(Vec3.f_82478_);
        m_20095_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        StymphalusBattles.Site site = lake == null ? null : StymphalusBattles.get(level).site(lake);
        if (site == null) {
            if (++orphan > 100) m_146870_();
            return;
        }
        // A prize left over from an old or already-claimed round removes itself.
        if (!site.rewardAvailable(round)) {
            m_146870_();
            return;
        }
        orphan = 0;
        // The position is reset from the site centre every tick, so the prize follows any change
        // to the centre.
        m_146884_(site.center().m_82520_(0, 0.45, 1.7));
    }

    @Override protected void m_7380_(CompoundTag tag) {
        if (lake != null) tag.m_128362_("Lake", lake);
        tag.m_128356_("Round", round);
    }

    @Override protected void m_7378_(CompoundTag tag) {
        lake = tag.m_128403_("Lake") ? tag.m_128342_("Lake") : null;
        round = tag.m_128454_("Round");
        // Gravity and physics are switched off again after loading.
        m_20242_(true);
        f_19794_ = true;
    }

    @Override public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
