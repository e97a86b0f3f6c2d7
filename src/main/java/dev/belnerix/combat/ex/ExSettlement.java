/*
 * Wraps each verified EX strike by a player around its native damage call, measures how much
 * health that call removed through a chosen health backend, then commits any shortfall against the
 * hit's budget and publishes a Receipt for each outcome. Per-thread stacks of active hits and
 * bracketed native calls let the callbacks (nativeEnter, nativeExit, healthWritten, guardHealth,
 * healing, totem, deathEntered, loot) credit health changes to the innermost hit or mark it
 * ambiguous. Hits that leave the body at zero health become Death records, which the end-of-tick
 * handler resolves. The same handler expires the witnesses used to undo later health rollbacks and
 * the swing keys that suppress duplicate hits.
 */
package dev.belnerix.combat.ex;

import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.brazen.BrazenTransactions;
import dev.belnerix.combat.ImaginationDamageSource;
import dev.belnerix.combat.MinimumDamageWeapons;
import dev.belnerix.combat.SwordWaveCombat;
import dev.belnerix.combat.SwordWaveDamageSource;
import dev.belnerix.crown.CrownCombat;
import dev.belnerix.effects.WeaponFxNetwork;
import dev.belnerix.entity.SwordWaveEntity;
import dev.belnerix.mirror.rite.RiteRules;
import dev.belnerix.rift.ExRift;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Settles EX damage against the target body's health backend and records a receipt per hit. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class ExSettlement {
    private ExSettlement(){}
    /**
     * One hit can be published more than once, for example DEATH_PENDING from strike and later
     * KILL_COMPLETED or DEATH_INCOMPLETE from tick, and LAST keeps only the newest receipt.
     */
    public enum Result { SETTLED, PHASE_PROTECTED, DEATH_PENDING, KILL_COMPLETED,
        UNSUPPORTED_BACKEND, SETTLEMENT_FAILED, DEATH_INCOMPLETE, DUPLICATE_SUPPRESSED }
    /**
     * verified is always nativeDamage plus compensated. death is NONE, PENDING or NATIVE_DIE, and
     * loot is NATIVE_LOOT_COMPLETED or NOT_OBSERVED, both read from the Death record at publish
     * time.
     */
    public record Receipt(long id, UUID attacker, UUID target, String type, float input,
                          float budget, float nativeDamage, float compensated, float verified,
                          String protection, String backend, String death, String loot,
                          Result result) {}
    /**
     * Read from the system property belnerix.ex.audit. It gates only the audit logs; settlement
     * failures and rift failures are logged whether it is set or not.
     */
    private static final boolean DEBUG = Boolean.getBoolean("belnerix.ex.audit");
    private static final Logger LOG = LoggerFactory.getLogger("BelneRix/EX");
    /**
     * Incremented by each Hit construction, so receipt ids start at 1; duplicate() reports 0 when
     * no receipt exists.
     */
    private static long sequence;
    /**
     * Set only while checkRollback commits, so requireCommit accepts that write even though no hit
     * is active.
     */
    private static final ThreadLocal<LivingEntity> ROLLBACK_COMMIT = new ThreadLocal<>();
    /**
     * body holds either the target's UUID or a shared-health identity, so one swing can be
     * reserved against both the individual body and the pool it shares; projectile is the direct
     * entity's UUID.
     */
    private record AttackKey(UUID owner, Object body, int swing, String kind, UUID projectile) {}
    /**
     * Maps each reserved swing to the tick value at reservation; tick drops entries more than 8
     * ticks old.
     */
    private static final Map<AttackKey, Long> ATTACKS = new HashMap<>();
    /**
     * A settled hit whose result may still be restored by checkRollback until the tick value
     * until, which is two ticks after settlement.
     */
    private record Witness(Hit hit, long until) {}
    private static final Map<LivingEntity, Witness> WITNESSES = new WeakHashMap<>();

    /**
     * Per-strike state that lives on the HITS stack; the callbacks change its counters and flags
     * while the native call runs, and strike reads them afterwards.
     */
    private static final class Hit {
        final long id = ++sequence; final LivingEntity target; final Player owner;
        final ImaginationDamageSource source; final ExHealthBackend backend;
        final ExLifecycle lifecycle; final float input, initial, max, absorption, critical;
        final ItemStack weapon; final String type;
        /**
         * budget is the damage the hit must deliver, nativeDamage the drop seen during the native
         * call, compensated the drop caused by the backend commit, and unclassifiedRestore any
         * rise that could not be explained.
         */
        float budget, nativeDamage, compensated, unclassifiedRestore; boolean committing, phase, totem,
              nativeDeath, failed, trackerRecorded, ambiguousNative;
        String protection = ""; boolean visualReceipt, crownObserved; float crownFactor = 1F;
        float crownExtra;
        Hit(LivingEntity t, Player p, ImaginationDamageSource s, float input) {
            target=t; owner=p; source=s;
            // A sword-wave direct entity supplies its own weapon snapshot; otherwise the weapon is
            // read from the owner.
            weapon=s.m_7640_() instanceof SwordWaveEntity w ? w.weaponSnapshot()
                    : p.m_21205_().m_41777_();
            // initial is the health before the hit; publish uses it to cap the threshold for the
            // visual receipt.
            this.input=input; initial=NativeHealthDispatch.health(t); max=t.m_21233_();
            absorption=t.m_6103_();
            // A Provider supplies its backend directly. Otherwise the selectors are nested, each
            // receiving the result of the inner chain as its argument, and the chain ends in
            // VANILLA.
            backend=t instanceof ExHealthBackend.Provider b ? b.exHealthBackend()
                    : NativeTransactionBackend.select(t,
                      SharedHealthBackend.select(t,
                      AdaptiveHealthBackend.select(t,
                      RuntimeAccessorBackend.select(t,
                      LinearHealthBackend.select(t,
                      StructuralHealthBackend.select(t, VANILLA))))));
            lifecycle=NativeTransactionBackend.lifecycle(t, backend, ExLifecycles.of(t));
            type=s instanceof SwordWaveDamageSource ? "WAVE" : "MELEE";
            float shared=SwordWaveCombat.currentCriticalMultiplier(p);
            // A sword wave uses its own multiplier. Otherwise a positive shared multiplier from
            // SwordWaveCombat is used, and only when there is none is RiteRules.critical called
            // with bounds 0.60 and 2.00.
            critical=s instanceof SwordWaveDamageSource w?w.criticalMultiplier():shared>0F?shared
                    :RiteRules.critical(p,"ex",0.60F,2.00F,p.m_217043_().m_188501_());
            // The source keeps the same multiplier that this hit uses, so later reads through
            // critical() agree with it.
            source.markFixedCritical(critical);
            // The critical-scaled input may exceed the minimum EX floor, never fall below it.
            budget=Math.max(input*critical,BrazenTransactions.withBonusFloor(t,s,
                    MinimumDamageWeapons.exFloor(max, p.m_21233_())));
            // Crown defense scales the final EX budget before any health transaction begins.
            crownFactor=CrownCombat.defenseMultiplier(t,s);
            // Example: input 10 with critical 1.5 gives 15; against a floor of 20 the budget
            // becomes 20, and a crown factor of 0.5 leaves 10.
            budget*=crownFactor;
        }
    }
    /**
     * Reads and writes raw health through ExLivingAccess, and is supported only when the raw value
     * agrees with NativeHealthDispatch within 0.002.
     */
    private static final ExHealthBackend VANILLA = new ExHealthBackend() {
        public String id(){return "vanilla_synched_health";}
        public float read(LivingEntity e){return ((ExLivingAccess)e).ex$rawHealth();}
        public boolean supports(LivingEntity e){
            return e instanceof ExLivingAccess && close(read(e), NativeHealthDispatch.health(e));}
        public void commit(LivingEntity e,float hp){((ExLivingAccess)e).ex$writeHealth(hp);} };
    private record NativeCall(LivingEntity target, DamageSource source) {}
    /**
     * Nested strikes push on top, and every callback consults only the top hit, so an outer hit
     * never sees writes made inside an inner one.
     */
    private static final ThreadLocal<ArrayDeque<Hit>> HITS=ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<ArrayDeque<NativeCall>> CALLS=ThreadLocal
            .withInitial(ArrayDeque::new);
    /**
     * Depth of open healing brackets on this thread; strike restores the depth it entered with,
     * and healing() clamps it at zero.
     */
    private static final ThreadLocal<Integer> HEALING=ThreadLocal.withInitial(()->0);
    /**
     * Pending-death record: deathEntered, loot and experience set its flags, and tick compares
     * started against the lifecycle's death timeout.
     */
    private static final class Death { final Hit hit; final long started; boolean loot, experience, baseDie;
        Death(Hit h) { hit=h; started=h.target.m_9236_().m_46467_(); } }
    private static final Map<LivingEntity,Death> DEATHS=new WeakHashMap<>();
    private static final Map<LivingEntity,Receipt> LAST=new WeakHashMap<>();
    /**
     * For each damage source, the bodies it already hit (target UUIDs and shared identities), so
     * one source never settles twice on the same body.
     */
    private static final Map<DamageSource,Set<Object>> USED=new WeakHashMap<>();

    /**
     * Follows PartEntity parents at most 8 levels up and returns null when the result is not a
     * LivingEntity.
     */
    public static LivingEntity body(Entity e){
        for(int i=0;i<8&&e instanceof PartEntity<?> p;i++) e=p.getParent();
        return e instanceof LivingEntity l?l:null; }
    public static Receipt last(LivingEntity e){return LAST.get(e);}
    /**
     * Guard for health writes: allowed only for the body under a rollback commit, or while the top
     * hit on this target is committing.
     */
    public static void requireCommit(LivingEntity e){
        Hit h=HITS.get().peek();
        if(ROLLBACK_COMMIT.get()!=e&&(h==null||h.target!=e||!h.committing))
            throw new IllegalStateException("Health commitment outside authorized EX settlement");
    }
    /**
     * Non-finite values are never close. Example: 10.0 and 10.001 are close, while 10.0 and 10.003
     * are not.
     */
    private static boolean close(float a,float b){return Float.isFinite(a)&&Float.isFinite(b)&&Math.abs(a-b)<0.002F;}
    /**
     * Matches the top hit only by identity of both target and source; a nested hit therefore hides
     * the outer one.
     */
    private static Hit current(LivingEntity e,DamageSource s){Hit h=HITS.get().peek();
        return h!=null&&h.target==e&&h.source==s?h:null;}
    private static Hit owning(LivingEntity e){
        // A hit owns only the native damage call it brackets for its own source, or its own commit.
        Hit h=HITS.get().peek();
        if(h==null||h.target!=e)return null;
        NativeCall n=CALLS.get().peek();
        // Returns the top hit while it commits, when no native call is bracketed, or when the top
        // call is for this target and the hit's own source. A nested call for another source or
        // body yields null, so its writes are not counted.
        return h.committing||n==null||n.target==e&&n.source==h.source?h:null;
    }

    /** Exposes the post-defense budget to a native transaction backend with the given root. */
    public static float nativeTransactionBudget(Object target, Object source, String root){
        // Lets a native transaction backend with the matching root take the budget, capped by the
        // health above the lifecycle minimum. Example: budget 12, health 30 and minimum 25 give 5.
        // The result is zero when the hit is missing, committing, protected or failed.
        if(!(target instanceof LivingEntity e)
                || !(source instanceof DamageSource s)) return 0F;
        Hit h=current(e,s);
        if(h==null||h.committing||h.phase||h.failed) return 0F;
        return h.backend instanceof NativeTransactionBackend backend
                && backend.root().equals(root)
                ? Math.max(0F,Math.min(h.budget,
                        NativeHealthDispatch.health(e)-h.lifecycle.minimumHealth(e))) : 0F;
    }

    /**
     * True whenever health writes on this target would currently be credited to a hit.
     */
    public static boolean activeFor(LivingEntity target){ return owning(target)!=null; }

    public static boolean managed(LivingEntity e,DamageSource s){return current(e,s)!=null;}
    /**
     * Returns the hit's fixed multiplier, so every reader sees the one chosen when the Hit was
     * built.
     */
    public static float critical(LivingEntity e,DamageSource s,float otherwise){
        Hit h=current(e,s);return h==null?otherwise:h.critical;}
    public static boolean hasCritical(LivingEntity e,DamageSource s){
        return current(e,s)!=null;}
    /**
     * The floor can only raise the budget, and the value returned is always the requested floor.
     * Example: budget 8, floor 10 and factor 0.5 give 5, so the budget stays 8.
     */
    public static float floor(LivingEntity t,DamageSource s,float floor){
        Hit h=current(t,s);
        if(h!=null){
            // The requested floor is scaled by the Crown defense like the rest of the budget.
            h.budget=Math.max(h.budget,floor*h.crownFactor);
            return floor;
        }
        return floor;
    }

    /** Marks the current hit as protected by the Crown counter-question defense. */
    public static void crownImmunity(LivingEntity t,DamageSource s){
        Hit h=current(t,s);
        // Setting phase makes strike publish PHASE_PROTECTED after the native call and skip
        // compensation.
        if(h!=null){h.phase=true;h.protection="SEEKER_COUNTERQUESTION";}
    }
    public static void crownObserved(LivingEntity t,DamageSource s){
        Hit h=current(t,s);
        // Suppresses the exCompleted notice in strike's finally block for this hit.
        if(h!=null)h.crownObserved=true;}

    /**
     * Replaces the previous Crown companion extra in the budget and returns the unscaled budget
     * without any companion extra.
     */
    public static float crownCompanion(LivingEntity t,DamageSource s,float extra){
        Hit h=current(t,s);
        if(h==null) return 0F;
        // Example: with budget 12, factor 0.5 and a previous extra of 2, original is 12/0.5-2 =
        // 22; a new extra of 4 adds (4-2)*0.5 = 1, so the budget becomes 13. Returns 0 when no hit
        // matches.
        float original=h.budget/h.crownFactor-h.crownExtra;
        h.budget+=(extra-h.crownExtra)*h.crownFactor;
        h.crownExtra=extra;
        return original;
    }

    /**
     * Rejects client-side calls, the owner itself, bodies in another level, and bodies that share
     * the owner's m_20201_ value; player targets must pass m_7099_ and the server's m_129799_
     * check. Melee also needs canReach with zero padding.
     */
    public static boolean legal(Player p,Entity part,boolean melee){
        LivingEntity e=body(part);
        if(p.m_9236_().f_46443_||!p.m_6084_()||p.m_5833_()||e==null||e==p||e.m_213877_()
           ||!e.m_6084_()||e.m_5833_()||e.m_9236_()!=p.m_9236_()||p.m_20201_()==e.m_20201_())return false;
        if(e instanceof Player other&&(!p.m_7099_(other)||p instanceof ServerPlayer sp&&!sp.f_8924_.m_129799_()))return false;
        return !melee||p.canReach(part,0.0);
    }
    /**
     * Sources that are not EX, not verified, not owned by a player or on the client only run the
     * native call. Every other strike goes through the checks and settlement below, and the return
     * value reports whether damage was accepted.
     */
    public static boolean strike(Entity part,DamageSource source,float input,BooleanSupplier nativeCall){
        if(!(source instanceof ImaginationDamageSource ex)||!BossDamagePolicy.verifiedEx(source)
           ||!(source.m_7639_() instanceof Player owner)||part.m_9236_().f_46443_) return nativeCall.getAsBoolean();
        // The body is engaged before the legality check, so it happens even for hits that are then
        // rejected.
        LivingEntity target=body(part); NativeHealthDispatch.engage(target);
        if(!legal(owner,part,!(source instanceof SwordWaveDamageSource))||input<=0F||!Float.isFinite(input))return false;
        Set<Object> used=USED.computeIfAbsent(source,k->new HashSet<>());
        Object sharedIdentity=SharedHealthBackend.identity(target);
        // The target UUID is added to used before the later checks, so a hit rejected after this
        // point still consumes the body for this source.
        if(used.contains(sharedIdentity)||!used.add(target.m_20148_())){duplicate(target);return false;}
        // Swing dedupe applies only when swingId is positive. The target key is reserved at once,
        // but the shared-identity key is only checked here and is reserved after native damage
        // lands.
        if(ex.swingId()>0){
            AttackKey key=attackKey(owner,ex,target.m_20148_());
            if(ATTACKS.containsKey(attackKey(owner,ex,sharedIdentity))||
               ATTACKS.putIfAbsent(key,target.m_9236_().m_46467_())!=null){duplicate(target);return false;}
        }
        if(DEATHS.containsKey(target)) return false;
        Hit parent=HITS.get().peek();
        // An isolated outer hit on the same body cannot tell its own native damage from this
        // nested strike's, so it is marked ambiguous.
        if(parent!=null&&parent.target==target&&parent.backend.needsIsolatedNativeCall())
            parent.ambiguousNative=true;
        // The stack depths are recorded so the finally block can unwind whatever nested calls
        // leave behind.
        Hit h=new Hit(target,owner,ex,input); int callDepth=CALLS.get().size();
        int healDepth=HEALING.get(); HITS.get().push(h); boolean accepted=false;
        try{
            // Protection found before the call means the native call is never made.
            h.lifecycle.beforeAttack(target,owner); h.protection=h.lifecycle.protection(target);
            if(!h.protection.isEmpty()){h.phase=true; publish(h,Result.PHASE_PROTECTED); return false;}
            // With an unsupported backend the hit is reported but plain native damage still runs.
            if(!h.backend.supports(target)){publish(h,Result.UNSUPPORTED_BACKEND); return nativeCall.getAsBoolean();}
            float boundary=h.lifecycle.minimumHealth(target);
            // Example: with a minimum of 25 and health 25.0005 the hit is stopped before any
            // damage.
            if(boundary>0F&&NativeHealthDispatch.health(target)<=boundary+0.001F){
                h.phase=true;h.protection="PHASE_BOUNDARY";publish(h,Result.PHASE_PROTECTED);return false;}
            // A Crown block stops the hit before the native damage call.
            if(CrownCombat.block(target,source,input)){publish(h,Result.PHASE_PROTECTED);return false;}
            h.backend.beforeNative(target,source);
            float beforeNative=h.backend.read(target);
            accepted=nativeCall.getAsBoolean();
            if(h.ambiguousNative){
                // Another transaction touched the same body during the native call, so the native
                // damage cannot be attributed to this hit.
                h.nativeDamage=0F;h.failed=true;
                h.protection="NATIVE_RECEIPT_AMBIGUOUS";
            } else if(!h.backend.usesSynchedHealthReceipts()){
                float afterNative=h.backend.read(target);
                h.nativeDamage=Math.max(0F,beforeNative-afterNative);
                // Health that rose during the native call is unexplained restoration.
                if(afterNative>beforeNative)h.unclassifiedRestore+=afterNative-beforeNative;
            }
            if(h.backend instanceof SharedHealthBackend shared&&h.nativeDamage>0F){
                // Reserve the shared body only once native damage has actually been received.
                used.add(shared.identity());
                if(ex.swingId()>0)ATTACKS.put(attackKey(owner,ex,shared.identity()),target.m_9236_().m_46467_());
            }
            // afterNative runs while committing, so its writes pass requireCommit and are not
            // counted as native damage by healthWritten.
            h.committing=true; try{h.backend.afterNative(target,source);}finally{h.committing=false;}
            if(h.failed){publish(h,Result.SETTLEMENT_FAILED);return accepted;}
            if(h.totem){publish(h,Result.SETTLED);return accepted;}
            if(!h.phase)h.protection=h.lifecycle.protection(target);
            if(h.phase||!h.protection.isEmpty()){h.phase=true;publish(h,Result.PHASE_PROTECTED);return accepted;}
            if(target.m_213877_()){publish(h,Result.DEATH_INCOMPLETE);return accepted;}
            if(h.unclassifiedRestore>0F){
                // Unexplained restoration withholds the EX receipt instead of compensating over it.
                h.failed=true;publish(h,Result.SETTLEMENT_FAILED);
                if(DEBUG)LOG.warn("[EX Settlement] attack={} unclassified in-hit health restoration={}; backend provenance required",h.id,h.unclassifiedRestore);
                return accepted;
            }
            // Example: budget 20 and native damage 14 leave 6; at health 30 the desired health is
            // 24, but with a minimum of 28 it becomes 28.
            float remaining=Math.max(0F,h.budget-h.nativeDamage);
            if(remaining>0.002F&&NativeHealthDispatch.health(target)>0F){
                float before=h.backend.read(target);
                float desired=Math.max(h.lifecycle.minimumHealth(target),Math.max(0F,before-remaining));
                // A commit never raises health, even when the minimum lies above the current
                // value.
                if(desired>before)desired=before;
                h.committing=true;
                ((ExLivingAccess)target).ex$credit(owner,source);
                h.backend.commit(target,desired); float observed=h.backend.read(target);
                h.committing=false; h.compensated=Math.max(0F,before-observed);
                // The commit must reach the desired value and NativeHealthDispatch must agree with
                // the backend; otherwise the backend is treated as unsupported.
                if(!close(observed,desired)||!close(NativeHealthDispatch.health(target),observed)){
                    h.failed=true;publish(h,Result.UNSUPPORTED_BACKEND);return accepted;}
                if(h.compensated>0F){
                    // The skip avoids recording this hit's damage twice when the native path
                    // already recorded it.
                    if(!h.trackerRecorded) target.m_21231_().m_289194_(source,h.compensated);
                    if(!accepted) target.m_9236_().m_269196_(target,source);
                    if(target instanceof Mob mob&&mob.m_5448_()==null)mob.m_6710_(owner);
                }
            }
            if(h.lifecycle.minimumHealth(target)>0F&&NativeHealthDispatch.health(target)<=h.lifecycle.minimumHealth(target)+0.001F){
                h.phase=true;h.protection="PHASE_BOUNDARY";publish(h,Result.PHASE_PROTECTED);
            }else if(NativeHealthDispatch.health(target)<=0F){
                // The record is created before the totem check; a totem that saves the target
                // removes it again and the strike returns true.
                Death d=DEATHS.computeIfAbsent(target,k->new Death(h));
                // A totem that saves the target settles the hit without a pending death.
                if(h.compensated>0F&&!((ExLivingAccess)target).ex$dead()){
                    if(((ExLivingAccess)target).ex$totem(source)){
                        h.totem=true;DEATHS.remove(target);publish(h,Result.SETTLED);return true;}
                    h.backend.die(target,source);
                }
                publish(h,Result.DEATH_PENDING);
            }else publish(h,h.nativeDamage+h.compensated+0.002F>=h.budget?Result.SETTLED:Result.SETTLEMENT_FAILED);
            if(h.nativeDamage+h.compensated>0F){
                sourceConfirmed(h);
                // Damage that landed strips the target's beneficial effects.
                for(MobEffectInstance effect
                        :new ArrayList<>(target.m_21220_()))
                    if(effect.m_19544_().m_19486_())target.m_21195_(effect.m_19544_());
            }
            // A strike reports success if the native call accepted it or if any health was removed
            // by either path.
            return accepted||h.nativeDamage+h.compensated>0F;
        }catch(RuntimeException error){
            h.failed=true;publish(h,Result.SETTLEMENT_FAILED);LOG.warn("EX settlement {} failed",h.id,error);
            return accepted;
        } finally{
            // Restores the healing depth even if a bracket opened during this hit was never
            // closed.
            h.committing=false;HEALING.set(healDepth);
            // Crown is told the EX completed unless it already observed this hit.
            if(!h.crownObserved&&h.nativeDamage+h.compensated>0F)
                CrownCombat.exCompleted(target,source);
            // Only successful, unprotected hits on a body still alive are watched for a rollback.
            if(!h.failed&&!h.phase&&!h.totem&&NativeHealthDispatch.health(target)>0F
                    &&h.nativeDamage+h.compensated>0F)
                WITNESSES.put(target,new Witness(h,target.m_9236_().m_46467_()+2L));
            // Thread-locals are removed once empty, so an idle thread keeps no deque.
            HITS.get().pop();if(HITS.get().isEmpty())HITS.remove();
            while(CALLS.get().size()>callDepth)CALLS.get().pop();
            if(CALLS.get().isEmpty())CALLS.remove();
            // Rift creation follows settlement; its failure must not be reported as the EX
            // transaction failing, nor prevent cleanup of transaction-local state.
            if(!h.failed&&h.nativeDamage+h.compensated>0F){try{
                ExRift.confirmed(target, ex, h.critical);}catch(RuntimeException failure){
                LOG.warn("EX rift creation failed after settled damage", failure);}}
        }
    }
    /**
     * Keys combine owner, body, swing id, kind and direct entity, so a wave and a melee hit from
     * the same swing are reserved separately.
     */
    private static AttackKey attackKey(Player owner,ImaginationDamageSource source,Object body){
        return new AttackKey(owner.m_20148_(),body,source.swingId(),
                source instanceof SwordWaveDamageSource?"WAVE":"MELEE",
                source.m_7640_().m_20148_());}
    /**
     * Reports the total damage once, and only when the source is not already confirmed.
     */
    private static void sourceConfirmed(Hit h){
        if(!h.source.confirmed())
            SwordWaveCombat.healthDamageAccepted(h.target,h.source,h.nativeDamage+h.compensated);}

    /**
     * Native calls are tracked only while a hit is active; outside a hit nothing is pushed.
     */
    public static void nativeEnter(LivingEntity e,DamageSource s){Hit h=HITS.get().peek();
        if(h!=null){
            // A different source damaging the same target inside this hit makes its native
            // receipt ambiguous.
            if(h.target==e&&h.source!=s&&h.backend.needsIsolatedNativeCall())h.ambiguousNative=true;
            CALLS.get().push(new NativeCall(e,s));
        }}
    public static void nativeExit(LivingEntity e,DamageSource s){ArrayDeque<NativeCall> q=CALLS.get();
        // Pops only a matching top entry; a mismatch stays until strike's finally unwinds to its
        // recorded depth.
        if(!q.isEmpty()&&q.peek().target==e&&q.peek().source==s)q.pop();
        if(q.isEmpty())CALLS.remove();}
    /**
     * Inside an owning hit its backend decides; otherwise the answer is true unless a provider's
     * backend says otherwise.
     */
    public static boolean usesSynchedHealthReceipts(LivingEntity e){Hit h=owning(e);
        if(h!=null) return h.backend.usesSynchedHealthReceipts();
        // Outside a hit, a provider's own backend decides.
        return !(e instanceof ExHealthBackend.Provider provider&&
                !provider.exHealthBackend().usesSynchedHealthReceipts());
    }
    public static float guardMirrorWrite(LivingEntity e,float proposed){Hit h=owning(e);
        // Inside a hit, a shared backend maps a native mirror write through nativeMirror, but
        // never its own committing writes.
        return h!=null&&!h.committing&&h.backend instanceof SharedHealthBackend shared
                ? shared.nativeMirror(proposed):proposed;}
    /**
     * Clamps a lowering health write of the owning hit at the lifecycle's phase boundary and
     * marks the hit as phase protected when the boundary is reached.
     */
    public static float guardHealth(LivingEntity e,float proposed){Hit h=owning(e);
        // Rising and equal writes pass unchanged. Example: boundary 25, health 30 and a proposed
        // 20 give 25; at a health of 24 the result is min(24, 25) = 24.
        if(h==null||!Float.isFinite(proposed)||proposed>=NativeHealthDispatch.health(e))return proposed;
        float boundary=h.lifecycle.minimumHealth(e);
        if(boundary>0F&&proposed<=boundary){h.phase=true;h.protection="PHASE_BOUNDARY";
            return Math.min(NativeHealthDispatch.health(e),boundary);}
        return proposed;}
    public static void healthWritten(LivingEntity e,float before,float after){
        // Writes outside any hit are checked only as possible rollbacks of a witnessed hit.
        Hit h=owning(e); if(h==null){checkRollback(e,before,after);return;}
        // committing covers backend writes; HEALING covers native healing. Neither is counted.
        if(h.committing||HEALING.get()>0)return;
        // A write below zero counts only down to zero. Example: from 30 to -5 it counts 30.
        if(Float.isFinite(before)&&Float.isFinite(after)&&after<before)
            h.nativeDamage+=before-Math.max(0F,after);
        // A rising write inside the native call is restoration that cannot be attributed.
        if(Float.isFinite(before)&&Float.isFinite(after)&&after>before)
            h.unclassifiedRestore+=after-before;
    }
    /**
     * Only rising writes inside the witness window are considered; healing or an expired window
     * discards the witness.
     */
    private static void checkRollback(LivingEntity e,float before,float after){Witness w=WITNESSES.get(e);
        if(w==null||after<=before)return;
        if(HEALING.get()>0||e.m_9236_().m_46467_()>w.until)
        {WITNESSES.remove(e);return;}
        Hit h=w.hit;
        // Protected or boundary restoration is not a rollback of the settled hit.
        if(!h.lifecycle.protection(e).isEmpty()||h.lifecycle.minimumHealth(e)>0F&&before<=h.lifecycle.minimumHealth(e)){
            WITNESSES.remove(e);
            return;
        }
        Receipt receipt=LAST.get(e);
        // Without proof the witness is kept, so later rising writes within the window are still
        // checked.
        if(receipt==null || !h.backend.confirmsRollback(e,before,after,receipt)){
            // Without the backend's proof of a rollback, the positive write is preserved.
            if(DEBUG)LOG.info("[EX Settlement] attack={} positive write {} -> {} preserved (no rollback proof)",h.id,before,after);
            return;
        }
        WITNESSES.remove(e);
        // Marks the body so requireCommit accepts this write while no hit is on the stack.
        ROLLBACK_COMMIT.set(e);
        try{
            h.backend.commit(e,before);
            // The undone rollback is verified against the backend like compensation is.
            publish(h,close(h.backend.read(e),before)?Result.SETTLED:Result.SETTLEMENT_FAILED);
        }finally{ROLLBACK_COMMIT.remove();}
    }
    /**
     * Only logs a suppressed duplicate; no receipt is published for it.
     */
    private static void duplicate(LivingEntity e){Receipt r=LAST.get(e);
        if(DEBUG)LOG.info("[EX Settlement] target={} previousAttack={} result=DUPLICATE_SUPPRESSED",e.m_20148_(),r==null?0L:r.id());}
    public static void trackerRecorded(LivingEntity e,DamageSource s){Hit h=current(e,s);if(h!=null)h.trackerRecorded=true;}
    /**
     * Counts nested healing brackets; healthWritten ignores writes while the count is above zero.
     */
    public static void healing(LivingEntity e,boolean begin){
        Hit h=HITS.get().peek();
        // Healing the same target inside this hit makes its native receipt ambiguous.
        if(begin&&h!=null&&h.target==e&&h.backend.needsIsolatedNativeCall())h.ambiguousNative=true;
        HEALING.set(Math.max(0,HEALING.get()+(begin?1:-1)));}
    /**
     * A totem flagged here makes strike publish SETTLED immediately after afterNative.
     */
    public static void totem(LivingEntity e,boolean used){Hit h=owning(e);if(h!=null&&used)h.totem=true;}
    public static DamageSource nativeDeathCause(LivingEntity e,DamageSource original){
        Death d=DEATHS.get(e);
        // Only a cause with no attacker and this damage type is replaced, and only while the
        // compensated death is still at zero health.
        if(d!=null&&d.hit.compensated>0F&&NativeHealthDispatch.health(e)<=0F&&
                original.m_7639_()==null&&original.m_276093_(DamageTypes.f_268433_))return d.hit.source;
        return original;
    }
    public static void deathEntered(LivingEntity e,DamageSource s){
        // A death entered for the current hit's source creates its death record if still missing.
        Hit h=current(e,s); Death d=DEATHS.get(e);
        if(h!=null){h.nativeDeath=true;d=DEATHS.computeIfAbsent(e,k->new Death(h));}
        if(d!=null)d.baseDie=true; }
    /**
     * A loot drop seen during an owning hit creates the death record when deathEntered has not
     * done so.
     */
    public static void loot(LivingEntity e){Death d=DEATHS.get(e);Hit h=owning(e);
        if(d==null&&h!=null)d=DEATHS.computeIfAbsent(e,k->new Death(h));if(d!=null)d.loot=true;}
    /**
     * killCredit and rewardPlayer fill in the hit's owner only when the native value is null.
     */
    public static LivingEntity killCredit(LivingEntity e,LivingEntity original){Death d=DEATHS.get(e);
        return original==null&&d!=null?d.hit.owner:original;}
    public static Player rewardPlayer(LivingEntity e,Player original){Death d=DEATHS.get(e);
        return original==null&&d!=null?d.hit.owner:original;}
    public static void experience(LivingEntity e){Death d=DEATHS.get(e);if(d!=null)d.experience=true;}

    /**
     * death and loot in the receipt come from the Death record at publish time, so a later publish
     * can show more progress than an earlier one.
     */
    private static void publish(Hit h,Result result){Death d=DEATHS.get(h.target); Receipt r=new Receipt(h.id,h.owner.m_20148_(),
        h.target.m_20148_(),h.type,h.input,h.budget,h.nativeDamage,h.compensated,h.nativeDamage+h.compensated,
        h.protection,h.backend.id(),d==null?"NONE":d.baseDie?"NATIVE_DIE":"PENDING",d!=null&&d.loot?"NATIVE_LOOT_COMPLETED":"NOT_OBSERVED",result);
        LAST.put(h.target,r); if(DEBUG)LOG.info("[EX Settlement] {}",r);
        // Example: with budget 20 and initial 15 the threshold is 15; without compensation,
        // verified must also exceed input*critical by 0.002.
        if(!h.visualReceipt&&!h.failed&&!h.phase&&!h.totem&&(result==Result.SETTLED||result==Result.DEATH_PENDING)
                &&r.verified()+0.002F>=Math.min(h.budget,h.initial)&&r.verified()>0F
                &&(h.compensated>0.002F||r.verified()>h.input*h.critical+0.002F)
                &&h.target.m_9236_() instanceof ServerLevel level){
            // Set before the broadcast, so each hit sends at most one visual receipt even if
            // delivery fails.
            h.visualReceipt=true;
            // Weapon VFX is secondary once settlement has been observed; a broken visual consumer
            // must not invalidate or mutate the already verified EX result.
            try{WeaponFxNetwork.broadcast(level,h.target.m_20191_().m_82399_(),h.source.direction(),
                5,h.owner.m_19879_(),h.source.swingId(),h.source.criticalFlags());}catch(RuntimeException failure){
                LOG.debug("[EX Settlement] Visual receipt delivery failed",failure);}
        }}
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event){
        if(event.phase!=TickEvent.Phase.END)return;
        // Resolve pending deaths: removed, recovered, or timed out.
        for(Iterator<Map.Entry<LivingEntity,Death>> it=DEATHS.entrySet().iterator();it.hasNext();){
            Map.Entry<LivingEntity,Death> en=it.next(); LivingEntity e=en.getKey(); Death d=en.getValue();
            // Unloads keep the death pending, a killed body with observed loot completes the kill,
            // and every other removal is incomplete.
            if(e.m_213877_()){
                Entity.RemovalReason reason=e.m_146911_();
                Result result=reason==Entity.RemovalReason.UNLOADED_TO_CHUNK||
                        reason==Entity.RemovalReason.UNLOADED_WITH_PLAYER?Result.DEATH_PENDING:
                        reason==Entity.RemovalReason.KILLED&&d.loot?
                        Result.KILL_COMPLETED:Result.DEATH_INCOMPLETE;
                publish(d.hit,result); it.remove(); continue;
            }
            if(NativeHealthDispatch.health(e)>0F){
                // The target recovered; its current protection decides how the death is reported.
                String protection=d.hit.lifecycle.protection(e);
                d.hit.protection=protection;
                publish(d.hit,protection.isEmpty()?Result.DEATH_INCOMPLETE
                        :Result.PHASE_PROTECTED);
                it.remove(); continue; }
            // Bodies still at zero health past the lifecycle's timeout are reported incomplete.
            if(e.m_9236_().m_46467_()-d.started>d.hit.lifecycle.deathTimeout()){
                publish(d.hit,Result.DEATH_INCOMPLETE);it.remove();}
        }
        WITNESSES.entrySet().removeIf(en->en.getKey().m_213877_()||
                en.getKey().m_9236_().m_46467_()>en.getValue().until);
        // Attack keys suppress duplicates of the same swing for a few ticks.
        long now=ServerLifecycleHooks.getCurrentServer().m_129783_().m_46467_();
        // Uses the overworld tick value from the current server; keys more than 8 ticks old are
        // dropped.
        ATTACKS.entrySet().removeIf(en->now-en.getValue()>8);
        // Clears this thread's stacks and healing depth at the end of each tick, so state leaked
        // by an unbalanced call does not outlive it.
        HITS.remove(); CALLS.remove(); HEALING.remove();
    }
}
