/*
 * Runs the boss fight as a tick-driven state machine: provoked or begin starts an encounter,
 * accepts and accepted filter and record incoming damage, and tick advances timers, phase triggers
 * and the current State once per server tick. Health falling past 65%, 35% and 15% of maximum
 * queues phase bits. When the boss is free, these switch it to summoning attendants, recalling
 * them, or charging silence, and every 20% lost from 80% down also queues a sword ritual.
 * Participants, cages and attendant UUIDs live in insertion-ordered maps that cleanup, interrupted
 * and removeOpponent tear down, and reconcileChildren respawns recorded children missing from the
 * level. Timers are absolute game ticks compared with now(); save writes them as remaining ages so
 * load can rebase them on the current time.
 */
package dev.belnerix.coeus;

import dev.belnerix.bosscore.BossCore;
import dev.belnerix.pegasus.PegasusBond;
import dev.belnerix.protection.GuardLife;
import dev.belnerix.protection.SharedGuard;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CoeusCombat {
    /**
     * Durations in ticks. CAGE_COOLDOWN is added to nextCage whenever a cage cast fails, is
     * cancelled or a cage is released outside the sword ritual.
     */
    public static final int CAGE_WINDUP = 30;
    public static final int CAGE_COOLDOWN = 300;
    public static final int SUMMON_TICKS = 40;
    public static final int RECALL_TICKS = 40;
    public static final int SILENCE_CHARGE = 60;
    public static final int RISE_TICKS = 20;

    /**
     * active() treats every state except DORMANT and DYING as a running encounter, and animation()
     * maps each state to a clip name.
     */
    public enum State { DORMANT, COMBAT, CAGE_WINDUP, OBSERVING, RISING, SUMMONING, RECALLING, SILENCE_CHARGE, SILENCE, SWORD, DYING }

    private final CoeusEntity boss;
    private final CoeusFootwork footwork;

    /**
     * visual() only publishes the gesture name while now() is before gestureUntil, so an expired
     * gesture needs no clearing.
     */
    private String gesture = "";
    private long gestureStart, gestureUntil;
    private int gesturePriority;
    /** Plays a gesture during combat once the current one has ended or is outranked. */
    public void gesture(String name, int ticks, int priority) {
        if (name.equals("recoil")) return;
        if (state != State.COMBAT) return;
        // Example: a priority-2 gesture starts at tick 100 for 20 ticks; a priority-1 request at
        // tick 110 is dropped, a priority-3 one replaces it, and from tick 120 any priority plays.
        if (now() >= gestureUntil || priority > gesturePriority) {
            gesture = name; gestureStart = now();
            gestureUntil = now() + ticks; gesturePriority = priority;
            boss.publish();
        }
    }

    public final CoeusSerpent serpent;
    public final CoeusSword sword;
    /**
     * swordThresholds holds bits 0 to 3 for the 80/60/40/20% marks already seen; swordQueue counts
     * rituals still to start. swordFloor is the health floor swordHealth has pinned for the
     * current ritual, with 0 meaning none.
     */
    private int swordThresholds, swordQueue;
    private float swordFloor;
    private boolean swordCageReady; // cage timer was set by the end of a sword ritual
    private long dodgeUntil;     // end of the dodge flash; 0 = none

    /**
     * Identifies the current encounter; begin replaces it, and it is the key passed when clearing
     * afflictions and effects from participants.
     */
    private UUID id = UUID.randomUUID();
    private State state = State.DORMANT;
    /**
     * All are absolute game-time ticks; tick fires each action once now() reaches its value and
     * then pushes it forward.
     */
    private long started, stateStart, nextQuestion, nextCage, nextSeal, nextCopy,
            nextAttendant, nextCagePulse;
    private UUID cageTarget;
    private Vec3 cagePoint;
    /**
     * phases is a bitmask of 1, 2 and 4 for the 65%, 35% and 15% marks already captured. recalled
     * is the attendant count at the recall phase, and silencePulses is how many silence damage
     * pulses have fired.
     */
    private int phases, recalled, silencePulses;
    private int issuedAttendants;
    /**
     * pendingResume is set by load so effects and animation restart on the next tick. summonIssued
     * makes the four summon attendants spawn once per SUMMONING state.
     */
    private boolean pendingResume, eggMaximum, summonIssued;
    /**
     * Keyed by entity UUID; insertion order puts the initiator first and fixes the order of every
     * per-participant loop.
     */
    private final LinkedHashMap<UUID, CoeusParticipant> participants = new LinkedHashMap<>();
    /**
     * Slot number to attendant UUID. Slots come from issuedAttendants, so a slot is never reused
     * within an encounter.
     */
    private final LinkedHashMap<Integer, UUID> attendants = new LinkedHashMap<>();
    /**
     * Phase bits in the order they were crossed; a single heavy hit can queue several, which then
     * run one after another.
     */
    private final ArrayDeque<Integer> phaseQueue = new ArrayDeque<>();
    /**
     * A DamageSource object is counted at most once by accepted; weak keys let entries drop once
     * the source is no longer referenced.
     */
    private final Set<DamageSource> counted = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Effect types that positiveEffects has put on the boss, so they can be removed when no
     * participant still has them.
     */
    private final Set<MobEffect> copiedEffects = new HashSet<>();

    public final CoeusCopies copies;

    public CoeusCombat(CoeusEntity boss) {
        this.boss = boss;
        this.copies = new CoeusCopies(boss);
        this.footwork = new CoeusFootwork(boss);
        this.serpent = new CoeusSerpent(boss);
        this.sword = new CoeusSword(boss);
    }

    public UUID id() { return id; }
    public State state() { return state; }
    public long visualStateStart() { return stateStart; }
    public boolean active() { return state != State.DORMANT && state != State.DYING; }
    /**
     * Also true on the very tick begin ran, since started is set to now() there.
     */
    public boolean openingProtected() { return state == State.DORMANT || active() && now() <= started; }
    /**
     * A running cage on any participant shields the boss from non-exempt damage, except during the
     * sword ritual.
     */
    public boolean cageProtected() {
        return active() && state != State.SWORD && participants.values().stream()
                .anyMatch(r -> r.cage != null && now() < r.cageUntil);
    }
    public boolean dying() { return state == State.DYING; }
    public boolean silenceActive() { return state == State.SILENCE; }
    /** No damage is accepted while summoning or casting silence. */
    public boolean castProtected() { return state == State.SUMMONING || state == State.SILENCE_CHARGE || state == State.SILENCE; }
    public boolean ownsCopiedEffect(MobEffect effect) { return active() && effect.m_19486_() && copiedEffects.contains(effect); }
    public CoeusParticipant participant(UUID player) { return participants.get(player); }
    /**
     * Returns an immutable snapshot, so callers can't alter the map and iteration isn't affected
     * by later joins or removals.
     */
    public Collection<CoeusParticipant> participants() { return List.copyOf(participants.values()); }

    private ServerLevel level() { return (ServerLevel) boss.m_9236_(); }
    private long now() { return boss.m_9236_().m_46467_(); }
    /**
     * A valid opponent is non-null, not the boss, passes both entity checks, is in survival if it
     * is a player, shares the boss's level, and is within the radius whose square is 64 × 64 =
     * 4096.
     */
    private boolean present(LivingEntity p) {
        return p != null && p != boss && !p.m_213877_() && p.m_6084_()
                && (!(p instanceof ServerPlayer player) || CoeusHistory.survival(player))
                && p.m_9236_() == boss.m_9236_() && boss.m_20280_(p) <= 64.0 * 64.0;
    }
    private ServerPlayer player(UUID id) { return level().m_7654_().m_6846_().m_11259_(id); }
    /**
     * Players are resolved through the server player list and other entities by UUID in the level.
     * A hit is remembered on the row; otherwise the row's last known entity is returned, which may
     * be stale.
     */
    LivingEntity opponent(UUID id) {
        CoeusParticipant row = participants.get(id); if (row == null) return null;
        Entity found = row.isPlayer ? player(id) : level().m_8791_(id);
        if (found instanceof LivingEntity living) { row.remember(living); return living; }
        return row.known();
    }
    /**
     * Status packets go only to server players; other participants are skipped.
     */
    private void status(LivingEntity entity, CoeusParticipant row, boolean active) {
        if (entity instanceof ServerPlayer p) CoeusNetwork.status(boss, p, row, active);
    }
    /**
     * Marks the boss as egg-spawned, which fixes its maximum at 999 in begin and interrupted and
     * fixes the enchantment term in damageMultiplier.
     */
    public void spawnedFromEgg() { eggMaximum = true; boss.m_21051_(Attributes.f_22276_).m_22100_(999); SharedGuard.loadHealth(boss, 999); }
    public boolean eggMaximum() { return eggMaximum; }

    /**
     * Starts an encounter from a valid living attacker, or enrolls a new attacker into a running
     * one; the attacker keeps any existing row.
     */
    public void provoked(DamageSource source) {
        if (dying()) return;
        if (!(source.m_7639_() instanceof LivingEntity attacker)||!present(attacker))return;
        if(!active()){
            // A bound encounter doesn't start from a stray hit.
            if(boss.encounter.bound())return;
            begin(attacker);
        }
        else participants.computeIfAbsent(attacker.m_20148_(), key->new CoeusParticipant(attacker));
    }

    public void begin(LivingEntity initiator) {
        // Ignored if already fighting, dying, the initiator isn't present, or the encounter rules
        // refuse this initiator.
        if (active() || dying() || !present(initiator)||!boss.encounter.permits(initiator)) return;
        // When the ambient behaviour was interrupted, the fight opens with the RISING state
        // instead of plain COMBAT.
        boolean rise = boss.ambient.interrupt();
        id = UUID.randomUUID();
        participants.clear();
        participants.put(initiator.m_20148_(), new CoeusParticipant(initiator));
        // Maximum health starts at 99, or 999 if egg-spawned, and is raised to the player's
        // recorded maximum. Example: a recorded 150 gives 150, while a recorded 80 leaves 99.
        int maximum = eggMaximum ? 999 : 99;
        if (initiator instanceof ServerPlayer p) {
            maximum = Math.max(maximum, CoeusHistoryData.get(level().m_7654_())
                    .history(p.m_20148_()).maximumHealth());
        }
        boss.m_21051_(Attributes.f_22276_).m_22100_(maximum);
        SharedGuard.loadHealth(boss, maximum);
        // Staggered first deadlines: question after 20 ticks, cage after 100, seal after 200, copy
        // after 600, attendants after 40 and cage pulse after 10.
        started = now(); nextQuestion = now() + 20; nextCage = now() + 100;
        nextSeal = now() + 200; nextCopy = now() + 600; nextAttendant = now() + 40;
        nextCagePulse = now() + 10; serpent.begin(); swordQueue = 0; swordThresholds = 0;
        swordFloor = 0; swordCageReady = false;
        // Every per-encounter counter and queue restarts so nothing carries over from an earlier
        // interrupted fight.
        issuedAttendants = 0; silencePulses = 0; recalled = 0; phases = 0; phaseQueue.clear(); counted.clear();
        CoeusEffects.activate(boss);
        change(rise ? State.RISING : State.COMBAT, rise ? "rise" : "combat_idle", !rise);
        // At this point only the initiator is in the map, so this applies effects and sends the
        // opening status to that one entity.
        for (CoeusParticipant row : participants.values()) {
            LivingEntity entity = opponent(row.player);
            if (entity != null) { CoeusEffects.apply(entity, boss, row); status(entity, row, true); }
        }
    }

    /**
     * Every state switch goes through here. It restarts stateStart (which drives all age checks in
     * tick), clears the gesture, resets footwork and stops navigation before animating and
     * publishing.
     */
    private void change(State next, String clip, boolean loop) {
        state = next; stateStart = now(); gesture = ""; gestureUntil = 0; footwork.reset();
        boss.m_21573_().m_26573_();
        boss.animate(clip, loop); boss.publish();
    }

    /** Decides whether damage reaches the boss; non-exempt hits from
     *  participants may be dodged. */
    public boolean accepts(DamageSource source, boolean ex) {
        // These three checks come first, so they reject even exempt damage; cage protection below
        // blocks only non-exempt hits.
        if (dying()||boss.encounter.protectedNow()||castProtected()) return false;
        if (cageProtected()&&!ex) return false;
        if (source.m_7639_() instanceof LivingEntity p && present(p)) {
            // A hit from a valid attacker while dormant starts the encounter before the dodge
            // roll, so that first hit can already be dodged.
            if (!active()) begin(p);
            var row = participants.get(p.m_20148_());
            if (row != null&&!ex) {
                boolean dodge;
                // A player's stored guaranteed dodge is spent first; otherwise a random roll is
                // compared with the dodge chance stored for that weapon key.
                if(row.isPlayer&&row.memory.consumeGuaranteedDodge())dodge=true;
                else dodge = boss.m_217043_().m_188500_() < row.memory.dodgeChance(CoeusWeaponMemory.key(source));
                if (dodge) {
                    CoeusNetwork.cue(boss,5,boss.m_20182_(),p.m_146892_(),16,0);
                    // The dodge flash lasts 14 ticks and reaches clients through visual's
                    // DodgeUntil; the hit is refused.
                    dodgeUntil = now() + 14; boss.publish();
                    footwork.displaced();
                    return false;
                }
            }
        }
        return true;
    }

    public void accepted(DamageSource source, float loss) {
        // Nothing is recorded for a dormant boss or a zero or negative loss.
        if (!active() || loss <= 0) return;
        // counted.add is false for a source object seen before, so one source updates weapon
        // memory only once even if it reports several losses.
        if (source.m_7639_() instanceof LivingEntity p && participants.containsKey(p.m_20148_()) && counted.add(source)) {
            var row = participants.get(p.m_20148_()); row.memory.acceptedAttack(CoeusWeaponMemory.key(source));
            // An immune attacker has its stored afflictions wiped each time one of its hits lands.
            if (CoeusEffects.immune(p)) row.memory.clearAfflictions();
            status(p, row, true);
        }
        // Any accepted loss may cross a phase boundary, whoever dealt it.
        captureThresholds();
    }

    /** During the sword ritual, early damage is reduced and a hit can't carry
     *  the boss past a pending phase boundary. */
    public float swordHealth(float before, float proposed, boolean ex) {
        // Outside the ritual, or for exempt damage, the proposed health passes through unchanged.
        if (state != State.SWORD || ex) return proposed;
        // For the first 84 ticks of the ritual only 20% of the loss lands. Example: before 100,
        // proposed 50 gives 100 - 50 × 0.20 = 90.
        float value = now() - stateStart < 84
            ? before - (before - proposed) * .20F : proposed;
        // Stop at the first phase boundary this hit would cross.
        if (swordFloor <= 0) for (int i=0;i<3;i++) {
            // Boundaries are 65%, 35% and 15% of maximum health, checked from the highest down so
            // the first one crossed wins.
            int bit = 1<<i; float p = boss.m_21233_()*(i==0?.65F:i==1?.35F:.15F);
            // A boundary counts if it hasn't been captured, or is captured but still waiting in
            // phaseQueue. Example: maximum 100, before 70, value 60 crosses 65, so swordFloor
            // becomes 65.
            if (((phases&bit)==0||phaseQueue.contains(bit))&&before+1e-4>=p&&value<=p){swordFloor=p;break;}
        }
        // The result stays between the floor and the previous health, so 60 becomes 65. The floor
        // also holds for later hits until startSword or finishSword resets it.
        return swordFloor>0 ? Math.min(before, Math.max(swordFloor, value)) : value;
    }

    /**
     * Compares current guard health with maximum health. Each mark is captured once, and the 1e-7
     * margin lets health exactly at a mark count. Example: maximum 100 and health 30 queue bits 1
     * then 2.
     */
    private void captureThresholds() {
        double fraction = GuardLife.health(boss) / boss.m_21233_();
        int[] bits = {1, 2, 4}; double[] values = {.65, .35, .15};
        for (int i=0;i<3;i++) {
            if ((phases & bits[i]) == 0 && fraction <= values[i] + 1e-7) { phases |= bits[i]; phaseQueue.add(bits[i]); }
        }
    }

    /**
     * Marks are 80%, 60%, 40% and 20%. Example: health 55 of 100 sets bits 0 and 1 and adds 2 to
     * swordQueue in one call.
     */
    private void captureSwords() {
        double fraction = GuardLife.health(boss) / boss.m_21233_();
        for (int i=0;i<4;i++) {if((swordThresholds&1<<i)==0&&fraction<=.80-.20*i+1e-7){swordThresholds|=1<<i;swordQueue++;}}
    }
    /**
     * Drops any pending cage target, since the ritual interrupts a cage windup.
     */
    private void startSword(){swordQueue--;swordFloor=0;sword.begin();
        cageTarget=null;
        change(State.SWORD,"sword_ritual",false);}
    /**
     * Sets the cage to fire 200 ticks after the ritual; swordCageReady stops releaseCage and
     * cancelCages from replacing that time with the longer cooldown.
     */
    private void finishSword(){sword.clear();swordFloor=0;
        nextCage=now()+200; swordCageReady=true;
        nextQuestion=now()+20; serpent.begin();
        change(State.COMBAT,"combat_idle",true);}

    /**
     * Sums enchantment counts over present participants, or uses a fixed 11 for an egg-spawned
     * boss. Multiplies that rule value by the recalled-attendant factor and the copies factor.
     */
    public float damageMultiplier() {
        int count = 0;
        for (var row : participants.values()) { LivingEntity p = opponent(row.player); if (present(p)) count += CoeusEnchantments.count(p); }
        return (float)((eggMaximum ? CoeusRules.enchantmentMultiplier(11) : CoeusRules.enchantmentMultiplier(count))*CoeusRules.recalledMultiplier(recalled)*copies.damageMultiplier());
    }

    public void tick() {
        if (dying() || !boss.m_6084_()) return;
        // Runs once after load to restore effects and the saved clip, using the state's own loop
        // rule.
        if (pendingResume) { pendingResume = false; if(active()){CoeusEffects.activate(boss);boss.animate(animation(),looping());} }
        // While dormant, the encounter tick or the second boss check can claim the tick; otherwise
        // ambient behaviour runs.
        if (!active()) { if(boss.encounter.tick())return;if(boss.m_21525_())return;boss.ambient.tick();return; }
        // Iterates a copy because removeOpponent edits the map. A missing player ends the whole
        // encounter, while a missing non-player is only dropped.
        for (var row : List.copyOf(participants.values())) if (!present(opponent(row.player))) {
            if(row.isPlayer){interrupted("participant_left");return;}
            removeOpponent(row.player);
        }
        // A removal above may have interrupted the encounter, so the rest of the tick is skipped
        // then.
        if(!active())return; expireCages();
        for (var row : List.copyOf(participants.values())) {
            LivingEntity p = opponent(row.player); CoeusEffects.apply(p, boss, row);
            // Effects are applied every tick, but status packets only every 10 ticks.
            if (now()%10==0)status(p,row,true);
        }
        if (now()%10==0) { positiveEffects(); reconcileChildren(); }
        // Seals reach player participants only, every 200 ticks.
        if (now()>=nextSeal) { nextSeal=now()+200; for(var row:participants.values()) if(opponent(row.player) instanceof ServerPlayer p)CoeusAbilities.seal(boss,p,row); }
        // Every 600 ticks the copy target is chosen from player participants currently online.
        if (now()>=nextCopy) {
            nextCopy=now()+600;
            copies.choose(participants.values().stream()
                    .filter(r->r.isPlayer).map(r->player(r.player))
                    .filter(Objects::nonNull).toList());
        }
        // Thresholds are captured here as well as in accepted, so damage from any path still
        // queues its phase before the dispatch below.
        copies.tick(); captureThresholds(); captureSwords(); serpent.tick(serpentTarget());
        // Phases start only from COMBAT, CAGE_WINDUP or OBSERVING; in any other state the queue
        // waits. All cages are released first.
        if (!phaseQueue.isEmpty() && (state==State.COMBAT || state==State.CAGE_WINDUP || state==State.OBSERVING)) {
            cancelCages(); int phase = phaseQueue.remove();
            // Bit 1 (65%) summons, bit 2 (35%) recalls attendants, and bit 4 (15%) charges
            // silence.
            if (phase==1) {
                summonIssued = false;
                change(State.SUMMONING,"summon",false);
                CoeusNetwork.cue(boss,6,boss.m_20182_(),boss.m_20182_(),SUMMON_TICKS,0);
            }
            else if (phase==2) {
                change(State.RECALLING,"recall",false);
                recall();
            }
            else {
                change(State.SILENCE_CHARGE,"silence_charge",false);
                CoeusNetwork.cue(boss,8,boss.m_20182_().m_82520_(0,3,0),boss.m_20182_(),SILENCE_CHARGE,0);
            }
        }
        // A ritual waits until every queued phase has run, and unlike phases it may also cut short
        // RISING.
        if(swordQueue>0&&phaseQueue.isEmpty()&&(state==State.COMBAT||state==State.CAGE_WINDUP||state==State.OBSERVING||state==State.RISING)) startSword();
        long age = now() - stateStart;
        switch (state) {
            case COMBAT -> {
                // Any caged participant makes the boss sit and watch instead of fighting.
                if (participants.values().stream().anyMatch(r -> r.cage != null)) { change(State.OBSERVING,"observe",true); break; }
                LivingEntity target = target();
                if (target != null) {
                    boss.m_6710_(target);boss.face(target.m_20182_());
                    footwork.tick(target);
                    // A new cage is only wound up when none is running, even if the timer has
                    // passed.
                    if (now() >= nextCage && participants.values().stream().noneMatch(r -> r.cage != null))
                        windupCage(target);
                } else boss.m_21573_().m_26573_();
            }
            case CAGE_WINDUP -> { if (age>=CAGE_WINDUP) captureCage(); }
            // With no caged row left the boss rises. After 14 ticks the non-looping sit_down gives
            // way to the looping observe clip.
            case OBSERVING -> {
                var row = participants.values().stream().filter(r->r.cage!=null).findFirst().orElse(null);
                if(row==null){change(State.RISING,"rise",false);break;}
                boss.face(row.cageAnchor); if(age>=14)boss.animate("observe",true);
            }
            case RISING -> { if(age>=RISE_TICKS) change(State.COMBAT,"combat_idle",true); }
            case SUMMONING -> {
                // Four attendants spawn once, 20 ticks into the summon.
                if(age>=20&&!summonIssued){summonIssued=true;for(int i=0;i<4;i++)spawnAttendant();boss.publish();}
                // At the end of the summon, stored points earned so far are turned into extra
                // attendants.
                if(age>=SUMMON_TICKS){updateAttendantCredits();change(State.COMBAT,"combat_idle",true);}
            }
            case RECALLING -> { if(age>=RECALL_TICKS) change(State.COMBAT,"combat_idle",true); }
            // After 60 ticks of charge, silence releases for 160 ticks with the pulse count reset.
            case SILENCE_CHARGE -> { if(age>=SILENCE_CHARGE){silencePulses=0;change(State.SILENCE,"silence_release",true);CoeusNetwork.cue(boss,9,boss.m_20182_().m_82520_(0,3,0),boss.m_20182_(),160,0);} }
            case SILENCE -> { silence(age);if(age>=160){change(State.COMBAT,"combat_idle",true);CoeusNetwork.cue(boss,10,boss.m_20182_(),boss.m_20182_(),15,0);} }
            // sword.tick may end the encounter or change the state, so both are rechecked before
            // the 110-tick finish.
            case SWORD -> { sword.tick(age); if(active()&&state==State.SWORD&&age>=110)finishSword(); }
            case DORMANT, DYING -> {}
        }
        // Questions pause during the ritual; elsewhere they fire every 20 ticks, in every active
        // state.
        if (state != State.SWORD&&now()>=nextQuestion) { nextQuestion=now()+20; question(); }
        if (now()>=nextCagePulse) { nextCagePulse=now()+10; pulseCages(); }
        if (now()>=nextAttendant) { nextAttendant=now()+40; attendantVolley(); }
        // Between the summon and the recall phase, stored points keep earning attendants.
        if ((phases&1)!=0&&(phases&2)==0&&state!=State.SUMMONING) updateAttendantCredits();
    }

    /**
     * Keeps the current target if it is a present, uncaged, non-dependent participant; otherwise
     * picks the nearest such participant, or null.
     */
    private LivingEntity target() {
        LivingEntity current = boss.m_5448_();
        var row = current == null ? null : participants.get(current.m_20148_());
        if (row != null && row.dependentOwner == null && row.cage == null && present(current)) return current;
        return participants.values().stream().filter(r->r.cage == null && r.dependentOwner == null).map(r->opponent(r.player)).filter(this::present)
                .min(Comparator.comparingDouble(boss::m_20280_)).orElse(null);
    }

    /** World position of the floating crystal: it sinks while the boss sits
     *  and lifts while silence charges. */
    public Vec3 crystal() {
        // Crystal height eases with smoothstep 3l² - 2l³. It sinks over 0.7 s while observing and
        // returns over 1 s while rising. Example: 0.35 s into OBSERVING gives lift 0.5 and a
        // height offset of 3.75 - 0.602 ≈ 3.148.
        double age=(now()-stateStart)/20.0;double lift=0;
        if(state==State.OBSERVING)lift=Math.min(1,age/.7);
        else if(state==State.RISING)lift=1-Math.min(1,age);
        lift=lift*lift*(3-2*lift);
        double inverseAge=3;
        Vec3 offset=new Vec3(.5,3.75+-1.2037*lift,1.1+.0528*lift);
        // Silence charge raises it by up to 1.125 over 3 seconds, and silence holds that full
        // offset. The offset is then rotated by the negated boss angle in radians.
        if(state==State.SILENCE_CHARGE){double c=Math.min(1,age/inverseAge);offset=offset.m_82520_(0,1.125*c,-.3125*c);}
        else if(state==State.SILENCE)offset=offset.m_82520_(0,1.125,-.3125);
        return boss.m_20182_().m_82549_(offset.m_82524_(
                (float)Math.toRadians(-boss.m_146908_())));
    }

    /**
     * One pass uses a 64-block range and its square. attacked ensures each entity is hit at most
     * once per pass, even if reached as both owner and companion.
     */
    private void question() {
        double range=64.0, radius=range*range;Set<UUID>attacked=new HashSet<>();
        // Each free owner in range is questioned, along with the companions it owns.
        for (var ownerRow : List.copyOf(participants.values())) if(ownerRow.dependentOwner==null&&ownerRow.cage==null){
            LivingEntity owner=opponent(ownerRow.player);if(!present(owner)||boss.m_20280_(owner)>radius)continue;
            // The owner itself is questioned only when the boss check on it passes; its companions
            // are checked either way.
            if(boss.m_142582_(owner))question(owner,attacked);
            for(LivingEntity pet:level().m_6443_(LivingEntity.class,boss.m_20191_().m_82400_(range),p->p.m_6084_()&&boss.m_20280_(p)<=radius&&CoeusCompanions.ownedBy(p,owner))){
                // Only a companion that is its own bond authority is enrolled as a dependent of
                // its owner and questioned.
                if(PegasusBond.authority(pet)!=pet)continue;var row=participants.computeIfAbsent(pet.m_20148_(),ignored->new CoeusParticipant(pet));row.dependentOwner=owner.m_20148_();question(pet,attacked);
            }
        }
    }

    private void question(LivingEntity p, Set<UUID> attacked) {
        // Returns early once the encounter has ended, since a damage call inside this pass can end
        // it.
        if(!active()||!p.m_6084_()||!attacked.add(p.m_20148_()))return;
        var row=participants.get(p.m_20148_());CoeusEffects.observe(p,boss,row);
        // Damage is the rule value for the target's initial maximum plus the crystal bonus that
        // grows with recalled attendants.
        float amount=(float)(CoeusRules.questionDamage(row.memory.initialMaximum)+CoeusRules.crystalBonus(recalled,row.memory.initialMaximum));
        CoeusNetwork.cue(boss,1,crystal(),p.m_20191_().m_82399_(),20,0);
        float before=p.m_21223_()+p.m_6103_(); boolean hurt=p.m_6469_(new CoeusDamage(boss,CoeusDamage.Kind.QUESTION),amount);
        // Follow-up effects need a real drop in health plus absorption, not just a reported hit,
        // and are skipped for immune targets. A successful steal restores 5% of boss maximum
        // health.
        if(hurt&&active()&&p.m_6084_()&&p.m_21223_()+p.m_6103_()<before&&!CoeusEffects.immune(p)){
            if(row.memory.steal())copies.restore(boss.m_21233_()*.05F,true,false);
            CoeusEffects.apply(p,boss,row);CoeusNetwork.cue(boss,2,p.m_146892_(),crystal(),16,row.memory.stored());
        }
    }

    /** Falls back to the nearest non-dependent participant, caged or not,
     *  when no free target remains. */
    private LivingEntity serpentTarget(){
        LivingEntity primary=target();
        if(primary!=null)return primary;
        return participants.values().stream().filter(r->r.dependentOwner==null)
                .map(r->opponent(r.player)).filter(this::present)
                .min(Comparator.comparingDouble(boss::m_20280_)).orElse(null);
    }

    /**
     * Skipped, with only the cooldown set, when the target is immune or cage loss has reached half
     * its initial maximum. Example: initial maximum 40 and cage loss 20 skip the cast.
     */
    private void windupCage(LivingEntity p) {
        swordCageReady=false;
        if(CoeusEffects.immune(p)||participants.get(p.m_20148_()).memory.cageLoss()+1e-9>=participants.get(p.m_20148_()).memory.initialMaximum*.5){nextCage=now()+CAGE_COOLDOWN;return;}
        cageTarget=p.m_20148_();cagePoint=p.m_20182_();change(State.CAGE_WINDUP,"cage_cast",false);
        CoeusNetwork.cue(boss,3,cagePoint,cagePoint,CAGE_WINDUP,0);
    }

    /**
     * Capture needs the target still valid and inside a box 2.6 wide around the cast point, from
     * 0.2 below to 3.4 above. A miss costs the cooldown and returns to combat.
     */
    private void captureCage() {
        LivingEntity p = cageTarget == null ? null : opponent(cageTarget);
        var row = cageTarget == null ? null : participants.get(cageTarget);
        if (present(p) && row!=null&&!CoeusEffects.immune(p) && p.m_20191_().m_82381_(new AABB(cagePoint.f_82479_-1.3,cagePoint.f_82480_-.2,cagePoint.f_82481_-1.3,cagePoint.f_82479_+1.3,cagePoint.f_82480_+3.4,cagePoint.f_82481_+1.3))) {
            // A caught target is held for 600 ticks; the cage's health starts at 10% of the boss's
            // maximum.
            row.memory.beginCage(); row.cage=UUID.randomUUID(); row.cageUntil=now()+600;
            row.cageAnchor=p.m_20182_(); row.cageHealth=boss.m_21233_()*.10F;
            spawnCage(row);
            boss.face(row.cageAnchor); change(State.OBSERVING,"sit_down",false);
            CoeusEffects.apply(p,boss,row);
        } else{nextCage=now()+CAGE_COOLDOWN;cageTarget=null;change(State.COMBAT,"combat_idle",true);}
    }

    /**
     * The spawned entity takes the row's cage UUID so ownsCage and later lookups match it. Its
     * health is capped by the cage's own maximum.
     */
    private void spawnCage(CoeusParticipant row) {
        if(row.cage==null)return; if(now()>=row.cageUntil){releaseCage(row.player,false);return;}
        CoeusCage cage=CoeusModule.CAGE.get().m_20615_(level()); if(cage==null)return;
        cage.m_20084_(row.cage); cage.configure(boss,row.player); cage.m_146884_(row.cageAnchor);
        cage.m_21153_(Math.min(cage.m_21233_(),row.cageHealth)); level().m_7967_(cage);
    }

    private void expireCages(){for(var row:List.copyOf(participants.values()))if(row.cage!=null&&now()>=row.cageUntil)releaseCage(row.player,false);}

    /**
     * Every 10 ticks, cage health is copied back from the live entity. A true result from
     * cagePulse releases the captive, through the entity when it exists.
     */
    private void pulseCages() {
        for (var row : List.copyOf(participants.values())) if (row.cage != null) {
            if(now()>=row.cageUntil){releaseCage(row.player,false);continue;}
            Entity entity=level().m_8791_(row.cage); if(entity instanceof CoeusCage cage)row.cageHealth=GuardLife.health(cage);
            LivingEntity captive=opponent(row.player); if(present(captive))CoeusEffects.observe(captive,boss,row);
            if(row.memory.cagePulse()){if(entity instanceof CoeusCage cage)cage.release(false);else releaseCage(row.player,false);}
            LivingEntity p=opponent(row.player); if(present(p))CoeusEffects.apply(p,boss,row);
        }
    }

    public boolean ownsCage(CoeusCage cage) {
        var row = participants.get(cage.captive());
        // A cage is owned only if its UUID matches the row's current cage and its time hasn't run
        // out; stale cages fail this.
        return active() && row != null && now()<row.cageUntil && cage.m_20148_().equals(row.cage);
    }

    public void releaseCage(UUID player, boolean destroyed) {
        var row = participants.get(player);
        // The row is cleared before any callbacks, so a second release reached through the cage
        // entity returns here early.
        if(row==null||row.cage==null)return;UUID child=row.cage;row.cage=null;row.cageUntil=0;row.cageAnchor=null;
        // A release during the ritual, or after one set the timer, leaves nextCage as it is.
        if(!swordCageReady&&state!=State.SWORD)nextCage=now()+CAGE_COOLDOWN;
        row.memory.escapeCage(destroyed);LivingEntity p=opponent(player);if(p!=null){CoeusEffects.apply(p,boss,row);status(p,row,active());}
        // A destroyed cage is not told to release again.
        Entity e=level().m_8791_(child);if(e instanceof CoeusCage cage&&!destroyed)cage.release(false);
        if(state==State.OBSERVING)change(State.RISING,"rise",false);
    }

    private void cancelCages(){
        // An interrupted cage cast still costs the cooldown, unless the sword
        // ritual already set the cage timer.
        if(state==State.CAGE_WINDUP&&!swordCageReady)nextCage=now()+CAGE_COOLDOWN;
        // Releasing every row's cage also sends the boss from OBSERVING to RISING through
        // releaseCage.
        for(var row:List.copyOf(participants.values()))releaseCage(row.player,false);cageTarget=null;
    }

    private void spawnAttendant() {
        // Slot numbers keep rising for the whole encounter, so a returned attendant's slot is
        // never reused.
        int slot=issuedAttendants++;UUID child=UUID.randomUUID();attendants.put(slot,child);spawnAttendant(slot,child);
    }
    private void spawnAttendant(int slot,UUID child){
        CoeusAttendant entity=CoeusModule.ATTENDANT.get().m_20615_(level());if(entity==null)return;entity.m_20084_(child);entity.configure(boss,slot);
        // An attendant respawned during the recall starts recalling at once.
        if(state==State.RECALLING)entity.beginRecall();level().m_7967_(entity);
    }
    public boolean ownsAttendant(CoeusAttendant child){return active()&&child.m_20148_().equals(attendants.get(child.slot()));}
    /**
     * Removes the slot only while it still maps to this attendant's UUID.
     */
    public void attendantReturned(CoeusAttendant child){attendants.remove(child.slot(),child.m_20148_());boss.publish();}
    private void reconcileChildren() {
        // Respawn cages and attendants that are recorded but missing from the level.
        for(var row:participants.values())if(row.cage!=null&&level().m_8791_(row.cage)==null)spawnCage(row);
        for(var e:attendants.entrySet())if(level().m_8791_(e.getValue())==null)spawnAttendant(e.getKey(),e.getValue());
    }

    /** Spawns one attendant for every eight stored points a participant has earned. */
    private void updateAttendantCredits(){for(var row:participants.values()){int earned=row.memory.stored()/8;while(row.attendantCredits<earned){row.attendantCredits++;spawnAttendant();}}}

    /**
     * Every 40 ticks, all loaded attendants begin a cast at the current target, except during
     * summon or recall.
     */
    private void attendantVolley(){
        if(attendants.isEmpty()||state==State.RECALLING||state==State.SUMMONING)return;LivingEntity target=target();if(target==null)return;
        for(UUID child:List.copyOf(attendants.values()))if(level().m_8791_(child)instanceof CoeusAttendant a)a.beginCast(target);
    }

    /**
     * The strike lands only if the segment from the attendant's palm to the target's centre meets
     * the target box grown by 0.12. It deals 5% of the target's initial maximum.
     */
    public void attendantStrike(CoeusAttendant attendant,LivingEntity target){
        if(!ownsAttendant(attendant)||attendant.returning()||!present(target))return;var row=participants.get(target.m_20148_());if(row==null)return;
        Vec3 from=attendant.palm(), to=target.m_20191_().m_82399_();
        if(target.m_20191_().m_82400_(.12).m_82371_(from,to).isEmpty())return;
        float before=target.m_21223_()+target.m_6103_();boolean hurt=target.m_6469_(new CoeusDamage(boss,attendant,CoeusDamage.Kind.ATTENDANT),(float)(row.memory.initialMaximum*.05));
        if(hurt&&active()&&target.m_6084_()&&target.m_21223_()+target.m_6103_()<before&&!CoeusEffects.immune(target))negative(target);
    }

    /**
     * Picks a random harmful effect from the minecraft namespace that fails the second effect
     * check, and stacks it. Example: an existing level-1 effect with 100 ticks becomes level 2
     * with 160; amplifier caps at 255, and duration is clamped against overflow.
     */
    private void negative(LivingEntity p){
        List<MobEffect> choices=BuiltInRegistries.f_256974_.m_123024_().filter(e->BuiltInRegistries.f_256974_.m_7981_(e).m_135827_().equals("minecraft")&&e.m_19483_()==MobEffectCategory.HARMFUL&&!e.m_8093_()).toList();if(choices.isEmpty())return;
        MobEffect type=choices.get(boss.m_217043_().m_188503_(choices.size()));var old=p.m_21124_(type);int amplifier=old==null?0:Math.min(255,old.m_19564_()+1);int duration=old==null?60:(int)Math.min(Integer.MAX_VALUE-1L,Math.max(0,old.m_19557_())+60L);
        CoeusAfflictions.apply(p,id,type,duration,amplifier);
    }

    /**
     * recalled keeps the attendant count at this moment and later scales damage and crystal bonus;
     * attendants stay recorded until they report back.
     */
    private void recall(){recalled=attendants.size();for(UUID child:List.copyOf(attendants.values()))if(level().m_8791_(child)instanceof CoeusAttendant a)a.beginRecall();}

    private void silence(long age){
        Vec3 center=boss.m_20182_().m_82520_(0,3,0);
        // Valid, non-immune participants are pulled toward a point 3 above the boss: velocity
        // scaled by 0.45 plus 0.28 toward it, unless already within 0.5 (squared 0.25).
        for(var row:List.copyOf(participants.values())){LivingEntity p=opponent(row.player);if(!present(p)||CoeusEffects.immune(p))continue;Vec3 delta=center.m_82546_(p.m_20182_());if(delta.m_82556_()>.25){p.m_20256_(p.m_20184_().m_82490_(.45).m_82549_(delta.m_82541_().m_82490_(.28)));p.f_19864_=true;}}
        // Pulses are due once per 10 ticks, up to 16, and the loop catches up on missed ones.
        // Example: age 35 with 1 pulse done fires 2 more.
        int due=(int)Math.min(16,age/10);
        while(silencePulses<due&&active()){silencePulses++;for(var row:List.copyOf(participants.values())){
            LivingEntity p=opponent(row.player);if(!present(p))continue;float damage=(float)CoeusRules.silenceDamage(row.memory.crystal(0),row.memory.initialMaximum,GuardLife.health(p));if(damage>0&&Float.isFinite(damage))p.m_6469_(new CoeusDamage(boss,CoeusDamage.Kind.SILENCE),damage);
        }}
    }

    /**
     * Copies beneficial minecraft effects from present participants one amplifier lower, lasting
     * at most 30 ticks. The strongest copy of each type wins; types no longer held are removed.
     */
    private void positiveEffects(){
        Map<MobEffect,MobEffectInstance> desired=new HashMap<>();
        for(CoeusParticipant row:participants.values()){LivingEntity p=opponent(row.player);if(!present(p))continue;for(MobEffectInstance effect:p.m_21220_()){MobEffect type=effect.m_19544_();ResourceLocation key=BuiltInRegistries.f_256974_.m_7981_(type);if(!key.m_135827_().equals("minecraft")||!type.m_19486_()||type.m_8093_())continue;int amp=Math.max(0,effect.m_19564_()-1);MobEffectInstance old=desired.get(type);if(old==null||amp>old.m_19564_())desired.put(type,new MobEffectInstance(type,Math.min(30,effect.m_267577_()?30:effect.m_19557_()),amp,false,false,true));}}
        for(MobEffect type:List.copyOf(copiedEffects))if(!desired.containsKey(type)){boss.m_21195_(type);copiedEffects.remove(type);}
        // An effect is reapplied only when its amplifier differs or under 20 ticks remain. For the
        // one type singled out, the value read before reapplying is restored, capped at 4 ×
        // (amplifier + 1).
        desired.forEach((type,effect)->{var old=boss.m_21124_(type); if(old==null||old.m_19564_()!=effect.m_19564_()||old.m_19557_()<20){float absorption=boss.m_6103_();boss.m_7292_(effect);if(old!=null&&type==MobEffects.f_19617_)boss.m_7911_(Math.min(absorption,4*(effect.m_19564_()+1)));}copiedEffects.add(type);});
    }

    public void interrupted(String reason){
        // cleanup runs before the participant map is cleared so it can still strip effects from
        // each participant.
        if(!active())return;cleanup();participants.clear();attendants.clear();phaseQueue.clear();issuedAttendants=0;silencePulses=0;recalled=0;phases=0;
        // Restores the dormant base maximum (99, or 999 when egg-spawned) and resets defense and
        // the boss attempt before the dormant idle clip.
        int max=eggMaximum?999:99;boss.m_21051_(Attributes.f_22276_).m_22100_(max);SharedGuard.loadHealth(boss,max);boss.defense.reset();BossCore.of(boss).resetAttempt();state=State.DORMANT;
        change(State.DORMANT,"idle",true);
    }

    /**
     * Losing a player ends the encounter. A non-player is removed from the ritual, its cage and
     * tagged effects are cleared, it stops being the target, and an empty map ends the fight.
     */
    public void removeOpponent(UUID uuid){
        var row=participants.get(uuid);if(row==null)return;if(row.isPlayer){interrupted("participant_left");return;}
        sword.remove(uuid);
        releaseCage(uuid,false);LivingEntity p=opponent(uuid);if(p!=null){CoeusAfflictions.clear(p,id);CoeusEffects.clear(p,id);}
        participants.remove(uuid);if(boss.m_5448_()!=null&&boss.m_5448_().m_20148_().equals(uuid))boss.m_6710_(null);if(participants.isEmpty())interrupted("no_opponents");
    }

    /**
     * Shared teardown for interruption and death: cancels cages, ends copies, strips effects and
     * sends inactive status, discards attendants, removes copied effects and stops navigation.
     */
    private void cleanup() {
        sword.clear(); serpent.clear(); dodgeUntil=0;
        cancelCages();
        copies.end();
        for(var row:List.copyOf(participants.values())){LivingEntity p=opponent(row.player);if(p!=null){CoeusAfflictions.clear(p,id);CoeusEffects.clear(p,id);status(p,row,false);}}
        for(UUID child:attendants.values()){Entity e=level().m_8791_(child);if(e!=null)e.m_146870_();}
        attendants.clear();for(MobEffect effect:copiedEffects)boss.m_21195_(effect);copiedEffects.clear();CoeusEffects.deactivate(boss);boss.m_21573_().m_26573_();
    }
    public void died(DamageSource source) { cleanup(); state=State.DYING; }
    /**
     * On chunk or player unload, participants and attendant UUIDs stay recorded. Cage health is
     * saved and the cage detached, so save can persist them and reconcileChildren can respawn them
     * later; other removal reasons run the full cleanup.
     */
    public void unload(Entity.RemovalReason reason) {
        sword.clear();serpent.clear();
        if(reason==Entity.RemovalReason.UNLOADED_TO_CHUNK||reason==Entity.RemovalReason.UNLOADED_WITH_PLAYER){
            for(var row:participants.values()){LivingEntity p=opponent(row.player);if(p!=null){CoeusAfflictions.clear(p,id);CoeusEffects.clear(p,id);}if(row.cage!=null&&level().m_8791_(row.cage) instanceof CoeusCage cage){row.cageHealth=GuardLife.health(cage);cage.detach();}}
            for(UUID child:attendants.values()){Entity e=level().m_8791_(child);if(e!=null)e.m_146870_();}CoeusEffects.deactivate(boss);
        } else cleanup();
    }

    private String animation() { return switch(state){case SWORD->"sword_ritual";case SUMMONING->"summon";case RECALLING->"recall";case SILENCE_CHARGE->"silence_charge";case SILENCE->"silence_release";case CAGE_WINDUP->"cage_cast";case RISING->"rise";case OBSERVING->now()-stateStart<14?"sit_down":"observe";case COMBAT->"combat_idle";case DORMANT->"idle";case DYING->"death";}; }
    /**
     * Only DORMANT, COMBAT, SILENCE and OBSERVING after its 14-tick sit-down loop; other clips
     * play once.
     */
    private boolean looping(){return state==State.DORMANT||state==State.COMBAT||(state==State.OBSERVING&&now()-stateStart>=14)||state==State.SILENCE;}

    /**
     * Client-facing snapshot; save builds on it, so every field here is also persisted.
     */
    public CompoundTag visual() {
        CompoundTag n = new CompoundTag(); n.m_128359_("State",state.name());
        serpent.visual(n); if(state==State.SWORD)sword.visual(n);
        n.m_128356_("DodgeUntil",dodgeUntil);
        n.m_128362_("Encounter",id);n.m_128356_("StateStart",stateStart);
        n.m_128405_("Phases",phases);n.m_128405_("Recalled",recalled);n.m_128405_("Attendants",attendants.size());
        n.m_128359_("Copied",copies.itemId());n.m_128405_("Target",boss.m_5448_()==null?-1:boss.m_5448_().m_19879_());
        n.m_128359_("Gesture",now()<gestureUntil?gesture:"");
        n.m_128356_("GestureStart",gestureStart);n.m_128356_("GestureUntil",gestureUntil);return n;
    }
    public CompoundTag save() {
        CompoundTag n = visual(); n.m_128405_("Version",6);n.m_128405_("SwordThresholds",swordThresholds);n.m_128405_("SwordQueue",swordQueue);n.m_128379_("SwordCageReady",swordCageReady);n.m_128379_("SummonIssued",summonIssued);n.m_128379_("EggMaximum",eggMaximum);
        // Timers are stored as ages and remaining ticks, never negative, so load can rebase them
        // on the current time.
        n.m_128356_("StartedAge",Math.max(0,now()-started));n.m_128356_("StateAge",Math.max(0,now()-stateStart));n.m_128405_("SilencePulses",silencePulses);n.m_128405_("Issued",issuedAttendants);
        n.m_128356_("SerpentRemaining",serpent.remaining());
        n.m_128356_("QuestionRemaining",Math.max(0,nextQuestion-now())); n.m_128356_("CageRemaining",Math.max(0,nextCage-now()));n.m_128356_("CageReadyAt",nextCage);
        n.m_128356_("SealRemaining",Math.max(0,nextSeal-now())); n.m_128356_("CopyRemaining",Math.max(0,nextCopy-now()));
        // Each row's cage health is refreshed from its live cage before that row is written.
        ListTag rows=new ListTag(); for(var row:participants.values()){if(row.cage!=null&&level().m_8791_(row.cage) instanceof CoeusCage cage)row.cageHealth=GuardLife.health(cage);rows.add(row.save(now()));} n.m_128365_("Participants",rows);
        CompoundTag children=new CompoundTag(); attendants.forEach((slot,child)->children.m_128362_(Integer.toString(slot),child)); n.m_128365_("Children",children);
        n.m_128385_("PhaseQueue",phaseQueue.stream().mapToInt(Integer::intValue).toArray()); n.m_128365_("Copies",copies.save());
        if(cageTarget!=null){n.m_128362_("CageTarget",cageTarget);n.m_128347_("CageX",cagePoint.f_82479_);n.m_128347_("CageY",cagePoint.f_82480_);n.m_128347_("CageZ",cagePoint.f_82481_);}
        return n;
    }
    public void load(CompoundTag n) {
        // Transient visuals are reset first; an empty tag then leaves all other fields as they
        // were.
        sword.clear(); serpent.clear(); dodgeUntil=0; gesture=""; gestureUntil=0; footwork.reset(); boss.ambient.interrupt(); if(n.m_128456_())return; eggMaximum=n.m_128471_("EggMaximum");
        if(n.m_128403_("Encounter"))id=n.m_128342_("Encounter");
        // A saved SWORD state resumes as COMBAT, since the ritual isn't restored; an unknown name
        // falls back to DORMANT.
        try{state=n.m_128461_("State").equals("SWORD")?State.COMBAT:State.valueOf(n.m_128461_("State"));}catch(IllegalArgumentException ignored){state=State.DORMANT;}
        // Bitmasks are masked to their valid widths and counters clamped, so bad saved values
        // can't queue extra phases or rituals.
        swordThresholds=n.m_128451_("SwordThresholds")&15;swordQueue=Math.max(0,Math.min(4,n.m_128451_("SwordQueue")));swordFloor=0;
        swordCageReady=n.m_128471_("SwordCageReady");phases=n.m_128451_("Phases")&7;summonIssued=n.m_128471_("SummonIssued");recalled=Math.max(0,n.m_128451_("Recalled"));issuedAttendants=Math.max(0,n.m_128451_("Issued"));silencePulses=Math.max(0,Math.min(16,n.m_128451_("SilencePulses")));
        // Saved ages shift started and stateStart back from now(). A missing serpent time defaults
        // to 100, and the question delay is held to 1–20 ticks.
        started=now()-Math.max(0,n.m_128454_("StartedAge"));stateStart=now()-Math.max(0,n.m_128454_("StateAge"));serpent.resume(n.m_128441_("SerpentRemaining")?n.m_128454_("SerpentRemaining"):100);nextQuestion=now()+Math.min(20,Math.max(1,n.m_128454_("QuestionRemaining")));
        // Prefer the saved absolute cage ready tick, clamped to the cooldown;
        // without it, fall back to the saved remaining time.
        nextCage=n.m_128441_("CageReadyAt")?Math.max(now(),Math.min(now()+CAGE_COOLDOWN,n.m_128454_("CageReadyAt"))):now()+Math.min(CAGE_COOLDOWN,Math.max(0,n.m_128454_("CageRemaining"))+100);nextSeal=now()+Math.min(200,Math.max(1,n.m_128454_("SealRemaining")));nextCopy=now()+Math.min(600,Math.max(1,n.m_128454_("CopyRemaining")));nextAttendant=now()+40;nextCagePulse=now()+10;
        // Rows without a Player UUID are skipped.
        participants.clear();for(Tag raw:n.m_128437_("Participants",10)){CompoundTag r=(CompoundTag)raw;if(r.m_128403_("Player"))participants.put(r.m_128342_("Player"),CoeusParticipant.load(r,now()));}
        // Slot keys that aren't integers, or entries that aren't UUIDs, are skipped.
        attendants.clear();CompoundTag children=n.m_128469_("Children");for(String slot:children.m_128431_())try{if(children.m_128403_(slot))attendants.put(Integer.parseInt(slot),children.m_128342_(slot));}catch(NumberFormatException ignored){}
        // Only valid phase bits 1, 2 and 4 are restored.
        phaseQueue.clear();for(int phase:n.m_128465_("PhaseQueue"))if(phase==1||phase==2||phase==4)phaseQueue.add(phase);
        copies.load(n.m_128469_("Copies"));
        if(n.m_128403_("CageTarget")){cageTarget=n.m_128342_("CageTarget");cagePoint=new Vec3(n.m_128459_("CageX"),n.m_128459_("CageY"),n.m_128459_("CageZ"));}
        // A ritual cut off by saving gets the same 200-tick cage timer as finishSword.
        if(n.m_128461_("State").equals("SWORD")){nextCage=now()+200;swordCageReady=true;}
        // Reapply combat effects and the animation on the next tick.
        pendingResume=active();
    }
}
