/*
 * A mob bound to one CoeusEntity owner, one player UUID kept as captive and one encounter id, all
 * written by configure. Each tick past a start-up window it looks the owner up again and calls
 * release when the owner is missing, dead, in another encounter or no longer owns this cage.
 * Damage goes through CoeusDefense begin and end. Death, removal and loading are each first
 * offered to SharedGuard, which can cancel them.
 */
package dev.belnerix.coeus;

import dev.belnerix.protection.SharedGuard;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public final class CoeusCage extends PathfinderMob implements CoeusGuarded {
    /**
     * Holds the owner's m_19879_() integer; it starts at -1 and keeps that value until configure
     * writes it.
     */
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.m_135353_(
            CoeusCage.class, EntityDataSerializers.f_135028_);

    public final CoeusDefense defense = new CoeusDefense(this);
    /**
     * Only the id is kept, so owner() resolves it again on each call and the link still holds
     * after saving and loading.
     */
    private UUID ownerId;
    private UUID captive;
    private UUID encounter;
    /**
     * Set once by release or detach and saved with the cage; after that release returns at once
     * and every hit is refused.
     */
    private boolean released;

    public CoeusCage(EntityType<? extends CoeusCage> type, Level level) {
        super(type, level);
        m_20242_(true);
        m_21557_(true);
        m_21530_();
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 9.9)
                .m_22268_(Attributes.f_22284_, 24.0)
                .m_22268_(Attributes.f_22285_, 24.0);
    }

    @Override protected void m_8099_() { }
    @Override protected void m_8097_() { super.m_8097_(); this.f_19804_.m_135372_(OWNER, -1); }
    @Override public CoeusDefense coeusDefense() { return this.defense; }

    /**
     * Until this runs, ownerId and encounter are null, so the tick check releases the cage once it
     * is past its start-up window. The f_22276_ base becomes a tenth of owner.m_21233_(), so 300
     * gives 30.0. The other two attributes copy the owner's current values, and m_21153_ is called
     * last so it reads the new values.
     */
    public void configure(CoeusEntity owner, UUID player) {
        this.ownerId = owner.m_20148_();
        this.captive = player;
        this.encounter = owner.combat.id();
        this.f_19804_.m_135381_(OWNER, owner.m_19879_());
        this.m_21051_(Attributes.f_22276_).m_22100_(owner.m_21233_() * 0.1);
        this.m_21051_(Attributes.f_22284_).m_22100_(owner.m_21133_(Attributes.f_22284_));
        this.m_21051_(Attributes.f_22285_).m_22100_(owner.m_21133_(Attributes.f_22285_));
        this.m_21153_(this.m_21233_());
    }

    public CoeusEntity owner() {
        // Gives null on a level that is not a ServerLevel, before configure, or when the id finds
        // no entity or an entity of another type.
        return this.m_9236_() instanceof ServerLevel level && this.ownerId != null
                && level.m_8791_(this.ownerId) instanceof CoeusEntity entity ? entity : null;
    }

    public UUID captive() { return this.captive; }
    public UUID encounter() { return this.encounter; }
    @Override public boolean m_142391_() { return false; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_20334_(0, 0, 0);
        // Free the cage once its boss is gone, dead, in another encounter or no longer holds it.
        if (!this.m_9236_().f_46443_ && this.f_19797_ > 40) {
            CoeusEntity boss = owner();
            // Any one of these failures calls release(false). The released flag keeps later ticks
            // from telling the boss a second time.
            if (boss == null || !boss.m_6084_() || !boss.combat.id().equals(this.encounter)
                    || !boss.combat.ownsCage(this)) this.release(false);
        }
    }

    public void release(boolean destroyed) {
        if (this.released || this.m_9236_().f_46443_) return;
        this.released = true;
        CoeusEntity boss = owner();
        // Only the non-destroyed path removes the cage here; the destroyed path is reached from
        // m_6667_.
        if (boss != null) boss.combat.releaseCage(this.captive, destroyed);
        if (!destroyed) SharedGuard.administratorRemove(this);
    }

    public void detach() {
        // Unlike release, this sets released without calling back into boss.combat.
        if (this.m_9236_().f_46443_) return;
        this.released = true;
        SharedGuard.administratorRemove(this);
    }

    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_9236_().f_46443_ || this.released) return false;
        // A null Hit means the defense turned the hit away, so nothing reaches the superclass. The
        // finally block pairs each accepted begin with end, even when the superclass call throws.
        CoeusDefense.Hit hit = this.defense.begin(source, amount);
        if (hit == null) return false;
        try {
            return super.m_6469_(source, amount);
        } finally {
            this.defense.end(hit);
        }
    }

    @Override protected float m_21161_(DamageSource source, float value) {
        // While bypass() is true, both overrides return the incoming value unchanged.
        return this.defense.bypass() ? value : super.m_21161_(source, value);
    }

    @Override protected float m_6515_(DamageSource source, float value) {
        return this.defense.bypass() ? value : super.m_6515_(source, value);
    }

    @Override public boolean m_7301_(MobEffectInstance effect) { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public void m_7334_(Entity entity) { }
    @Override public void m_147240_(double strength, double x, double z) { }
    @Override public void m_6667_(DamageSource source) {
        if (SharedGuard.blockDeath(this)) return;
        super.m_6667_(source);
        // release(true) runs only when m_21224_ is true after the superclass call, so a blocked
        // death leaves the cage in place.
        if (this.m_21224_()) this.release(true);
    }
    @Override public void m_142687_(Entity.RemovalReason reason) {
        if (SharedGuard.blockRemoval(this, reason)) return;
        super.m_142687_(reason);
    }
    @Override public void m_6074_() {
        // Outside SharedGuard.admin this override does nothing. Inside it, health is set to zero
        // through SharedGuard.commit, and then the death path runs.
        if (SharedGuard.admin(this)) {
            SharedGuard.commit(this, 0.0F, () -> super.m_21153_(0.0F));
            this.m_6667_(this.m_269291_().m_287172_());
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Null ids are skipped, and load writes null for any missing key, so a cage saved before
        // configure reloads unconfigured.
        if (this.ownerId != null) tag.m_128362_("CoeusOwner", this.ownerId);
        if (this.captive != null) tag.m_128362_("CoeusCaptive", this.captive);
        if (this.encounter != null) tag.m_128362_("CoeusEncounter", this.encounter);
        tag.m_128379_("CoeusReleased", this.released);
        this.defense.save(tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // When SharedGuard refuses, the whole load is skipped, including the superclass state, and
        // the current fields stay as they are.
        if (!SharedGuard.canDeserialize(this)) return;
        super.m_7378_(tag);
        this.ownerId = tag.m_128403_("CoeusOwner") ? tag.m_128342_("CoeusOwner") : null;
        this.captive = tag.m_128403_("CoeusCaptive") ? tag.m_128342_("CoeusCaptive") : null;
        this.encounter = tag.m_128403_("CoeusEncounter") ? tag.m_128342_("CoeusEncounter") : null;
        this.released = tag.m_128471_("CoeusReleased");
        this.defense.load(tag);
    }
}
