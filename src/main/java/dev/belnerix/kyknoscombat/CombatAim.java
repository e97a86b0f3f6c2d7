/*
 * Estimates a target's horizontal velocity from a five-slot ring of timed positions and turns a
 * KyknosFighter's yaw toward where the target is predicted to be. observe() has to run regularly
 * to keep the history and the smoothed velocity current. track() reads that velocity, leads the
 * target by an amount that depends on the attack phase, corrects THRUST aim by the blade offset,
 * and limits each turn by turnRate and a turning budget per hit window.
 */
package dev.belnerix.kyknoscombat;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class CombatAim {
    /**
     * The value -1 in targetId, serial and window means nothing is recorded yet; spent holds the
     * degrees turned in the current hit window.
     */
    private final Vec3[] history = new Vec3[5]; private final long[] times = new long[5]; private int cursor, targetId = -1, serial = -1, window = -1; private long sampledAt; private Vec3 previous = Vec3.f_82478_, velocity = Vec3.f_82478_; private float spent;
    public Vec3 velocity() { return velocity; }

    public void observe(LivingEntity target, long now) {
        // The history is kept here, but clearing targetId makes the next observed target mismatch
        // and reset it.
        if (target == null) { targetId = -1; velocity = Vec3.f_82478_; return; }
        Vec3 current = target.m_20182_(); long dt = now - sampledAt;
        // The history resets on a new target, on a gap outside 1..4, or on a jump whose m_82557_
        // from the last position exceeds 9.0.
        if (target.m_19879_() != targetId || dt <= 0 || dt > 4 || current.m_82557_(previous) > 9.0) { velocity = Vec3.f_82478_; Arrays.fill(history, null); cursor = 0; }
        // Before the write, cursor holds the oldest entry, so cursor + 1 is four samples back; one
        // sample per time unit gives the motion over 4.
        int old = (cursor + 1) % history.length;
        if (history[old] != null && now > times[old]) {
            // The vertical part is zeroed and the sample capped at 0.40 before it is mixed into
            // velocity with factor 0.55; no sample is taken until four earlier entries exist.
            Vec3 sample = current.m_82546_(history[old]).m_82490_(1.0 / (now - times[old]));
            sample = new Vec3(sample.f_82479_, 0, sample.f_82481_);
            if (sample.m_82553_() > 0.40) sample = sample.m_82541_().m_82490_(0.40);
            velocity = velocity.m_165921_(sample, 0.55);
        }
        history[cursor] = current; times[cursor] = now; cursor = (cursor + 1) % history.length; targetId = target.m_19879_(); previous = current; sampledAt = now;
    }

    public static float turnRate(KyknosFighter kyknos, ActionCatalog.Definition definition, double age) {
        if (definition == null) return 16.0F;
        // Strong-locked attacks turn fast during windup and barely turn while active.
        if (!kyknos.strongLocked()) return definition.turnAt(age);
        return age < definition.activeStart() ? 28.0F : definition.active(age) ? 5.5F : definition.turnAt(age);
    }

    public void track(KyknosFighter kyknos, LivingEntity target, ActionCatalog.Definition definition, double age) {
        boolean attack = definition != null && definition.attack();
        int active = attack ? definition.hitWindow(age) : -1;
        // A new action serial resets both the window and its turning budget.
        if (serial != kyknos.actions.serial()) { serial = kyknos.actions.serial(); window = -1; spent = 0; }
        if (active >= 0 && active != window) { window = active; spent = 0; }
        // Lead is 1.0 with no definition. During an attack windup it is the time left to
        // activeStart plus one, capped at 5: activeStart 10 at age 7 gives 4, at age 2 gives 5.
        // Inside a hit window it is 1.2, and otherwise 0.
        double lead = definition == null ? 1.0 : attack && age < definition.activeStart() ?
                Math.min(5.0, definition.activeStart() - age + 1.0) : active >= 0 ? 1.2 : 0.0;
        Vec3 predicted = target.m_20182_().m_82549_(velocity.m_82490_(lead));
        Vec3 direction = predicted.m_82546_(kyknos.m_20182_());
        float desired = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        if (attack && definition.action() == ActionCatalog.Action.THRUST && age < definition.activeEnd()) {
            // The blade pose is sampled 1.25 after the first window starts, converted to world
            // time by speed. The fraction is where the target's distance less 0.35 falls along the
            // heel-to-tip span scaled by 1.9, clamped to 0.15–0.85. The angle of that point is
            // then added.
            double duration = definition.windows()[0].start() + 1.25;
            WeaponSocket.Blade blade = WeaponSocket.localBlade(kyknos.serverRig().world(kyknos.poseState(),
                    kyknos.actions.started() + duration / kyknos.actions.speed()), kyknos.weaponProfile());
            Vec3 handle = blade.heel().m_82490_(1.9F), point = blade.tip().m_82490_(1.9F);
            double fraction = Mth.m_14008_((direction.m_165924_() - 0.35 - handle.m_165924_())
                    / Math.max(0.1, point.m_165924_() - handle.m_165924_()), 0.15, 0.85);
            Vec3 aim = handle.m_165921_(point, fraction); desired += (float) Math.toDegrees(Math.atan2(aim.f_82479_, aim.f_82481_));
        }
        float rate = turnRate(kyknos, definition, age);
        // Inside a hit window the budget is 26 when strong-locked, 10 for HEAVY and 18 otherwise,
        // minus spent. Example: 18 with 15 spent allows at most 3.
        if (active >= 0) rate = Math.min(rate, Math.max(0,
                (kyknos.strongLocked() ? 26 : definition.action() == ActionCatalog.Action.HEAVY ? 10 : 18) - spent));
        // The difference goes through Mth.m_14177_ before it is clamped to ±rate.
        float step = Mth.m_14036_(Mth.m_14177_(desired - kyknos.m_146908_()), -rate, rate);
        if (active >= 0) spent += Math.abs(step);
        float yaw = kyknos.m_146908_() + step;
        // The same yaw is written to all three fields so they stay in step.
        kyknos.m_146922_(yaw); kyknos.f_20883_ = yaw; kyknos.f_20885_ = yaw;
    }
}
