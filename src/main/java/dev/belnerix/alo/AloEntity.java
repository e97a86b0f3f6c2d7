/*
 * A pathfinding enemy that runs a server-driven animation clip and copies encounter state into
 * synced entity data for clients. Each update on the server refreshes the phase, revenge-fire
 * window, boss bar and presentation fields, then does one of two things. While a clip started by
 * play is running, it applies the clip's root motion at a locked yaw. Otherwise it picks Walking,
 * Running or Alo_Guard_Hold from the distance moved. Damage is refused during intro protection,
 * during a nested hit, and for a 20-tick window after a hit that lowered health or absorption.
 * Loading clears the animation fields so the next server update sends a fresh hold clip.
 */
package dev.belnerix.alo;

import dev.belnerix.bosscore.BossCore;
import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.bronze.BronzeIntro;
import dev.belnerix.protection.GuardLife;
import dev.belnerix.protection.SharedGuard;
import dev.belnerix.twins.TwinsAttributes;
import dev.belnerix.twins.TwinsCombat;
import dev.belnerix.twins.TwinsEncounter;
import dev.belnerix.twins.TwinsLifecycle;
import dev.belnerix.twins.TwinsRevenge;
import dev.belnerix.twins.mixin.TwinsAnimationManagerAccessor;

import java.util.Optional;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.lytharalab.gfbs.gltf.api.animation.LoopMode;
import org.lytharalab.gfbs.gltf.api.sync.AnimationTargetKey;
import org.lytharalab.gfbs.gltf.api.sync.ServerAnimations;
import org.lytharalab.gfbs.gltf.api.sync.SyncedAnimationState;
import org.lytharalab.gfbs.gltf.network.ServerAnimationManager;
import org.lytharalab.gfbs.gltf.network.ServerClock;

