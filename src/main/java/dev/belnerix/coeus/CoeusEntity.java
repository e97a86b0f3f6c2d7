/*
 * A hostile boss mob that owns four helpers (defense, ambient, encounter, combat) and routes its
 * hooks to them. Damage is wrapped in a defense.begin/end pair, healing goes to combat copies, and
 * death and removal pass through SharedGuard first. State reaches clients through one synced
 * compound tag, which publish rebuilds from the helpers plus the current animation clip. A boss
 * bar follows that same publish for its progress.
 */
package dev.belnerix.coeus;

import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.protection.GuardLife;
import dev.belnerix.protection.SharedGuard;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.lytharalab.gfbs.gltf.api.animation.LoopMode;
import org.lytharalab.gfbs.gltf.api.sync.AnimationTargetKey;
import org.lytharalab.gfbs.gltf.api.sync.ServerAnimations;

public final class CoeusEntity extends PathfinderMob implements Enemy, CoeusGuarded {
    /**
     * Synced tag holding combat, ambient and encounter state plus Clip and ClipStart; only publish
     * writes it.
     */
    private static final EntityDataAccessor<CompoundTag> VISUAL =
            SynchedEntityData.m_135353_(CoeusEntity.class, EntityDataSerializers.f_135042_);

    /**
     * These helpers keep a reference to this boss; publish reads combat, then ambient, then
     * encounter, so later writers can overwrite keys set by earlier ones.
     */
    public final CoeusDefense defense = new CoeusDefense(this);
    public final CoeusAmbient ambient = new CoeusAmbient(this);
    public final CoeusEncounter encounter = new CoeusEncounter(this);
    public final CoeusCombat combat = new CoeusCombat(this);

    public UUID hudBossId() {
        return bar.m_18860_();
    }

    /**
     * Players are passed to the bar in m_6457_ and m_6452_; publish sets its progress, and death
     * or removal calls m_7706_ on it.
     */
    private final ServerBossEvent bar = new ServerBossEvent(
            Component.m_237115_("entity.belnerix.coeus_true_incarnation"),
            BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);

    private String clip = "ambient_read";
    private long clipStart;
    /**
     * While pending, the next animate call replays even the same clip; load sets this again so a
     * restored boss sends its animation once more.
     */
    private boolean animationPending = true;

    public CoeusEntity(EntityType<? extends CoeusEntity> type, Level level) {
        super(type, level);
        m_21530_();
        m_274367_(1.0F);
        f_21364_ = 50;
        // During the COMBAT state the limit argument is replaced by 360, so a single step can
        // reach any target angle; in other states the given limit applies.
        f_21342_ = new MoveControl(this) {
            @Override
            protected float m_24991_(float from, float to, float limit) {
                return super.m_24991_(from, to, combat.state() == CoeusCombat.State.COMBAT ? 360.0F : limit);
            }
        };
    }

    public static AttributeSupplier.Builder attributes() {
        // The 0.34 value here is set again on f_22279_ in load, which overrides whatever the saved
        // tag held.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 99.0D)
                .m_22268_(Attributes.f_22284_, 24.0D)
                .m_22268_(Attributes.f_22285_, 24.0D)
                .m_22268_(Attributes.f_22277_, 64.0D)
                .m_22268_(Attributes.f_22279_, 0.34D);
    }

