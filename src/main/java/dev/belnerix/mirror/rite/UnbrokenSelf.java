/*
 * A boss mob that takes on a challenger's recorded snapshot and fights only that player at a rite
 * site. configure copies the site snapshot into synced data and base attribute values. The server
 * tick then runs a state machine over Combat modes: melee windups when close, a switch to bow
 * charging after 40 ticks without a landed sword hit, and a return to melee when the player stays
 * close. Incoming damage is gated in stages: the damage override admits only legal hits and sets
 * damageInFlight, hitHealth and currentHitSource, which the health setter and death override then
 * read to clamp the loss or refuse it.
 */
package dev.belnerix.mirror.rite;

import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.bulls.BullDefense;
import dev.belnerix.mirror.MirrorModule;
import dev.belnerix.mirror.MirrorPursuit;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class UnbrokenSelf extends PathfinderMob {
    /**
     * Synced to clients: SNAPSHOT carries the configured compound so clients can apply attribute
     * locks, MODE holds a Combat ordinal, and WINDUP and CHARGE mirror the server-side counters.
     */
    private static final EntityDataAccessor<CompoundTag> SNAPSHOT = SynchedEntityData.m_135353_(UnbrokenSelf.class,
            EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.m_135353_(UnbrokenSelf.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> WINDUP = SynchedEntityData.m_135353_(UnbrokenSelf.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> CHARGE = SynchedEntityData.m_135353_(UnbrokenSelf.class,
            EntityDataSerializers.f_135028_);
    /**
     * Players are added only when they are the owner, progress is set every active tick, and all
     * players are removed on death or removal.
     */
    private final ServerBossEvent bar = new ServerBossEvent(
            Component.m_237115_("entity.belnerix.unbroken_self"), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);

    /** Id of the boss bar shown to the challenger. */
    public UUID hudBossId() {
        return bar.m_18860_();
    }

    /**
     * Tick counts: MELEE_WINDUP is the delay from starting a swing to dealing damage and also the
     * hold time of transition modes; BOW_DRAW is the charge needed to fire; HIT_GRACE blocks
     * further damage after an accepted hit that lowered health or absorption, unless
     * BossDamagePolicy.verifiedEx accepts the source.
     */
    public static final int MELEE_WINDUP = 4;
    public static final int BOW_DRAW = 8;
    public static final int HIT_GRACE = 10;
    /**
     * World-time stamps: lastMelee is the last landed sword hit or mode reset, modeAt is the last
     * mode change, nextPath throttles pathing to every 4 ticks, and rangedSince is when aiming
     * began after a switch.
     */
    private long protectedUntil, lastMelee, modeAt, nextPath, nextAttack, rangedSince;
    /**
     * windup counts down to a swing, charge counts up to a shot, closeTicks counts consecutive
     * close ticks while ranged, and recovery pauses after a shot.
     */
    private int windup, charge, closeTicks, recovery;
    /**
     * Records which player applied each effect, so that damage ticks with no attacker can be
     * credited to the owner.
     */
    private final Map<MobEffect, UUID> effectOwners = new HashMap<>();
    public long swordAttempts, swordHits, bowShots;
    public int lastCharge;
    public long lastSwordAt = -1, lastBowAt = -1;
    /**
     * Health and absorption at the start of the accepted hit; the health setter measures the
     * allowed loss from these.
     */
    private float hitHealth, hitAbsorption;
    private DamageSource currentHitSource;
    private UUID site, owner;
    /**
     * configured stays false until configure runs and after a reload, which disables ticking,
     * damage and the health clamp; damageInFlight is true only while the superclass damage call
     * runs.
     */
    private boolean configured, damageInFlight;

    public UnbrokenSelf(EntityType<? extends UnbrokenSelf> type, Level level) {
        super(type, level); m_21530_(); m_274367_(1.0F); f_21364_ = 0;
    }

    /** Registers every registered attribute, including modded ones. */
    public static AttributeSupplier.Builder attributes() {
        AttributeSupplier.Builder b = Mob.m_21552_();
        // Registering all attributes lets any key in the snapshot's Attributes compound find an
        // instance in configure.
        for (Attribute a : ForgeRegistries.ATTRIBUTES.getValues()) b.m_22266_(a);
        return b;
    }

    @Override protected void m_8099_() { f_21345_.m_25352_(0, new FloatGoal(this)); }
    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(SNAPSHOT, new CompoundTag());
        f_19804_.m_135372_(MODE, 0); f_19804_.m_135372_(WINDUP, 0); f_19804_.m_135372_(CHARGE, 0); }
    public CompoundTag snapshot() { return f_19804_.m_135370_(SNAPSHOT); }
    public UUID siteId() { return site; }
    /**
     * Prefers the field set by configure, then the Owner entry in the synced snapshot.
     */
    public UUID ownerId() { return owner != null ? owner : snapshot().m_128403_("Owner") ? snapshot().m_128342_("Owner") : new UUID(0, 0); }
    /**
     * Clamps the synced ordinal into range, so 12 reads as REMOVED and -1 reads as SPAWNING.
     */
    public Combat combat() { return Combat.values()[Math.max(0, Math.min(Combat.values().length - 1, f_19804_.m_135370_(MODE)))]; }
    public int windup() { return f_19804_.m_135370_(WINDUP); }
    public int charge() { return f_19804_.m_135370_(CHARGE); }
    /**
     * Scales with the boss's maximum health, with a floor: a maximum of 200 gives 10, raised to
     * 15, and 1000 gives 50. The bow version uses 4% with a floor of 12, so 1000 gives 40.
     */
    public static float swordDamage(double maximum) { return (float) Math.max(maximum * 0.05D, 15.0D); }
    public static float bowDamage(double maximum) { return (float) Math.max(maximum * 0.04D, 12.0D); }

    public void configure(RiteSite s) {
        // Adds Site and Heart entries to the compound before syncing it. Each attribute key then
        // sets a base value only when the attribute is registered and this entity has an instance
        // of it.
        site = s.id; owner = s.challenger; CompoundTag n = s.snapshot.m_6426_();
        n.m_128362_("Site", site); n.m_128356_("Heart", s.world(RiteSite.HEART).m_121878_());
        f_19804_.m_135381_(SNAPSHOT, n);
        CompoundTag values = n.m_128469_("Attributes");
        for (String key : values.m_128431_()) {
            Attribute a = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(key));
            if (a != null && m_21051_(a) != null) m_21051_(a).m_22100_(values.m_128459_(key));
        }
        RiteLocks.apply(this, values);
        // Fills health through the superclass setter, which skips this class's clamp.
        super.m_21153_(m_21233_()); configured = true; lastMelee = m_9236_().m_46467_() + 60;
        mode(Combat.SPAWNING); m_6593_(Component.m_237115_("entity.belnerix.unbroken_self"));
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // On clients, applies the locks once a non-empty snapshot arrives, matching what configure
        // applied on the server.
        if (key == SNAPSHOT && m_9236_().f_46443_ && !snapshot().m_128456_())
            RiteLocks.apply(this, snapshot().m_128469_("Attributes"));
    }

    private void mode(Combat mode) {
        // Every transition restarts the windup, charge and close counters, along with their synced
        // copies, and stamps modeAt for the timed transition modes.
        f_19804_.m_135381_(MODE, mode.ordinal()); modeAt = m_9236_().m_46467_(); windup = 0;
        charge = 0; closeTicks = 0; f_19804_.m_135381_(WINDUP, 0);
        f_19804_.m_135381_(CHARGE, 0);
    }

    public RiteSite rite() {
        // Returns null on clients and before configure has set a site.
        return m_9236_() instanceof ServerLevel l && site != null ? RiteData.get(l.m_7654_()).sites.get(site) : null;
    }

    /** Accepts only damage from the challenger, directly or through their projectile or cloud, while combat is active. */
    public boolean legalSource(DamageSource source) {
        RiteSite s = rite();
        // All of these must hold: the site is in combat, it names this entity as its boss, the
        // attacker is the owner, and RiteRules finds no violations. The direct entity may then be
        // absent, the player, or a projectile or cloud that the player owns.
        if (s == null || s.state != RiteSite.State.COMBAT_ACTIVE || !this.m_20148_().equals(s.boss)
                || !(source.m_7639_() instanceof ServerPlayer p) || !p.m_20148_().equals(owner)
                || !RiteRules.validation(p, s).isEmpty()) return false;
        Entity direct = source.m_7640_();
        return direct == null || direct == p || direct instanceof Projectile pr && pr.m_19749_() == p
                || direct instanceof AreaEffectCloud ac && ac.m_19749_() == p;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Rejects client calls, unconfigured or dead bosses, and amounts that are NaN, infinite,
        // zero or negative. The next check refuses two damage types outright.
        if (m_9236_().f_46443_ || !configured || !m_6084_() || !Float.isFinite(amount) || amount <= 0) return false;
        if (source.m_276093_(DamageTypes.f_286979_)
                || source.m_276093_(DamageTypes.f_268724_)) return false;
        // Wither and poison ticks without an attacker are attributed to the challenger who applied the effect.
        if (source.m_7639_() == null
                && (source.m_276093_(DamageTypes.f_268515_)
                || source.m_276093_(DamageTypes.f_268493_))) {
            MobEffect effect = source.m_276093_(DamageTypes.f_268493_)
                    ? MobEffects.f_19615_ : MobEffects.f_19614_;
            UUID id = effectOwners.get(effect);
            // Credit is given only when the effect was recorded for the owner, is still active and
            // the player is online; otherwise the source stays without an attacker and fails
            // legalSource.
            if (id != null && id.equals(owner) && m_21023_(effect)
                    && m_9236_() instanceof ServerLevel ol) {
                ServerPlayer p = ol.m_7654_().m_6846_().m_11259_(id);
                if (p != null) source = new DamageSource(source.m_269150_(), p);
            }
        }
        // Read as: nested call, or within grace and not verifiedEx, or not legal. The
        // damageInFlight check rejects any hit that arrives while another is being applied.
        if (damageInFlight || m_9236_().m_46467_() < protectedUntil
                && !BossDamagePolicy.verifiedEx(source) || !legalSource(source)) return false;
        float before = m_21223_(), absorption = m_6103_();
        // The baseline is captured before the superclass call so that the health setter can clamp
        // against it.
        hitHealth = before; hitAbsorption = absorption; f_19802_ = 0;
        damageInFlight = true; currentHitSource = source;
        // The finally block clears the hit state even if the superclass throws. Grace starts only
        // if health or absorption actually dropped.
        try { return super.m_6469_(source, amount); } finally { damageInFlight = false; currentHitSource = null;
            if (m_21223_() < before || m_6103_() < absorption)
                protectedUntil = m_9236_().m_46467_() + HIT_GRACE;
            f_19802_ = 0; }
    }

    @Override
    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        Entity actor = source instanceof Projectile projectile ? projectile.m_19749_()
                : source instanceof AreaEffectCloud c ? c.m_19749_() : source;
        if (configured && !(actor instanceof ServerPlayer p && p.m_20148_().equals(owner))) return false;
        boolean added = super.m_147207_(effect, source);
        if (added && actor instanceof ServerPlayer p && p.m_20148_().equals(owner))
            effectOwners.put(effect.m_19544_(), p.m_20148_());
        return added;
    }

    /** Caps a single hit at 5% of maximum health unless the weapon is enhanced. */
    public float limitHit(float amount) {
        // With a maximum of 400, any hit above 20 becomes 20; an enhanced weapon passes through
        // unchanged.
        return configured && !enhancedWeapon()
                ? Math.min(amount, m_21233_() * 0.05F) : amount;
    }

    /** Whether the current hit comes from a weapon that BossDamagePolicy treats as doubled. */
    private boolean enhancedWeapon() {
        return currentHitSource != null && BossDamagePolicy.doubledWeapon(currentHitSource);
    }

    @Override
    public void m_21153_(float health) {
        // Increases always pass. Decreases outside an accepted hit are dropped. An enhanced weapon
        // limits the loss to BossDamagePolicy.cap. Otherwise the loss is capped at 5% of maximum
        // minus the absorption used: with maximum 400, hitHealth 300 and absorption falling from
        // 10 to 4, the floor is 300 - (20 - 6) = 286, so a request for 250 becomes 286.
        if (configured && health < m_21223_()) {
            if (!damageInFlight) return; // health loss outside an accepted hit is ignored
            if (enhancedWeapon())
                health = Math.max(health, hitHealth - BossDamagePolicy.cap(currentHitSource,
                        Math.max(0.0F, hitHealth - health), m_21233_()));
            else health = Math.max(health,
                    Math.max(0.0F, hitHealth - Math.max(0.0F, m_21233_() * 0.05F
                    - Math.max(0.0F, hitAbsorption - m_6103_()))));
        } super.m_21153_(health);
    }

    @Override
    protected float m_6515_(DamageSource source, float amount) {
        // Applies RiteRules.magic, then multiplies by the snapshot reductions unless the source
        // has the tag checked here. For example, shared 0.2 and ares 0.1 take 100 to 80 and then
        // 72. The seal reduction applies only to physical sources, and the result never goes below
        // zero.
        float value = RiteRules.magic(this, source, amount);
        CompoundTag r = snapshot().m_128469_("Reductions");
        if (!source.m_269533_(DamageTypeTags.f_268630_)) {
            value *= 1.0D - r.m_128459_("shared"); value *= 1.0D - r.m_128459_("ares");
            if (BullDefense.physical(source)) value *= 1.0D - r.m_128459_("seal");
            value *= 1.0D - r.m_128459_("mountain");
        }
        return Math.max(0.0F, value);
    }

    @Override protected void m_6668_(DamageSource source) { }

    /** Death only proceeds for an accepted hit from the challenger. */
    @Override
    public void m_6667_(DamageSource source) {
        // Refuses death unless it happens inside an accepted, legal hit. Otherwise it stops
        // navigation, clears the target, enters DYING, empties the bar, plays effects and reports
        // the defeat to RiteController.
        if (m_9236_().f_46443_ || !damageInFlight || !legalSource(source)) return;
        super.m_6667_(source); m_21573_().m_26573_(); m_6710_(null); mode(Combat.DYING);
        bar.m_7706_(); m_5496_(MirrorModule.BREAK.get(), 1.0F, 0.75F);
        if (m_9236_() instanceof ServerLevel l) RiteController.particles(l, m_20182_().m_82520_(0, 1, 0), 45);
        RiteController.defeated(this);
    }

    @Override
    protected void m_6153_() {
        f_20919_++;
        // Every 4th tick, one particle starts at a point count/40 of the way from the boss toward
        // the site centre and drifts toward it; removal comes at 40 ticks.
        if (m_9236_() instanceof ServerLevel l && f_20919_ % 4 == 0) {
            RiteSite s = rite(); Vec3 target = s == null ? m_20182_() : s.center().m_82520_(0, 1.2D, 0);
            Vec3 from = m_20182_().m_82520_(0, 1, 0).m_165921_(target, f_20919_ / 40.0D), to = target.m_82546_(from).m_82541_().m_82490_(0.15D);
            l.m_8767_(ParticleTypes.f_123810_, from.f_82479_, from.f_82480_, from.f_82481_, 0, to.f_82479_, to.f_82480_, to.f_82481_, 1.0D);
        }
        if (f_20919_ >= 40) m_146870_();
    }

    @Override public boolean m_142391_() { return false; }
    @Override public void m_7380_(CompoundTag n) { super.m_7380_(n); }
    /**
     * A reloaded boss stays unconfigured, so its tick returns early and all damage is refused.
     */
    @Override public void m_7378_(CompoundTag n) { super.m_7378_(n); configured = false; }
    @Override public void m_142687_(Entity.RemovalReason reason) { RiteLocks.clear(this); bar.m_7706_(); super.m_142687_(reason); }
    @Override public void m_6457_(ServerPlayer p) { super.m_6457_(p); if (p.m_20148_().equals(owner)) bar.m_6543_(p); }
    @Override public void m_6452_(ServerPlayer p) { super.m_6452_(p); bar.m_6539_(p); }

    private boolean close(ServerPlayer p) {
        AABB box = p.m_20191_(); Vec3 eye = m_146892_();
        Vec3 nearest = new Vec3(Mth.m_14008_(eye.f_82479_, box.f_82288_, box.f_82291_),
                Mth.m_14008_(eye.f_82480_, box.f_82289_, box.f_82292_), Mth.m_14008_(eye.f_82481_, box.f_82290_, box.f_82293_));
        // Measures the squared distance from the eye to the nearest point of the player's box.
        // 5.5225 is 2.35 squared, so the player counts as close within 2.35 blocks and only with
        // line of sight.
        return eye.m_82557_(nearest) <= 5.522500000000001D && m_142582_(p);
    }

    private float critical(float base) {
        CompoundTag c = snapshot().m_128469_("Critical");
        // Multiplies the damage when a random roll falls below boss_chance.
        return f_19796_.m_188500_() < c.m_128459_("boss_chance")
                ? base * (float) c.m_128459_("boss_multiplier") : base;
    }

    private int interval() {
        double speed = m_21133_(Attributes.f_22283_);
        // ceil(10 / speed) clamped to 10..20: speed 0.5 gives 20, speed 1.6 gives 7, raised to 10,
        // and zero or negative gives 20.
        return speed > 0.0D ? Math.max(10, Math.min(20, (int) Math.ceil(10.0D / speed))) : 20;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || !configured || !m_6084_()) return;
        // Discards itself when its site is gone. It idles while the owner is offline, dead or in
        // another level.
        RiteSite s = rite(); if (s == null) { m_146870_(); return; }
        ServerPlayer p = ((ServerLevel) m_9236_()).m_7654_().m_6846_().m_11259_(owner);
        if (p == null || !p.m_6084_() || p.m_9236_() != m_9236_()) { m_21573_().m_26573_(); return; }
        bar.m_142711_(Mth.m_14036_(m_21223_() / m_21233_(), 0.0F, 1.0F));
        if (m_21525_()) { m_21573_().m_26573_(); return; }
        if (s.state != RiteSite.State.COMBAT_ACTIVE) { m_21573_().m_26573_(); m_6710_(null); return; }
        long now = m_9236_().m_46467_();
        // The first active tick leaves SPAWNING and resets the melee timer, so the 40-tick ranged
        // countdown starts from now.
        if (combat() == Combat.SPAWNING) { mode(Combat.MELEE); lastMelee = now; nextAttack = now + MELEE_WINDUP; }
        m_6710_(p); m_21563_().m_24960_(p, 60.0F, 60.0F);
        // Yaw turns at most 45 degrees per tick toward the player, and the body follows the head.
        float heading = (float) Math.toDegrees(Math.atan2(p.m_20189_() - m_20189_(), p.m_20185_() - m_20185_())) - 90;
        m_146922_(Mth.m_14148_(m_146908_(), heading, 45.0F)); f_20883_ = m_146908_();
        boolean close = close(p);
        if (combat() == Combat.RANGED_SWITCH || combat() == Combat.RETURN_TO_MELEE) {
            m_21573_().m_26573_();
            // Transition modes hold still for MELEE_WINDUP ticks and then allow an attack 2 ticks
            // later.
            if (now - modeAt >= MELEE_WINDUP) {
                boolean ranged = combat() == Combat.RANGED_SWITCH;
                mode(ranged ? Combat.RANGED_AIMING : Combat.MELEE);
                if (ranged) rangedSince = now;
                nextAttack = now + 2;
            }
            return;
        }
        if (combat() == Combat.MELEE || combat() == Combat.MELEE_CHASING) {
            // With the player out of reach and 40 ticks since the last landed hit, the boss
            // switches toward the bow.
            if (!close && now - lastMelee >= 40) {
                mode(Combat.RANGED_SWITCH); m_21573_().m_26573_();
                m_5496_(SoundEvents.f_144243_, 0.65F, 1.7F); return;
            }
            if (windup > 0) {
                if (!close && now >= nextPath) { nextPath = now + 4; MirrorPursuit.move(this, p); }
                f_19804_.m_135381_(WINDUP, windup);
                // Damage lands only if the player is still close when the countdown hits zero. A
                // swing counts as a hit only if the player's health or absorption actually fell,
                // which is also what resets the ranged timer.
                if (--windup == 0) {
                    f_19804_.m_135381_(WINDUP, 0); m_6674_(InteractionHand.MAIN_HAND); swordAttempts++; lastSwordAt = now;
                    if (close) {
                        float hp = p.m_21223_(), abs = p.m_6103_();
                        boolean hit = p.m_6469_(m_269291_().m_269333_(this), critical(swordDamage(m_21233_())));
                        if (hit && (p.m_21223_() < hp || p.m_6103_() < abs)) {
                            lastMelee = now; swordHits++;
                            m_5496_(MirrorModule.SWORD.get(), 0.7F, 1.0F);
                        }
                    }
                    // The windup is subtracted from the interval so that swings are spaced by the
                    // interval: an interval of 12 gives nextAttack 8 ticks ahead, with at least 1.
                    nextAttack = now + Math.max(1, interval() - MELEE_WINDUP);
                }
            } else if (close) {
                m_21573_().m_26573_(); if (combat() != Combat.MELEE) mode(Combat.MELEE);
                // A swing starts only when attack speed is above zero.
                if (now >= nextAttack && m_21133_(Attributes.f_22283_) > 0) {
                    windup = MELEE_WINDUP; f_19804_.m_135381_(WINDUP, windup);
                    m_5496_(SoundEvents.f_276532_, 0.4F, 1.4F);
                }
            } else {
                if (combat() != Combat.MELEE_CHASING) mode(Combat.MELEE_CHASING);
                if (now >= nextPath) { nextPath = now + 4; MirrorPursuit.move(this, p); }
            }
            return;
        }
        // While ranged, after at least 8 ticks of aiming, being close for 2 consecutive ticks
        // returns the boss to melee.
        if (close && now - rangedSince >= 8) {
            if (++closeTicks >= 2) { mode(Combat.RETURN_TO_MELEE); lastMelee = now; return; }
        } else closeTicks = 0;
        // 484 is 22 squared. Without line of sight, or beyond 22 blocks, the charge drops and the
        // boss closes in.
        if (!m_142582_(p) || m_20280_(p) > 484) {
            charge = 0; f_19804_.m_135381_(CHARGE, 0);
            if (now >= nextPath) { nextPath = now + 4; MirrorPursuit.move(this, p); }
            return;
        }
        m_21573_().m_26573_();
        if (recovery > 0) { recovery--; return; }
        if (combat() != Combat.RANGED_AIMING) mode(Combat.RANGED_AIMING);
        f_19804_.m_135381_(CHARGE, ++charge);
        // A shot fires after 8 consecutive charging ticks; charging resets whenever sight or range
        // is lost.
        if (charge >= BOW_DRAW) {
            MirrorBolt bolt = RiteModule.BOLT.get().m_20615_(m_9236_());
            if (bolt != null) {
                bolt.configure(this, s, critical(bowDamage(m_21233_())));
                Vec3 eye = m_146892_().m_82549_(m_20154_().m_82490_(0.35D)); bolt.m_146884_(eye);
                Vec3 delta = p.m_20191_().m_82399_().m_82546_(eye);
                double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
                // The upward bias adds 0.045 per horizontal block, so a target 20 blocks away is
                // aimed 0.9 higher.
                bolt.m_6686_(delta.f_82479_, delta.f_82480_ + horizontal * 0.045D, delta.f_82481_, 2.25F, 0.25F);
                m_9236_().m_7967_(bolt); bowShots++; lastBowAt = now; lastCharge = charge;
                m_5496_(SoundEvents.f_11687_, 0.7F, 1.2F);
            }
            // Enters RANGED_ATTACK even if no bolt was created. After 6 recovery ticks, the next
            // charging tick re-enters RANGED_AIMING, and that mode change zeroes the charge.
            mode(Combat.RANGED_ATTACK); recovery = 6;
        }
    }

    /**
     * Ordinals travel through MODE, so reordering these constants changes what clients read.
     */
    public enum Combat { SPAWNING, MELEE, MELEE_CHASING, RANGED_SWITCH, RANGED_AIMING, RANGED_ATTACK,
        RETURN_TO_MELEE, DYING, REMOVED }
}
