/*
 * Runs one of the boss's periodic ranged attacks. Every INTERVAL ticks, outside the SWORD state,
 * it either grows a serpent from the boss's palm toward the current target, or launches an eagle
 * or goat (animal 1 or 2) that homes on the target locked at launch. The boss calls tick() each
 * tick; it schedules attacks through next, steers head and velocity, rebuilds spine, and applies
 * bites or a single charge hit. It publishes as it goes, so visual() can write the state into a
 * tag. begin() or resume() sets the schedule; clear() ends any attack in flight but keeps that
 * schedule.
 */
package dev.belnerix.coeus;

import dev.belnerix.protection.GuardLife;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CoeusSerpent {
    /**
     * Timings in ticks: a new attack every 100 ticks, a 12-tick windup before the body appears,
     * the attack ends at tick 90, and bites are at least 20 ticks apart; the spine holds
     * SEGMENTS+1 points.
     */
    public static final int INTERVAL = 100, WINDUP = 12, LIFETIME = 90,
            BITE_INTERVAL = 20, SEGMENTS = 48;
    public static final double MAX_LENGTH = 16.0;
    private final CoeusEntity boss;
    /**
     * start holds Long.MIN_VALUE while no attack runs; lastBite keeps that sentinel until a bite
     * lands and is only written out for clients.
     */
    private long next, start = Long.MIN_VALUE, nextBite, lastBite = Long.MIN_VALUE;
    private Vec3 head = Vec3.f_82478_, velocity = Vec3.f_82478_;
    private int animal;
    private UUID locked;
    private final List<Vec3> spine = new ArrayList<>();

    public CoeusSerpent(CoeusEntity boss) {
        this.boss = boss;
    }

    private long now() {
        return boss.m_9236_().m_46467_();
    }

    public void begin() {
        clear();
        next = now() + INTERVAL;
    }

    public void clear() {
        start = Long.MIN_VALUE;
        spine.clear();
        velocity = Vec3.f_82478_;
        lastBite = Long.MIN_VALUE;
        locked = null;
    }

    /**
     * Clamps a saved countdown to 1..INTERVAL, so a stale or zero value still leaves the attack at
     * least one tick away and never more than one interval away.
     */
    public void resume(long remaining) {
        clear();
        next = now() + Math.max(1, Math.min(INTERVAL, remaining));
    }

    public long remaining() {
        return Math.max(1, next - now());
    }

    /**
     * Stays true for the full INTERVAL after launch, longer than LIFETIME, so ticks 90 to 99 still
     * reach tick() and publish an empty spine.
     */
    public boolean active() {
        return start != Long.MIN_VALUE && now() - start < INTERVAL;
    }

    public List<Vec3> points() {
        return List.copyOf(spine);
    }

    /**
     * World position of the boss's hand, where the serpent is rooted. seated is a 0..1 blend eased
     * by smoothstep that lowers the hand 1.2 and moves it 0.12 forward; age is ticks over 20, so
     * OBSERVING eases in over 0.7 s and RISING eases out over 1 s. For example, seated 0.25 eases
     * to 0.156, giving local y 3.94.
     */
    public Vec3 palm() {
        CoeusCombat.State state = boss.combat.state();
        double seated = 0;
        double age = (now() - boss.combat.visualStateStart()) / 20.0;
        if (state == CoeusCombat.State.OBSERVING) seated = Math.min(1, age / 0.7);
        else if (state == CoeusCombat.State.RISING) seated = 1 - Math.min(1, age);
        seated = seated * seated * (3.0 - 2.0 * seated);
        Vec3 local = new Vec3(-1.125, 4.125 - 1.2 * seated, 1.3 + 0.12 * seated);
        if (state == CoeusCombat.State.SUMMONING) {
            // During SUMMONING, u rises over the first 0.7 s and falls over the 0.35 s before age
            // 2 s; at age 1.8 s it is min(2.57, 0.571) = 0.571 before easing.
            double u = Math.max(0, Math.min(1, Math.min(age / 0.7, (2.0 - age) / 0.35)));
            u = u * u * (3.0 - 2.0 * u);
            local = local.m_165921_(new Vec3(-1.375, 5.125, 0.75), u);
        }
        return boss.m_20182_().m_82549_(local.m_82524_((float) Math.toRadians(-boss.m_146908_())));
    }

    public void tick(LivingEntity target) {
        if (!boss.combat.active()) {
            clear();
            return;
        }
        // The next attack is scheduled even with no target, so a missed launch waits a full
        // interval.
        if (boss.combat.state() != CoeusCombat.State.SWORD && now() >= next) {
            next = now() + INTERVAL;
            clear();
            if (target != null) {
                start = now();
                // A random value from 0 to 2 picks serpent, eagle or goat; the stored UUID pins an
                // animal to this target for its whole flight.
                animal = boss.m_217043_().m_188503_(3);
                locked = target.m_20148_();
                head = palm();
                nextBite = now() + WINDUP;
                boss.publish();
            }
        }
        if (!active()) return;
        // Animals look up the locked UUID each tick and ignore the passed target; if that entity
        // is gone, target becomes null and the check below ends the attack.
        if (animal != 0) target = locked == null ? null : ((ServerLevel) boss.m_9236_()).m_8791_(locked) instanceof LivingEntity living ? living : null;
        long age = now() - start;
        // Losing the target inside the live window ends the attack at once. During windup and the
        // post-lifetime tail, the spine is just kept empty and state is published every other
        // tick.
        if (age < WINDUP || age >= LIFETIME || target == null || !target.m_6084_() || target.m_213877_() || target.m_9236_() != boss.m_9236_()) {
            if (age >= WINDUP && age < LIFETIME) {
                clear();
                boss.publish();
            } else {
                spine.clear();
                if (now() % 2 == 0) boss.publish();
            }
            return;
        }
        if (animal != 0) {
            charge(target, age);
            return;
        }
        Vec3 origin = palm();
        // Aims at the target's centre, led by three ticks of its velocity; each step is at most
        // 0.72, and velocity moves 48% toward it, which smooths turns.
        Vec3 aim = target.m_20191_().m_82399_().m_82549_(target.m_20184_().m_82490_(3));
        Vec3 delta = aim.m_82546_(head);
        Vec3 desired = delta.m_82541_().m_82490_(Math.min(0.72, delta.m_82553_()));
        velocity = velocity.m_165921_(desired, 0.48);
        Vec3 newHead = head.m_82549_(velocity);
        // Reach grows 0.6 per tick after windup: 0.6 at age 12, 5.4 at age 20, and capped at 15.25
        // from age 37.
        double reachLimit = Math.min(15.25, Math.max(0.1, (age - WINDUP + 1) * 0.6));

        // Clamp the head to the reach the serpent has grown to so far.
        Vec3 toHead = newHead.m_82546_(origin);
        if (toHead.m_82553_() > reachLimit - 0.12) {
            newHead = origin.m_82549_(toHead.m_82541_().m_82490_(Math.max(0.05, reachLimit - 0.12)));
        }

        Vec3 delta2 = newHead.m_82546_(origin);
        Vec3 forward = delta2.m_82541_();
        // Builds a frame around the palm-to-head line; if that line is vertical, its cross product
        // with world up vanishes, so the x axis is used as side.
        Vec3 side = forward.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 0.001) side = new Vec3(1, 0, 0);
        side = side.m_82541_();
        Vec3 up = side.m_82537_(forward).m_82541_();
        spine.clear();
        double length = 0;
        Vec3 previous = origin;
        for (int i = 0; i <= SEGMENTS; i++) {
            // Each point lies on the straight palm-to-head line, offset up to 0.58 sideways and
            // 0.23 vertically. The sin(pi*s) envelope is zero at s = 0 and s = 1, so both ends
            // stay pinned while the age terms make the waves travel.
            double s = i / (double) SEGMENTS;
            double envelope = Math.sin(Math.PI * s);
            double wave = Math.sin(s * Math.PI * 3.5 - age * 0.2);
            Vec3 point = origin.m_165921_(newHead, s)
                    .m_82549_(side.m_82490_(envelope * wave * 0.58))
                    .m_82549_(up.m_82490_(envelope * Math.sin(s * Math.PI * 2.5 - age * 0.15) * 0.23));
            if (i > 0) length += previous.m_82554_(point);
            spine.add(point);
            previous = point;
        }

        // Shrink the spine toward the palm so its arc length stays within the current reach.
        if (length > reachLimit) {
            // Point 0 is the palm, so it is skipped; scaling about the palm pulls the head in as
            // well.
            double scale = reachLimit / length;
            for (int i = 1; i < spine.size(); i++) spine.set(i, origin.m_82549_(spine.get(i).m_82546_(origin).m_82490_(scale)));
        }

        Vec3 oldHead = head;
        // The head is taken from the final spine, so the next tick steers from the clamped, shrunk
        // position.
        head = spine.get(spine.size() - 1);

        // Jaw sweep uses previous and current head, so fast bodies cannot tunnel between ticks.
        if (now() >= nextBite) {
            AABB hitbox = target.m_20191_().m_82400_(0.32);
            // The jaw points from the third-to-last point to the head; its tip lies 0.55 beyond
            // the head and must be within 16 blocks of the palm.
            Vec3 jaw = head.m_82546_(spine.get(spine.size() - 3)).m_82541_();
            Vec3 jawTip = head.m_82549_(jaw.m_82490_(0.55));
            if (origin.m_82557_(jawTip) <= MAX_LENGTH * MAX_LENGTH
                    && (hitbox.m_82390_(jawTip) || hitbox.m_82371_(oldHead.m_82549_(jaw.m_82490_(0.55)), jawTip).isPresent())) {
                // A bite starts a 20-tick cooldown, and it heals the boss 1% of its max health
                // only if the target's health plus absorption actually fell.
                nextBite = now() + BITE_INTERVAL;
                lastBite = now();
                float before = GuardLife.health(target) + target.m_6103_();
                boolean struck = target.m_6469_(new CoeusDamage(boss, CoeusDamage.Kind.SERPENT),
                        (float) CoeusRules.serpentDamage(boss.m_21233_(), target.m_21233_()));
                if (struck && boss.combat.active() && GuardLife.health(target) + target.m_6103_() < before) boss.combat.copies.restore(boss.m_21233_() * 0.01F, false, false);
                if (!boss.combat.active()) {
                    clear();
                    return;
                }
            }
        }
        if (now() % 2 == 0) boss.publish();
    }

    /**
     * Eagles move faster than goats (0.98 against 0.82 per tick); both turn with 34% smoothing and
     * aim two ticks ahead. A hit is the head inside the inflated hitbox, or the step from the old
     * head crossing it.
     */
    private void charge(LivingEntity target, long age) {
        Vec3 aim = target.m_20191_().m_82399_().m_82549_(target.m_20184_().m_82490_(2));
        Vec3 oldHead = head;
        Vec3 delta = aim.m_82546_(head);
        double speed = animal == 1 ? 0.98 : 0.82;
        Vec3 desired = delta.m_82541_().m_82490_(Math.min(speed, delta.m_82553_()));
        velocity = velocity.m_165921_(desired, 0.34);
        head = head.m_82549_(velocity);
        AABB hitbox = target.m_20191_().m_82400_(animal == 1 ? 0.38 : 0.48);
        if (!hitbox.m_82390_(head) && hitbox.m_82371_(oldHead, head).isEmpty()) {
            if (now() % 2 == 0) boss.publish();
            return;
        }
        int kind = animal;
        // Ending the attack before dealing damage means a charge hits at most once; the eagle
        // deals 10% and the goat 3% of the boss's max health.
        clear();
        boss.publish();
        float before = GuardLife.health(target) + target.m_6103_();
        boolean struck = target.m_6469_(new CoeusDamage(boss,
                kind == 1 ? CoeusDamage.Kind.EAGLE : CoeusDamage.Kind.GOAT),
                boss.m_21233_() * (kind == 1 ? 0.10f : 0.03f));
        // Only a hit that lowered health plus absorption on a living, non-immune target marks the
        // participant for 100 ticks and sends a player the matching message.
        if (struck && boss.combat.active() && target.m_6084_() && GuardLife.health(target) + target.m_6103_() < before && !CoeusEffects.immune(target)) {
            CoeusParticipant row = boss.combat.participant(target.m_20148_());
            if (row != null) {
                if (kind == 1) row.eagleUntil = now() + 100L;
                else row.goatUntil = now() + 100L;
                if (target instanceof ServerPlayer player) player.m_5661_(Component.m_237115_(kind == 1 ? "message.belnerix.coeus.eagle" : "message.belnerix.coeus.goat").m_130940_(ChatFormatting.LIGHT_PURPLE), true);
            }
        }
    }

    /**
     * Writes nothing while idle. Head and spine are stored relative to the boss, with each spine
     * point as an x, y, z list; the current tick is included so the receiver can age the wave and
     * the bite.
     */
    public void visual(CompoundTag tag) {
        if (!active()) return;
        tag.m_128356_("SerpentStart", start);
        tag.m_128356_("SerpentBite", lastBite);
        tag.m_128356_("SerpentTick", now());
        tag.m_128405_("AnimalKind", animal);
        Vec3 local = head.m_82546_(boss.m_20182_());
        tag.m_128347_("AnimalX", local.f_82479_);
        tag.m_128347_("AnimalY", local.f_82480_);
        tag.m_128347_("AnimalZ", local.f_82481_);
        tag.m_128347_("AnimalVX", velocity.f_82479_);
        tag.m_128347_("AnimalVY", velocity.f_82480_);
        tag.m_128347_("AnimalVZ", velocity.f_82481_);
        ListTag points = new ListTag();
        for (Vec3 p : spine) {
            ListTag pair = new ListTag();
            pair.add(DoubleTag.m_128500_(p.f_82479_ - boss.m_20185_()));
            pair.add(DoubleTag.m_128500_(p.f_82480_ - boss.m_20186_()));
            pair.add(DoubleTag.m_128500_(p.f_82481_ - boss.m_20189_()));
            points.add(pair);
        }
        tag.m_128365_("SerpentSpine", points);
    }
}