    @Override
    protected void m_8099_() {
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  SpawnGroupData group, CompoundTag tag) {
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, group, tag);
        // Only spawn-egg spawns tell combat; other spawn reasons leave it untouched.
        if (reason == MobSpawnType.SPAWN_EGG) {
            combat.spawnedFromEgg();
        }
        return result;
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        // Returns a fixed 5.65 for every pose.
        return 5.65F;
    }

    @Override
    public CoeusDefense coeusDefense() {
        return defense;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(VISUAL, new CompoundTag());
    }

    public CompoundTag visual() {
        return f_19804_.m_135370_(VISUAL);
    }

    public AnimationTargetKey animationKey() {
        return AnimationTargetKey.entity(m_9236_(), m_20148_());
    }

    /**
     * Does nothing if the clip is already playing, unless a replay is pending. Otherwise it
     * records the clip and its start time, plays it through ServerAnimations with a 0.15 blend on
     * a server level, and publishes. On a client only the fields change, because publish returns
     * early there.
     */
    public void animate(String name, boolean loop) {
        if (!animationPending && name.equals(clip)) {
            return;
        }
        animationPending = false;
        clip = name;
        clipStart = m_9236_().m_46467_();
        if (m_9236_() instanceof ServerLevel server) {
            ServerAnimations.play(server, animationKey(), name, 1.0F,
                    loop ? LoopMode.LOOP : LoopMode.ONCE, 0.15D);
        }
        publish();
    }

    public void face(Vec3 point) {
        face(point, 5.0F);
    }

    /**
     * The target yaw is atan2(dz, dx) in degrees minus 90: a point on +x gives -90, and a point on
     * +z gives 0. The current yaw moves toward it by rate through Mth.m_14148_. The result is then
     * copied to the other two rotation setters.
     */
    public void face(Vec3 point, float rate) {
        float target = (float) Math.toDegrees(Math.atan2(point.f_82481_ - m_20189_(), point.f_82479_ - m_20185_())) - 90.0F;
        m_146922_(Mth.m_14148_(m_146908_(), target, rate));
        f_20883_ = m_146908_();
        m_5616_(m_146908_());
    }

    public void publish() {
        // Clients only read the synced tag and never write it.
        if (m_9236_().f_46443_) {
            return;
        }
        CompoundTag tag = combat.visual();
        ambient.visual(tag);
        encounter.visual(tag);
        tag.m_128359_("Clip", clip);
        tag.m_128356_("ClipStart", clipStart);
        f_19804_.m_135381_(VISUAL, tag);
        // The bar fraction is GuardLife.health over m_21233_, clamped to 0..1; for example 49.5
        // over 99 gives 0.5, and any overshoot gives 1.0.
        bar.m_142711_(Math.max(0.0F, Math.min(1.0F, GuardLife.health(this) / m_21233_())));
    }

    @Override
    public void m_8119_() {
        // During COMBAT the yaw is saved before the superclass tick and put back afterwards, so
        // only the helpers turn the boss in a fight.
        float facing = m_146908_();
        super.m_8119_();
        if (m_9236_().f_46443_) {
            return;
        }
        if (combat.state() == CoeusCombat.State.COMBAT) {
            m_146922_(facing);
        }
        m_20095_();
        combat.tick();
        // Publishing every fifth tick keeps health and state in sync between event-driven
        // publishes.
        if (f_19797_ % 5 == 0) {
            publish();
        }
    }

    @Override
    protected InteractionResult m_6071_(Player p, InteractionHand hand) {
        // interact runs only for a server player's main hand. On the client the synced
        // SanctumResident flag stands in for it, so a resident boss outside combat reports SUCCESS
        // there.
        if (hand == InteractionHand.MAIN_HAND && p instanceof ServerPlayer sp && encounter.interact(sp)) {
            return InteractionResult.CONSUME;
        }
        if (m_9236_().f_46443_ && visual().m_128471_("SanctumResident") && !combat.active()) {
            return InteractionResult.SUCCESS;
        }
        return super.m_6071_(p, hand);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_) {
            return false;
        }
        // A null hit means defense rejected the damage. The finally block always closes an opened
        // hit, even if the superclass call throws.
        CoeusDefense.Hit hit = defense.begin(source, amount);
        if (hit == null) {
            return false;
        }
        try {
            return super.m_6469_(source, amount);
        } finally {
            defense.end(hit);
        }
    }

    @Override
    protected float m_21161_(DamageSource source, float amount) {
        // With bypass on and a source that BossDamagePolicy verifies, the amount passes unchanged;
        // otherwise the superclass reduction applies. The same rule is used in m_6515_.
        return defense.bypass() && BossDamagePolicy.verifiedEx(source) ? amount : super.m_21161_(source, amount);
    }

    @Override
    protected float m_6515_(DamageSource source, float amount) {
        return defense.bypass() && BossDamagePolicy.verifiedEx(source) ? amount : super.m_6515_(source, amount);
    }

    @Override
    public boolean m_7301_(MobEffectInstance effect) {
        // Effects in the HARMFUL category are refused; all others go to the superclass.
        return effect.m_19544_().m_19483_() != MobEffectCategory.HARMFUL && super.m_7301_(effect);
    }

    @Override
    public void m_5634_(float amount) {
        // Only finite positive amounts on a live server-side boss reach combat copies; NaN,
        // infinity, zero and negative amounts are dropped, and the superclass healing never runs.
        if (!m_9236_().f_46443_ && m_6084_() && Float.isFinite(amount) && amount > 0.0F) {
            combat.copies.restore(amount, false, false);
        }
    }

    @Override
    public void m_20254_(int ticks) {
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Always returns false.
        return false;
    }

    @Override
    public void m_6074_() {
        // Acts only when SharedGuard.admin allows it: it sets health to zero inside
        // SharedGuard.commit, then goes through m_6667_ like any other death.
        if (SharedGuard.admin(this)) {
            SharedGuard.commit(this, 0.0F, () -> super.m_21153_(0.0F));
            m_6667_(m_269291_().m_287172_());
        }
    }

    @Override
    public void m_6457_(ServerPlayer p) {
        super.m_6457_(p);
        bar.m_6543_(p);
    }

    @Override
    public void m_6452_(ServerPlayer p) {
        super.m_6452_(p);
        bar.m_6539_(p);
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Returns early when SharedGuard blocks the death or combat is already dying, so a death
        // is handled only once.
        if (SharedGuard.blockDeath(this) || combat.dying()) {
            return;
        }
        super.m_6667_(source);
        // Combat, the death clip and the bar react only if the superclass call actually left the
        // boss dead.
        if (m_21224_()) {
            combat.died(source);
            animate("death", false);
            bar.m_7706_();
        }
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean playerHit) {
        super.m_7472_(source, looting, playerHit);
        CoeusRewards.drop(this, source);
    }

    @Override
    protected void m_6153_() {
        // The counter rises once per call, so removal comes on the 60th call and the death clip
        // has that long to play; clients never remove the boss here.
        if (++f_20919_ >= 60 && !m_9236_().f_46443_) {
            m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // A blocked removal skips everything, including the superclass removal.
        if (SharedGuard.blockRemoval(this, reason)) {
            return;
        }
        if (!m_9236_().f_46443_) {
            combat.unload(reason);
            bar.m_7706_();
            if (m_9236_() instanceof ServerLevel server) {
                ServerAnimations.stop(server, animationKey());
            }
        }
        super.m_142687_(reason);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("CoeusCombat", combat.save());
        tag.m_128365_("CoeusEncounter", encounter.save());
        // Combat and encounter each get a nested tag, while defense writes into the root tag; load
        // reads them back in that order.
        defense.save(tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // If SharedGuard refuses, the whole load is skipped, so the boss keeps its current state.
        if (!SharedGuard.canDeserialize(this)) {
            return;
        }
        super.m_7378_(tag);
        m_21051_(Attributes.f_22279_).m_22100_(0.34D);
        combat.load(tag.m_128469_("CoeusCombat"));
        encounter.load(tag.m_128469_("CoeusEncounter"));
        defense.load(tag);
        animationPending = true;
    }
}