public final class AloEntity extends PathfinderMob implements Enemy {
    /**
     * Saved and loaded under TwinsEncounter and null when the tag is absent; no other code shown
     * here reads it.
     */
    public UUID encounterId;
    public final BronzeIntro bronze = new BronzeIntro(this);
    /**
     * Intro visuals written together by bronzeVisual; the age starts at -2 and the branch at 0
     * until the intro sets them.
     */
    private static final EntityDataAccessor<Integer> BRONZE_AGE = SynchedEntityData.m_135353_(AloEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> BRONZE_BRANCH = SynchedEntityData.m_135353_(AloEntity.class, EntityDataSerializers.f_135028_);
    public final TwinsCombat combat = new TwinsCombat(this);
    /**
     * The bar's name, colour (blue for Ade, red otherwise) and progress are refreshed on every
     * server update, and its id is published through HUD_ID.
     */
    private final ServerBossEvent boss = new ServerBossEvent(Component.m_237119_(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * A stored true is only honoured while AloMaterialProbe.ENABLED holds, because both the reader
     * and the writer AND it with that flag.
     */
    private static final EntityDataAccessor<Boolean> MATERIAL_PROBE = SynchedEntityData.m_135353_(AloEntity.class, EntityDataSerializers.f_135035_);
    /** 0 = free, 1 = roar, 2 = revenge sequence; synced for the client animation policy. */
    private static final EntityDataAccessor<Integer> TWIN_PHASE = SynchedEntityData.m_135353_(AloEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Empty until the server constructor stores the boss bar's id; hudBossId turns empty into
     * null.
     */
    private static final EntityDataAccessor<Optional<UUID>> HUD_ID = SynchedEntityData.m_135353_(AloEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> PRESENTATION_PAIR = SynchedEntityData.m_135353_(AloEntity.class, EntityDataSerializers.f_135041_);
    /**
     * -1 means no live brother is known, 0 means the encounter marks him dead, and anything else
     * is his health fraction in [0, 1].
     */
    private static final EntityDataAccessor<Float> BROTHER_HEALTH = SynchedEntityData.m_135353_(AloEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> PRESENTATION_COMBAT = SynchedEntityData.m_135353_(AloEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Both fire values use -1 for no revenge-fire window.
     */
    private static final EntityDataAccessor<Long> FIRE_START = SynchedEntityData.m_135353_(AloEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Long> FIRE_UNTIL = SynchedEntityData.m_135353_(AloEntity.class, EntityDataSerializers.f_244073_);

    public int bronzeAge() { return f_19804_.m_135370_(BRONZE_AGE); }
    public int bronzeBranch() { return f_19804_.m_135370_(BRONZE_BRANCH); }
    public void bronzeVisual(int age, int branch) {
        f_19804_.m_135381_(BRONZE_AGE, age);
        f_19804_.m_135381_(BRONZE_BRANCH, branch);
    }
    /** Encounter identity of the pair; falls back to this entity's own id. */
    public UUID presentationPair() { return f_19804_.m_135370_(PRESENTATION_PAIR).orElse(m_20148_()); }
    public float brotherHealth() { return f_19804_.m_135370_(BROTHER_HEALTH); }
    public boolean presentationCombat() { return f_19804_.m_135370_(PRESENTATION_COMBAT); }
    /**
     * Only called from the server update path, where combat.encounter() supplies the pair whose
     * id, partner and death flags are mirrored here.
     */
    private void syncPresentation() {
        TwinsEncounter pair = combat.encounter();
        f_19804_.m_135381_(PRESENTATION_PAIR, Optional.of(pair.id));
        AloEntity brother = pair.partner(this);
        // The death flag is chosen by isAde, and it wins over any partner health reading. For
        // example, a living brother at 150 of 300 gives 0.5 unless the flag is set.
        boolean dead = isAde() ? pair.deadA : pair.deadD;
        f_19804_.m_135381_(BROTHER_HEALTH, dead ? 0F : brother != null && brother.m_6084_()
            ? Mth.m_14036_(brother.m_21223_() / brother.m_21233_(), 0F, 1F) : -1F);
        LivingEntity target = m_5448_();
        // A legal target must be alive, in the same level and closer than 64 blocks (squared
        // distance under 4096); players for whom m_7500_ or m_5833_ is true are excluded as well.
        boolean legal = target != null && target.m_6084_() && target.m_9236_() == m_9236_() && m_20280_(target) < 64 * 64;
        if (target instanceof Player player) legal &= !(player.m_7500_() || player.m_5833_());
        // The combat presentation needs all four: combat enabled, no intro protection, an
        // encounter state other than VICTORY, and a legal target.
        f_19804_.m_135381_(PRESENTATION_COMBAT, combat.enabled && !bronze.protectedNow() && !pair.state.equals("VICTORY") && legal);
    }
    public UUID hudBossId() { return f_19804_.m_135370_(HUD_ID).orElse(null); }
    public int visualPhase() { return f_19804_.m_135370_(TWIN_PHASE); }
    public long revengeFireStart() { return f_19804_.m_135370_(FIRE_START); }
    public long revengeFireUntil() { return f_19804_.m_135370_(FIRE_UNTIL); }
    /**
     * A negative until means no fire. FIRE_START is latched to the level time only on the first
     * call of a window and is reset to -1 when the window ends. For example, fire seen at time
     * 1000 keeps start at 1000 until until goes negative.
     */
    public void syncRevengeFire() {
        long until = TwinsLifecycle.flameUntil(this);
        if (until >= 0 && f_19804_.m_135370_(FIRE_START) < 0) f_19804_.m_135381_(FIRE_START, m_9236_().m_46467_());
        if (until < 0) f_19804_.m_135381_(FIRE_START, -1L);
        f_19804_.m_135381_(FIRE_UNTIL, until);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Every one of the ten accessors declared above gets its starting value here, so the
        // readers never see an unset entry.
        f_19804_.m_135372_(FIRE_START, -1L); f_19804_.m_135372_(FIRE_UNTIL, -1L); f_19804_.m_135372_(BRONZE_AGE, -2); f_19804_.m_135372_(BRONZE_BRANCH, 0);
        f_19804_.m_135372_(PRESENTATION_PAIR, Optional.empty()); f_19804_.m_135372_(BROTHER_HEALTH, -1F); f_19804_.m_135372_(PRESENTATION_COMBAT, false);
        f_19804_.m_135372_(MATERIAL_PROBE, false); f_19804_.m_135372_(TWIN_PHASE, 0); f_19804_.m_135372_(HUD_ID, Optional.empty());
    }
    /**
     * The check compares the entity type with AloModule.ADE; it picks the boss bar colour and
     * which death flag syncPresentation reads.
     */
    public boolean isAde() { return m_6095_() == AloModule.ADE.get(); }
    public boolean materialProbe() { return AloMaterialProbe.ENABLED && f_19804_.m_135370_(MATERIAL_PROBE); }
    /**
     * Writes only when the level is not client-side, so clients just read the synced value.
     */
    public void materialProbe(boolean enabled) { if (!m_9236_().f_46443_) f_19804_.m_135381_(MATERIAL_PROBE, AloMaterialProbe.ENABLED && enabled); }


    /**
     * A level time before which unverified damage is refused; 0 or a past time means no window.
     */
    private long hitProtectedUntil;
    /**
     * This flag is true while the superclass resolves a hit, so any nested damage arriving on the
     * server in that time is refused.
     */
    private boolean resolvingHit;
    /**
     * This is 0 without a server. For example, if protection runs until 1020 and the time is 1005,
     * it returns 15.
     */
    public long independentProtectionRemaining() { return m_20194_() == null ? 0 : Math.max(0, hitProtectedUntil - m_20194_().m_129783_().m_46467_()); }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean administrative = source.m_276093_(DamageTypes.f_286979_);
        // Every attempt is reported to BossCore before any refusal, so refused hits are recorded
        // as well.
        BossCore.attacked(this, source, amount);
        // By precedence, a verified source only gets past the hit window; intro protection and a
        // nested hit still refuse it.
        if (!m_9236_().f_46443_ && !administrative && (bronze.protectedNow() || resolvingHit || independentProtectionRemaining() > 0 && !BossDamagePolicy.verifiedEx(source))) return false;
        // Health and absorption are taken before the hit so the code can tell whether it actually
        // did harm.
        float health = GuardLife.health(this);
        float absorption = m_6103_();
        // The previous flag value is restored in finally, so an exception or an outer call never
        // leaves the guard stuck on or cleared.
        boolean wasResolving = resolvingHit; resolvingHit = true;
        try {
            boolean accepted = super.m_6469_(source, amount);
            // Only real loss starts the 20-tick window. For example, a hit at 1000 refuses
            // unverified hits until 1020, while a fully blocked hit starts nothing.
            if (!m_9236_().f_46443_ && !administrative && (GuardLife.health(this) < health || m_6103_() < absorption))
                hitProtectedUntil = m_20194_().m_129783_().m_46467_() + 20L;
            // Threat equals the health actually lost and is credited only when the source's
            // m_7639_ entity is living.
            if (GuardLife.health(this) < health && source.m_7639_() instanceof LivingEntity attacker)
                BossCore.of(this).threat(attacker, health - GuardLife.health(this), "damage");
            return accepted;
        } finally { resolvingHit = wasResolving; }
    }

    public AloEntity(EntityType<? extends AloEntity> type, Level level) {
        super(type, level);
        TwinsAttributes.install(this);
        this.m_21530_();
        this.m_274367_(1F);
        // Only the server owns the boss bar, so its id is published for client HUDs from here.
        if (!level.f_46443_) f_19804_.m_135381_(HUD_ID, Optional.of(boss.m_18860_()));
    }

    /**
     * When ade is true, the builder takes the first value of each pair (10, 20, 12, 0.338);
     * otherwise it takes the second (14, 14, 8, 0.3875). The remaining values are shared, and the
     * f_22279_ pair matches the save upgrade in m_7378_.
     */
    public static AttributeSupplier.Builder attributes(boolean ade) {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 300).m_22268_(Attributes.f_22281_, ade ? 10.0 : 14.0)
            .m_22268_(Attributes.f_22284_, ade ? 20.0 : 14.0).m_22268_(Attributes.f_22285_, ade ? 12 : 8).m_22268_(Attributes.f_22279_, ade ? 0.338 : 0.3875)
            .m_22268_(Attributes.f_22277_, 32).m_22268_(Attributes.f_22278_, 1.0);
    }

    /**
     * This adds only the float goal and does not call super, so movement comes from moveTo, play
     * and the combat code.
     */
    @Override protected void m_8099_() { f_21345_.m_25352_(0, new FloatGoal(this)); }
    /**
     * Every ServerAnimations call here uses this key, built from the level and this entity's UUID.
     */
    public AnimationTargetKey animationKey() { return AnimationTargetKey.entity(m_9236_(), m_20148_()); }

    /**
     * The state is derived from the clip name in change, not set directly.
     */
    public enum State { IDLE, WALK, RUN, ACTION, SPECIAL }

    /**
     * The scale multiplies root-motion travel; nothing shown here uses the width and height.
     */
    public static final float MODEL_SCALE = 2.05F;
    public static final float WIDTH = 1.15F;
    public static final float HEIGHT = 3.40F;

    private String clip = "Alo_Guard_Hold";
    private boolean looping = true;
    private boolean manual;
    /**
     * This stays true until a clip has been sent from a server level, and loading sets it back so
     * the next update sends one again.
     */
    private boolean pending = true;
    private State state = State.IDLE;
    private SyncedAnimationState animation;
    /**
     * Clip time up to which root motion has already been applied.
     */
    private double rootTime;
    private float actionYaw;
    /**
     * Consecutive updates with little movement; the hold clip needs three in a row.
     */
    private int stoppedTicks;
    private boolean requiemPaused;
    /**
     * These count clips sent and root-motion steps that were blocked by collision.
     */
    public long animationStarts, blockedRootMoves;

    public String currentAnimation() { return clip; }
    public State animationState() { return state; }
    public boolean manualAnimation() { return manual; }
    /**
     * Reads clip time from the shared server clock; it returns 0 on clients or before any clip has
     * been sent.
     */
    public double animationSeconds() { return animation == null || !(m_9236_() instanceof ServerLevel level) ? 0 : animation.timeAt(ServerClock.get(level.m_7654_()).nowSeconds()); }
    /**
     * The action yaw only turns during a manual clip on the server, and each call is limited by
     * degrees.
     */
    public void turnAction(float yaw, float degrees) { if (manual && m_9236_() instanceof ServerLevel) actionYaw = Mth.m_14148_(actionYaw, yaw, degrees); }

    /**
     * Fails on clients, for unknown clips or when dead. Otherwise it stops navigation, holds
     * position and zeroes horizontal velocity (vertical is kept) before entering manual mode.
     */
    public boolean play(String clip, boolean loop) {
        if (!(m_9236_() instanceof ServerLevel) || AloAnimations.find(clip) == null || !m_6084_()) return false;
        m_21573_().m_26573_(); m_21566_().m_6849_(m_20185_(), m_20186_(), m_20189_(), 0.0); m_20256_(m_20184_().m_82542_(0, 1, 0));
        manual = true; change(clip, loop); return true;
    }
    /**
     * Rebuilds the state from the current clock at the current clip time so the playhead never
     * jumps. For example, at 1.2 s a rate of 1.3 carries on from 1.2 s at 1.3 times speed.
     */
    public void animationRate(float rate) {
        if (!(m_9236_() instanceof ServerLevel level) || animation == null || animation.speed() == rate) return;
        double clock = ServerClock.get(level.m_7654_()).nowSeconds(), time = animation.timeAt(clock);
        var manager = (TwinsAnimationManagerAccessor) ServerAnimationManager.get(level.m_7654_());
        // A new sequence number from the manager orders this state after earlier ones; the loop
        // mode and playing flag are kept.
        animation = new SyncedAnimationState(animationKey(), clip, clock, time, rate, animation.loopMode(), 0, animation.playing(), false, manager.twins$sequence());
        manager.twins$update(level, animation);
    }
    public void seekIntroAnimation(double seconds) {
        if (!(m_9236_() instanceof ServerLevel level) || animation == null) return;
        var manager = (TwinsAnimationManagerAccessor) ServerAnimationManager.get(level.m_7654_());
        // Restarts the current clip at the given time, playing at speed 1.
        animation = new SyncedAnimationState(animationKey(), clip, ServerClock.get(level.m_7654_()).nowSeconds(), seconds, 1, animation.loopMode(), 0, true, false, manager.twins$sequence());
        manager.twins$update(level, animation);
    }
    public void pauseForRequiem(boolean frozen) {
        // requiemPaused makes repeated calls with the same value do nothing.
        if (!(m_9236_() instanceof ServerLevel level) || animation == null || requiemPaused == frozen) return;
        requiemPaused = frozen;
        if (frozen) ServerAnimations.pause(level, animationKey()); else ServerAnimations.resume(level, animationKey());
        // The manager's state is re-read after a pause or resume so animationSeconds follows the
        // frozen time; the old state is kept if none matches.
        animation = ServerAnimationManager.get(level.m_7654_()).states().stream().filter(candidate -> candidate.target().equals(animationKey())).findFirst().orElse(animation);
    }
    public void halt() {
        if (m_9236_().f_46443_) return;
        // Halting also leaves manual mode, which hands animation back to the speed-based choice.
        m_21573_().m_26573_(); m_20256_(m_20184_().m_82542_(0, 1, 0)); manual = false; change("Alo_Guard_Hold", true);
    }
    public boolean moveTo(Vec3 position, boolean run) {
        // Halting first ends any manual clip before a path is set; the speed is 1.8 when running
        // and 0.9 otherwise, and the navigation result is returned.
        halt(); m_6858_(run); return m_21573_().m_26519_(position.f_82479_, position.f_82480_, position.f_82481_, run ? 1.8 : .9);
    }

    private void change(String next, boolean loop) {
        // rootTime starts at 0 so root motion counts from the clip start, and the current body yaw
        // becomes the locked action yaw.
        clip = next; looping = loop; rootTime = 0; actionYaw = m_146908_(); stoppedTicks = 0;
        state = next.equals("Alo_Guard_Hold") ? State.IDLE : next.equals("Walking") ? State.WALK : next.equals("Running") ? State.RUN : next.equals("Skill_01") ? State.SPECIAL : State.ACTION;
        // Only the server sends the clip, blended over .15 with LOOP or ONCE; on clients pending
        // and the counter stay unchanged.
        if (m_9236_() instanceof ServerLevel level) { animation = ServerAnimations.play(level, animationKey(), next, 1, loop ? LoopMode.LOOP : LoopMode.ONCE, .15); pending = false; animationStarts++; }
    }

    @Override
    public void m_8119_() {
        // The position is taken before super so this update's movement can be measured.
        Vec3 before = m_20182_();
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel) || !m_6084_()) return;
        // Roar takes precedence over revenge when choosing the synced phase.
        f_19804_.m_135381_(TWIN_PHASE, TwinsLifecycle.roar(this) ? 1 : TwinsRevenge.active(this) ? 2 : 0);
        syncRevengeFire();
        boss.m_6456_(m_5446_());
        boss.m_6451_(isAde() ? BossEvent.BossBarColor.BLUE : BossEvent.BossBarColor.RED);
        // Progress uses GuardLife health over the maximum, not the superclass's health value.
        boss.m_142711_(GuardLife.health(this) / m_21233_());
        if (pending) change(clip, looping);
        // While the intro's tick reports true, only the presentation is synced; animation and
        // combat are skipped.
        if (bronze.tick()) { syncPresentation(); return; }
        syncPresentation();
        AloAnimations.Clip definition = AloAnimations.find(clip);
        if (manual) {
            combat.steerWindup();
            // Navigation is stopped and yaw, body and head are forced to the action yaw on every
            // update, so nothing else steers a manual clip.
            m_21573_().m_26573_(); m_146922_(actionYaw); f_20883_ = actionYaw; m_5616_(actionYaw);
            double now = animationSeconds();
            if (!definition.locomotion()) {
                // Root motion of the clip, scaled to the model and turned to the action yaw
                Vec3 delta = AloAnimations.travel(clip, now, looping).m_82546_(AloAnimations.travel(clip, rootTime, looping)).m_82490_(MODEL_SCALE).m_82524_((float) -Math.toRadians(actionYaw));
                Vec3 start = m_20182_(); m_6478_(MoverType.SELF, delta); rootTime = now;
                // If the move fell short of the request by more than 1e-5 squared, it counts as
                // blocked; outside a roar, this also ends the clip and interrupts combat.
                if (m_20182_().m_82546_(start).m_82546_(delta).m_165925_() > 1e-5) { blockedRootMoves++; if (!TwinsLifecycle.roar(this)) { halt(); combat.interrupted(); return; } }
            }
            // A matching combat move may set an earlier end than the clip's full length.
            double finish = combat.move != null && combat.move.clip().equals(clip) ? combat.move.finish() : definition.seconds();
            // Only one-shot clips end by time; looping clips run until halt or play is called.
            if (!looping && now >= finish) halt();
            combat.tick();
            return;
        }
        double speed = m_20182_().m_82546_(before).m_165924_();
        // Above .018 blocks per update the entity walks, and above .17 it runs. The clip is only
        // changed when it differs from the current one, so a steady gait is not restarted.
        if (speed > .018) { stoppedTicks = 0; String next = speed > .17 ? "Running" : "Walking"; if (!clip.equals(next)) change(next, true); }
        else if (++stoppedTicks >= 3 && !clip.equals("Alo_Guard_Hold")) change("Alo_Guard_Hold", true);
        if (f_19797_ % 8 == 0 && (state == State.RUN || state == State.WALK)) {
            // Cadence is speed divided by .25 when running or .12 when walking, clamped to
            // .70–1.65 and rounded to one decimal. For example, running at .2 gives 0.8, and an
            // unchanged rate is not resent.
            float cadence = (float) Mth.m_14008_(speed / (state == State.RUN ? .25 : .12), .70, 1.65);
            animationRate(Math.round(cadence * 10) / 10F);
        }
        f_20883_ = m_146908_(); m_5616_(m_146908_());
        combat.tick();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        bronze.save(tag);
        tag.m_128405_("AloAssetStage", 2);
        // The balance marker lets loading tell older saves apart, so the speed upgrade runs only
        // once.
        tag.m_128405_("TwinsCombatBalance", 1191);
        tag.m_128356_("TwinsHitProtectedUntil", hitProtectedUntil);
        if (encounterId != null) tag.m_128362_("TwinsEncounter", encounterId);
        tag.m_128379_("TwinsCombatEnabled", combat.enabled);
        if (materialProbe()) tag.m_128379_("AloMaterialProbe", true);
    }
    @Override public void m_7378_(CompoundTag tag) {
        // If SharedGuard refuses, the whole load is skipped and the current state stays as it is.
        if (!SharedGuard.canDeserialize(this)) return;
        super.m_7378_(tag);
        bronze.load(tag);
        // Older saves keep their previous default speed; lift it to the current default
        if (tag.m_128451_("TwinsCombatBalance") < 1191) {
            AttributeInstance speed = m_21051_(Attributes.f_22279_);
            // Only a speed still equal to the old default is raised (.26 to .338 for Ade, .31 to
            // .3875 otherwise); custom values are kept.
            if (Math.abs(speed.m_22115_() - (isAde() ? .26 : .31)) < 1e-6) speed.m_22100_(isAde() ? .338 : .3875);
        }
        m_21051_(Attributes.f_22278_).m_22100_(1);
        // The saved window is capped at 20 ticks past the current time and becomes 0 when there is
        // no server.
        hitProtectedUntil = m_20194_() == null ? 0 : Math.min(tag.m_128454_("TwinsHitProtectedUntil"), m_20194_().m_129783_().m_46467_() + 20L);
        resolvingHit = false;
        materialProbe(tag.m_128471_("AloMaterialProbe"));
        encounterId = tag.m_128403_("TwinsEncounter") ? tag.m_128342_("TwinsEncounter") : null;
        // A save without the flag loads with combat enabled.
        combat.enabled = !tag.m_128441_("TwinsCombatEnabled") || tag.m_128471_("TwinsCombatEnabled");
        // Dropping the state and setting pending makes the next server update send a fresh hold
        // clip.
        clip = "Alo_Guard_Hold"; state = State.IDLE; looping = true; manual = false; pending = true; animation = null; rootTime = 0;
    }
    @Override public void m_6457_(ServerPlayer player) { super.m_6457_(player); boss.m_6543_(player); }
    @Override public void m_6452_(ServerPlayer player) { super.m_6452_(player); boss.m_6539_(player); }
    /**
     * Both calls here are ignored, and positive values passed to m_7311_ become 0 through
     * Math.min.
     */
    @Override public void m_20254_(int seconds) {}
    @Override public void m_7311_(int ticks) { super.m_7311_(Math.min(0, ticks)); }
    @Override public void m_147240_(double strength, double x, double z) {}
    /**
     * Intro protection and roar both exempt a source unless it is of the administrative type; an
     * f_268468_ source is always exempt, and anything else goes to super.
     */
    @Override public boolean m_6673_(DamageSource source) { return bronze.protectedNow() && !source.m_276093_(DamageTypes.f_286979_) || source.m_276093_(DamageTypes.f_268468_) || TwinsLifecycle.roar(this) && !source.m_276093_(DamageTypes.f_286979_) || super.m_6673_(source); }
    @Override protected void m_6668_(DamageSource source) {}

    @Override
    public void m_6667_(DamageSource source) {
        if (SharedGuard.blockDeath(this) || f_20890_) return;
        // The clip and its time are captured before super so TwinsLifecycle.died gets the pose at
        // the moment of death.
        String lastClip = clip; double lastTime = animationSeconds();
        super.m_6667_(source);
        // Teardown runs only on the server and only if super actually set f_20890_.
        if (!f_20890_ || m_9236_().f_46443_) return;
        if (m_9236_() instanceof ServerLevel level) ServerAnimations.stop(level, animationKey());
        combat.cancel(); boss.m_7706_();
        TwinsLifecycle.died(this, lastClip, lastTime, source);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // SharedGuard can veto the removal, leaving the animation and the boss bar running.
        if (SharedGuard.blockRemoval(this, reason)) return;
        if (m_9236_() instanceof ServerLevel level) ServerAnimations.stop(level, animationKey());
        boss.m_7706_(); super.m_142687_(reason);
    }
}
