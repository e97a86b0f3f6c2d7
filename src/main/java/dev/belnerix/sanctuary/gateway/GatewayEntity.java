/*
 * Server-driven entity standing in for one gateway piece, with kind, age and owner synced to
 * clients. kind picks the role: 2 is the page that players click to claim through GatewayService,
 * and the other kinds are the beam and ring that the renderer animates from age. setup() gives a
 * new entity its UUID, kind, owner, age and facing. Each server tick then hands the entity to
 * GatewayService.entityTick, and advance() steps age toward GatewayGeometry.DURATION.
 */
package dev.belnerix.sanctuary.gateway;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class GatewayEntity extends Entity {
    /**
     * Synced keys registered for this class; the method below gives them defaults of 0, 0 and
     * empty.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.m_135353_(GatewayEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> AGE =
            SynchedEntityData.m_135353_(GatewayEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(GatewayEntity.class, EntityDataSerializers.f_135041_);

    public GatewayEntity(EntityType<? extends GatewayEntity> type, Level level) {
        super(type, level);
        f_19794_ = true;
        m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(KIND, 0);
        f_19804_.m_135372_(AGE, 0);
        f_19804_.m_135372_(OWNER, Optional.empty());
    }

    public int kind() { return f_19804_.m_135370_(KIND); }

    public int age() { return f_19804_.m_135370_(AGE); }

    public UUID owner() { return f_19804_.m_135370_(OWNER).orElse(null); }

    /**
     * instance becomes the entity's own UUID, and a null owner is stored as an empty Optional.
     * Both yaw fields receive the same value.
     */
    public void setup(int kind, UUID instance, UUID owner, int age, float yaw) {
        m_20084_(instance);
        f_19804_.m_135381_(KIND, kind);
        f_19804_.m_135381_(OWNER, Optional.ofNullable(owner));
        f_19804_.m_135381_(AGE, age);
        m_146922_(yaw);
        f_19859_ = yaw;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20256_(Vec3.f_82478_); // exact position, no integration, no drift
        if (!m_9236_().f_46443_) GatewayService.entityTick(this);
    }

    /**
     * Capped at DURATION, so calling it every tick leaves age at 200 once the animation ends; age
     * 199 goes to 200 and then stays there.
     */
    public void advance() { if (age() < GatewayGeometry.DURATION) f_19804_.m_135381_(AGE, age() + 1); }

    @Override
    public boolean m_6469_(DamageSource source, float amount) { return false; }

    /**
     * Only kind 2 returns true, matching the interaction handler below.
     */
    @Override
    public boolean m_6087_() { return kind() == 2; }

    @Override
    public boolean m_5829_() { return false; }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Non-page kinds pass the click on. The claim runs only for a server player, and both
        // sides get a result chosen by the level's side flag.
        if (kind() != 2) return InteractionResult.PASS;
        if (player instanceof ServerPlayer serverPlayer) GatewayService.claim(serverPlayer, this);
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        f_19804_.m_135381_(KIND, tag.m_128451_("Kind"));
        f_19804_.m_135381_(AGE, GatewayGeometry.DURATION); // revived entities are never mid-animation
        if (tag.m_128403_("Owner")) f_19804_.m_135381_(OWNER, Optional.of(tag.m_128342_("Owner")));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Kind", kind());
        if (owner() != null) tag.m_128362_("Owner", owner());
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }

    /**
     * The argument is compared with 192 squared, so given a squared distance, as the renderer
     * passes, the limit is 192 blocks.
     */
    @Override
    public boolean m_6783_(double distance) { return distance < 192.0 * 192.0; }
}
