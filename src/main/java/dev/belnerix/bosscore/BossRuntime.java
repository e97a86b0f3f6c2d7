/*
 * Keeps one boss mob's home territory, its record of attackers and its choice of target, and
 * drives its patrol and homeward walks. The anchor and radius are worked out on first use and
 * written to the owner's persistent data, so later loads reuse them. select() runs at most once
 * per time value. It applies the outer leash, records new attackers as threats, rescans on an
 * interval for the best-scoring target, and publishes a BossState. idle() plans short walks inside
 * the territory, or a return home, while no target is held.
 */
package dev.belnerix.bosscore;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.orion.OrionEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BossRuntime {
    /**
     * TARGET_MEMORY is how many ticks a target stays remembered after it was last seen or last
     * hit; threats are pruned after twice that. LEASH_GRACE is how many ticks the owner may stay
     * outside the combat bounds before the leash takes over.
     */
    public static final int TARGET_MEMORY = 200, LEASH_GRACE = 40;
    public final PathfinderMob owner;
    public final BossDefinition definition;
    public BossState state = BossState.PATROLLING;
    public UUID lastTarget;
    public Vec3 anchor;
    public double radius;
    /**
     * Running counters: the nanos fields add up the time spent scanning and planning;
     * reacquisitions counts a target that is set again after the owner lost it.
     */
    public long scans, pathPlans, pathNanos, scanNanos, transitions, reacquisitions;
    public String decision = "idle";
    /**
     * Time of the next full target scan; threat() zeroes it so the next select() rescans at once.
     */
    private long nextScan;

    public static final class Threat {
        public final UUID id;
        public String origin;
        public double damage;
        public long lastHit;
        Threat(UUID id, String origin, double damage, long tick) { this.id=id; this.origin=origin; this.damage=damage; this.lastHit=tick; }
    }

    /**
     * Insertion order lets the oldest attacker be evicted first once 16 are held.
     */
    private final LinkedHashMap<UUID, Threat> threats = new LinkedHashMap<>();
    /**
     * The list is unmodifiable, but the Threat objects in it are the live, mutable entries.
     */
    public List<Threat> threats() { return List.copyOf(threats.values()); }
    /**
     * lastTick starts at Long.MIN_VALUE so the first select() is never skipped; outsideSince is -1
     * while the owner is inside the combat bounds.
     */
    private long nextPath, routeStarted, alertUntil, lastTick=Long.MIN_VALUE, lastSeen, outsideSince=-1;
    private Vec3 routeProgress;
    private int stalled;
    private boolean returning, leashReturning;
    /**
     * Last m_21213_ stamp already recorded as a threat, so one hit is not counted again on later
     * ticks.
     */
    private long observedAttacker=-1;
    private boolean walking;

    public BossRuntime(PathfinderMob owner) { this.owner=owner; this.definition=BossRegistry.get(owner); }
    private long now() { return owner.m_9236_().m_46467_(); }

    /**
     * A stored tag is reused only when it has "x" and all four values are finite. Otherwise the
     * anchor defaults to the current position and definition radius, then each matching override
     * applies in turn. A stored radius is clamped to 8..128, so 200 becomes 128.
     */
    private void anchor() {
        if (anchor != null) return;
        CompoundTag t = owner.getPersistentData().m_128469_("OlympianBossCore");
        if (t.m_128441_("x") && Double.isFinite(t.m_128459_("x")) && Double.isFinite(t.m_128459_("y")) && Double.isFinite(t.m_128459_("z")) && Double.isFinite(t.m_128459_("radius"))) {
            anchor = new Vec3(t.m_128459_("x"), t.m_128459_("y"), t.m_128459_("z"));
            radius = Mth.m_14008_(t.m_128459_("radius"), 8, 128);
            return;
        }
        anchor = owner.m_20182_();
        radius = definition.territoryRadius();
        if (owner instanceof KyknosFighter k && k.royal.bound()) {
            anchor = Vec3.m_82539_(k.royal.center());
            radius = 16;
        }
        if (owner instanceof OrionEntity o && o.combat.arena.configured) {
            anchor = o.combat.arena.world(o.combat.arena.center);
            radius = o.combat.arena.radius;
        }
        if (owner instanceof AloEntity a) {
            BlockPos center = a.bronze.center();
            if (center != null) { anchor = Vec3.m_82539_(center); radius = 20; }
            else if (a.m_20194_() != null) {
                AloEntity brother = a.combat.encounter().partner(a);
                if (brother != null) {
                    BossRuntime other = BossCore.of(brother);
                    // Twins share the partner's anchor if it is already set, else use the midpoint
                    // of the two positions. The radius stays the definition's radius.
                    anchor = other.anchor != null ? other.anchor : owner.m_20182_().m_82549_(brother.m_20182_()).m_82490_(.5);
                }
            }
        }
        // A non-finite override falls back to the owner's position so the stored tag never holds
        // NaN or infinity.
        if (!Double.isFinite(anchor.f_82479_) || !Double.isFinite(anchor.f_82480_) || !Double.isFinite(anchor.f_82481_)) anchor = owner.m_20182_();
        t.m_128347_("x", anchor.f_82479_); t.m_128347_("y", anchor.f_82480_); t.m_128347_("z", anchor.f_82481_); t.m_128347_("radius", radius); t.m_128405_("revision", 1);
        owner.getPersistentData().m_128365_("OlympianBossCore", t);
    }

    public boolean contains(Vec3 point, boolean patrol) {
        anchor();
        // The patrol radius is the territory radius minus the owner's width, capped at
        // patrolRadius and at least 1. For example, radius 20, width 3 and patrolRadius 12 give
        // 12, while radius 4 and width 5 give 1. The height band is max(12, 0.6r).
        double r = patrol ? Math.max(1, Math.min(radius - owner.m_20205_(), definition.patrolRadius())) : radius;
        return point.m_82546_(anchor).m_165925_() <= r * r && Math.abs(point.f_82480_ - anchor.f_82480_) <= Math.max(12, r * .60);
    }

    public boolean combatContains(Vec3 point) {
        anchor();
        // Combat may carry the owner past the territory radius by an owner-sized
        // margin before the outer leash applies.
        double margin = Math.max(6, owner.m_20205_() * 2);
        // For example, radius 20 and width 2 give a margin of 6, so r is 26, and the height limit
        // is max(12, 12)+4 = 16.
        double r = radius + margin;
        return point.m_82546_(anchor).m_165925_() <= r * r && Math.abs(point.f_82480_ - anchor.f_82480_) <= Math.max(12, radius * .60) + 4;
    }
    /**
     * Home means within max(3, 0.75×width); a width of 6 gives 4.5.
     */
    private boolean nearHome() { return owner.m_20182_().m_82546_(anchor).m_165925_() <= Math.pow(Math.max(3, owner.m_20205_()*0.75),2); }

    public void threat(LivingEntity attacker, double damage, String origin) {
        if (!BossCore.legal(owner, attacker)) return;
        long time = now();
        Threat t = threats.get(attacker.m_20148_());
        // A new attacker starts with zero damage; at 16 entries the oldest is dropped first.
        if (t == null) { if (threats.size() >= 16) threats.remove(threats.keySet().iterator().next()); t = new Threat(attacker.m_20148_(), origin, 0, time); threats.put(t.id, t); }
        // Negative damage adds nothing, and the total is capped at four times m_21233_.
        t.damage = Math.min(owner.m_21233_()*4f, t.damage + Math.max(0, damage)); t.lastHit = time; t.origin = origin;
        nextScan = 0;
    }
    private double score(LivingEntity e) { Threat t=threats.get(e.m_20148_()); // Retaliation fades with time since the last hit; nearer targets and the current target are preferred.
        // Example: last hit 100 ticks ago with 50 damage gives 80−15 = 65, plus min(40, 10) = 10,
        // so 75. A distance of 10 makes 65, and being the last target adds 12.
        double retaliation=t==null?0:Math.max(0,80-(now()-t.lastHit)*.15)+Math.min(40,t.damage*.2); return retaliation-Math.sqrt(owner.m_20280_(e))+(e.m_20148_().equals(lastTarget)?12:0); }
    /**
     * A sighting refreshes lastSeen. Without one, the target counts only within TARGET_MEMORY of
     * the later of lastSeen and its last hit.
     */
    private boolean remembered(LivingEntity e) { if (!BossCore.legal(owner,e)) return false; if (owner.m_142582_(e)){lastSeen=now();return true;} Threat t=threats.get(e.m_20148_()); return now()-Math.max(lastSeen,t==null?Long.MIN_VALUE:t.lastHit)<=TARGET_MEMORY; }
    /**
     * Detection range is the attribute value, at least 8, but never beyond the territory radius;
     * the target must also stand inside the territory and be in sight.
     */
    private boolean discoverable(LivingEntity e) { double range=Math.min(radius,Math.max(8,owner.m_21133_(Attributes.f_22277_))); return BossCore.legal(owner,e)&&contains(e.m_20182_(),false)&&owner.m_20280_(e)<=range*range&&owner.m_142582_(e); }

    public LivingEntity select() {
        anchor();
        // Repeat calls in the same tick return the current target without running the logic again.
        if (lastTick == now()) return owner.m_5448_();
        lastTick = now();
        BossState presentation = BossCore.presentation(owner);
        if (presentation != null) { publish(presentation); return null; }
        if (owner.m_21525_()) return owner.m_5448_();
        ServerLevel level=(ServerLevel)owner.m_9236_();
        // Once the owner has been outside the combat bounds for LEASH_GRACE ticks, leashReturning
        // latches until it is back inside, and each call clears combat and heads home.
        boolean outside=!combatContains(owner.m_20182_()); if(!outside){outsideSince=-1;leashReturning=false;} else if(outsideSince<0)outsideSince=now(); if(outside&&now()-outsideSince>=LEASH_GRACE)leashReturning=true; if(leashReturning){clearCombat("outer_leash"); startReturn();publish(BossState.RETURNING);return null;}
        // A changed stamp marks a new hit, recorded with zero damage as retaliation.
        LivingEntity attacker=owner.m_21188_(); long stamp=owner.m_21213_(); if(stamp!=observedAttacker&&BossCore.legal(owner,attacker)){observedAttacker=stamp; threat(attacker,0,"retaliation");}
        // A partner hit within 100 ticks by someone not yet tracked adds that attacker as a
        // threat.
        if (owner instanceof AloEntity a && a.m_20194_()!=null) { AloEntity brother=a.combat.encounter().partner(a); if(brother!=null&&brother.m_6084_()){ LivingEntity b=brother.m_21188_(); if(BossCore.legal(owner,b)&&brother.f_19797_-brother.m_21213_()<100&&!threats.containsKey(b.m_20148_())) threat(b,0,"twin_retaliation"); } }
        LivingEntity current = owner.m_5448_();
        // If the owner's current target is not legal, the remembered target is looked up by UUID.
        if (!BossCore.legal(owner,current) && lastTarget != null && level.m_8791_(lastTarget) instanceof LivingEntity remembered) current=remembered;
        if (!remembered(current)) current = null;
        if (now() >= nextScan) {
            long begin = System.nanoTime(); nextScan = now()+definition.scanInterval(); scans++;
            // Threats are pruned once older than 2×TARGET_MEMORY, or when the entity no longer
            // resolves or is not legal.
            threats.entrySet().removeIf(x -> { if(now()-x.getValue().lastHit<=TARGET_MEMORY*2){Entity temp=level.m_8791_(x.getKey()); if(temp instanceof LivingEntity l&&BossCore.legal(owner,l))return false;} return true;});
            LivingEntity best = current; double bestScore = best == null ? -Double.MAX_VALUE : score(best);
            // A challenger must beat the best score by more than 4, so near-equal targets do not
            // flip back and forth.
            for (Threat t : threats.values()) if (level.m_8791_(t.id) instanceof LivingEntity e && BossCore.legal(owner, e) && (owner.m_142582_(e) || now()-t.lastHit<=TARGET_MEMORY)) { double s=score(e); if (s > bestScore+4) { best=e; bestScore=s; } }
            var candidates=definition.huntsCreatures()?level.m_6443_(LivingEntity.class, owner.m_20191_().m_82400_(Math.min(radius,48)), this::discoverable):level.m_6907_();
            for (LivingEntity e : candidates) if(discoverable(e)){ double s=score(e); if(s>bestScore+4){best=e;bestScore=s;}}
            current = best; scanNanos += System.nanoTime()-begin;
        }
        // Losing a target away from home, or standing outside the territory, starts a return;
        // returning ends once near home.
        if (current == null) { boolean lost=lastTarget!=null; clearCombat("target_unavailable"); if((lost&&!nearHome())||!contains(owner.m_20182_(),false)) startReturn(); if(returning&&nearHome()) returning=false; publish(returning?BossState.RETURNING:BossState.PATROLLING); return null; }
        // A new target, or a switch from walking or returning, stops navigation; a new target also
        // gives 6 ticks of ALERT.
        boolean changed=!current.m_20148_().equals(lastTarget); if(changed||returning||walking){owner.m_21573_().m_26573_(); walking=false; nextPath=0;} if(changed){alertUntil=now()+6; lastSeen=now(); lastTarget=current.m_20148_();}
        if(owner.m_5448_()!=current&&!changed) reacquisitions++; returning=false; decision="tracking"; owner.m_6710_(current); publish(now()<alertUntil?BossState.ALERT:BossState.COMBAT); return current;
    }

    /**
     * Navigation is stopped only when a return begins, so a return already under way keeps its
     * route.
     */
    private void startReturn() { if(!returning){owner.m_21573_().m_26573_();walking=false;nextPath=0;} returning=true; }
    /**
     * Disengage and route reset happen only if a target was actually held.
     */
    private void clearCombat(String reason) { owner.m_6710_(null); decision=reason; if(lastTarget!=null){BossCore.disengage(owner);lastTarget=null;walking=false;nextPath=0;} }

    public boolean idle() {
        anchor(); if (BossCore.presentation(owner) != null || owner.m_21525_() || owner.m_5448_() != null) return false; long time=now();
        // A route ends when navigation finishes, after 240 ticks, or after 45 calls moving 0.3
        // blocks or less (0.09 squared). The next pause is 10 ticks when returning, else pauseMin
        // plus a random part of pauseRange.
        if (walking) { double progress=owner.m_20182_().m_82546_(routeProgress).m_165925_(); if(progress>.09){routeProgress=owner.m_20182_();stalled=0;} else stalled++; if(!owner.m_21573_().m_26571_()&&time-routeStarted<240&&stalled<45) return true; owner.m_21573_().m_26573_(); walking=false; nextPath=time+(returning?10:definition.pauseMin()+owner.m_217043_().m_188503_(definition.pauseRange())); }
        if (time >= nextPath && owner.m_20096_()) {
            // Setting the retry time first means a failed plan is tried again after 40 ticks.
            nextPath=time+40; long begin=System.nanoTime();
            try {
                for (int i=0;i<4;i++) {
                    // Returning tries the anchor first, then points at 120° steps, max(2,
                    // 0.7×width) from it. Patrol picks a random direction 3 to 8 blocks away.
                    Vec3 p; if(returning){ double angle=i*Math.PI*2/3; p=i==0?anchor:anchor.m_82520_(Math.cos(angle)*Math.max(2,owner.m_20205_()*.7),0,Math.sin(angle)*Math.max(2,owner.m_20205_()*.7)); }else{ double angle=owner.m_217043_().m_188500_()*Math.PI*2, distance=3+owner.m_217043_().m_188500_()*5; p=owner.m_20182_().m_82520_(Math.sin(angle)*distance,0,Math.cos(angle)*distance); }
                    if (!contains(p, !returning) || !owner.m_9236_().m_46805_(BlockPos.m_274446_(p))) continue; pathPlans++;
                    Path path=owner.m_21573_().m_26524_(p.f_82479_,p.f_82480_,p.f_82481_,0);
                    if (path!=null&&path.m_77403_()&&path.m_77398_()!=0) { boolean safe=true; boolean entered=contains(owner.m_20182_(),false); double outerLimit=owner.m_20182_().m_82546_(anchor).m_165924_()+owner.m_20205_()+1;
                        // Each node must be inside the territory. On a return, nodes may lie
                        // outside only before the path first enters it, no farther out than the
                        // start distance plus width plus 1, and within the height band. A drop of
                        // more than 1 between nodes rejects the path.
                        for(int node=0;node<path.m_77398_();node++){ Vec3 q=path.m_77382_(owner,node); boolean inside=contains(q,false); if(!inside&&(!returning||entered||q.m_82546_(anchor).m_165924_()>outerLimit||Math.abs(q.f_82480_-anchor.f_82480_)>Math.max(12,radius*.60))){safe=false;break;} entered|=inside; if(node>0&&path.m_77375_(node-1).f_77272_-path.m_77375_(node).f_77272_>1){safe=false;break;} }
                        // The owner's box is moved to the last node at the floor height computed
                        // there, to test where it would stand.
                        Vec3 node=path.m_77382_(owner,path.m_77398_()-1); double floor=WalkNodeEvaluator.m_77611_(owner.m_9236_(),path.m_77395_().m_77288_()); Vec3 goal=new Vec3(node.f_82479_,floor,node.f_82481_); AABB box=owner.m_20191_().m_82383_(goal.m_82546_(owner.m_20182_()));
                        // The goal box must be free while the box 0.15 lower is not, so the owner
                        // lands on something.
                        if(safe&&owner.m_9236_().m_45756_(owner,box)&&!owner.m_9236_().m_45756_(owner,box.m_82386_(0,-.15,0))&&!owner.m_9236_().m_46855_(box)&&owner.m_21573_().m_26536_(path,definition.patrolSpeed())){walking=true;routeStarted=time;routeProgress=owner.m_20182_();stalled=0;return true;}
                    }
                }
                return false;
            } finally { pathNanos += System.nanoTime()-begin; }
        }
        // About every 40 ticks, staggered by entity id, the owner looks at a point 5 blocks ahead
        // within ±25° of its heading.
        if (time % 40 == (owner.m_19879_()%40)) { double yaw=Math.toRadians(owner.m_146908_()+owner.m_217043_().m_188503_(51)-25); owner.m_21563_().m_24950_(owner.m_20185_()-Math.sin(yaw)*5,owner.m_20188_(),owner.m_20189_()+Math.cos(yaw)*5,5,5); }
        return false;
    }

    /**
     * A new attempt forgets every attacker, the remembered target, the leash and any return or
     * patrol route; the home anchor is kept. The last recorded hit counts as already seen.
     */
    public void resetAttempt() {
        threats.clear(); lastTarget=null; owner.m_6710_(null); owner.m_21573_().m_26573_();
        walking=false; returning=false; leashReturning=false; outsideSince=-1; stalled=0;
        nextScan=0; nextPath=0; alertUntil=0; lastTick=Long.MIN_VALUE; observedAttacker=owner.m_21213_();
        decision="reset_attempt"; publish(BossState.PATROLLING);
    }

    /**
     * Presentation states are published as they are; with none, nothing changes.
     */
    public void observePresentation() { anchor(); BossState p=BossCore.presentation(owner); if(p!=null) publish(p); }
    /**
     * A change syncs at once; an unchanged state syncs again whenever f_19797_ is a multiple of
     * 40.
     */
    private void publish(BossState next) { if(state!=next){state=next;transitions++;BossCoreNetwork.sync(owner,this);} else if(owner.f_19797_%40==0)BossCoreNetwork.sync(owner,this); }
}
