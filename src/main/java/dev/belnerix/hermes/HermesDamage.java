/*
 * Tracks each damage application against a living entity as a frame on a per-thread stack, so a
 * later settle can scale the amount and end can run follow-up effects. begin pushes a frame that
 * captures the victim's m_6103_ value, whether the hit is penalized and a speed bonus. The
 * LivingDamageEvent handler attaches the event to the matching frame, settle fixes the scaled
 * amount once, and end pops the top frame, gives back half of any drop in the captured value for
 * penalized hits, and notifies HermesPowers. Calls go begin, settle, end for the same victim and
 * source; any leftover frames on the ticking thread are cleared at each server tick start.
 */
package dev.belnerix.hermes;

import dev.belnerix.brazen.BrazenDamage;
import dev.belnerix.combat.TrueDamageSettlement;
import dev.belnerix.orionextras.EyeHounds;
import dev.belnerix.twins.TwinsRelicDamage;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class HermesDamage {
    /**
     * Projectile persistent-data keys: SHOT holds the penalized flag and OWNER the launching
     * player's UUID.
     */
    private static final String SHOT = "belnerix:hermes_shot_airborne";
    private static final String OWNER = "belnerix:hermes_shot_owner";

    /**
     * One damage application, matched by identity of victim and source; settled, accepted, result
     * and event are filled in later.
     */
    private static final class Frame {
        final LivingEntity target;
        final DamageSource source;
        final float absorption;
        final boolean half;
        final float speed;
        boolean settled;
        boolean accepted;
        float result;
        LivingDamageEvent event;

        Frame(LivingEntity victim, DamageSource cause) {
            this.target = victim;
            this.source = cause;
            // Captured before damage is applied, so end can compare it with the value afterwards.
            this.absorption = victim.m_6103_();
            this.half = penalized(cause);
            // Projectiles use the bonus stored when they were stamped, direct player damage
            // computes it now, and anything else gets 0.
            this.speed = cause.m_7640_() instanceof Projectile arrow
                    ? arrow.getPersistentData().m_128457_(HermesBootsItem_TITAN_SPEED)
                    : cause.m_7639_() instanceof Player p ? speedBonus(p) : 0f;
        }
    }

    private static final String HermesBootsItem_TITAN_SPEED = "TitanSpeedBonus";
    /**
     * Per-thread stack, so nested begin calls each get their own frame with the newest on top.
     */
    private static final ThreadLocal<Deque<Frame>> FRAMES =
            ThreadLocal.withInitial(ArrayDeque::new);

    private HermesDamage() {}

    public static void launch(Projectile projectile, Entity owner) {
        // Client side and non-player owners are ignored, and a projectile already stamped for this
        // player keeps its first values.
        if (projectile.m_9236_().f_46443_ || !(owner instanceof Player p)) return;
        CompoundTag tag = projectile.getPersistentData();
        if (tag.m_128403_(OWNER) && tag.m_128342_(OWNER).equals(p.m_20148_())) return;
        tag.m_128362_(OWNER, p.m_20148_());
        tag.m_128379_(SHOT, HermesPowers.penalizedFlight(p));
        tag.m_128350_(HermesBootsItem_TITAN_SPEED, speedBonus(p));
    }

    public static boolean penalized(DamageSource source) {
        // EyeHounds sources carry their own airborne flag; a projectile with a player attacker is
        // stamped here if it was not yet, so its flag reflects that player's state at this point.
        if (source instanceof EyeHounds.Source hound) return hound.airborne;
        if (source.m_7640_() instanceof Projectile projectile) {
            if (source.m_7639_() instanceof Player p) launch(projectile, p);
            // Unstamped projectiles, with no OWNER, are never penalized.
            return projectile.getPersistentData().m_128403_(OWNER)
                    && projectile.getPersistentData().m_128471_(SHOT);
        }
        if (source.m_7639_() instanceof Player p) {
            // A snapshot source's airborne flag counts; otherwise the attacker's current flight
            // state decides.
            return (source instanceof HermesDamageSnapshot snapshot && snapshot.hermes$airborne())
                    || HermesPowers.penalizedFlight(p);
        }
        return false;
    }

    public static float speedBonus(Player p) {
        // Half the gain of m_21133_ over base (m_21172_), clamped to 0..0.30: a ratio of 1.4 gives
        // 0.20, and 1.8 gives 0.40, capped to 0.30. It is 0 with no titan level or a non-positive
        // base.
        if (HermesPowers.titan(p) <= 0) return 0f;
        double base = p.m_21172_(Attributes.f_22279_);
        return base > 0 ? (float) Math.max(0, Math.min(0.30,
                ((p.m_21133_(Attributes.f_22279_) / base) - 1.0) * 0.5)) : 0f;
    }

    public static void begin(LivingEntity victim, DamageSource cause) {
        // Client calls push nothing, so settle and end find no frame there.
        if (victim.m_9236_().f_46443_) return;
        FRAMES.get().push(new Frame(victim, cause));
    }

    private static Frame frame(LivingEntity victim, DamageSource source) {
        // ArrayDeque push adds at the head and iteration starts there, so the newest matching
        // frame wins.
        for (Frame candidate : FRAMES.get()) {
            if (candidate.target == victim && candidate.source == source) return candidate;
        }
        return null;
    }

    /**
     * Runs at highest priority and receives canceled events, so the event is recorded either way;
     * settle and end read its cancel state when they run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void event(LivingDamageEvent event) {
        Frame frame = frame(event.getEntity(), event.getSource());
        if (frame != null) frame.event = event;
    }

    private static void absorption(Frame frame) {
        if (!frame.half) return;
        float current = frame.target.m_6103_();
        // Only a drop gives anything back, and half of it: 8 before and 2 after sets 5.
        if (current < frame.absorption) {
            frame.target.m_7911_(current + ((frame.absorption - current) * 0.5f));
        }
    }

    public static float settle(LivingEntity victim, DamageSource source, float amount) {
        Frame frame = frame(victim, source);
        if (frame == null) return amount;
        // Later calls return at most the first result, so they can lower the amount but never
        // raise it.
        if (frame.settled) return Math.min(amount, frame.result);
        frame.settled = true;
        // A canceled event settles to 0 and leaves accepted false.
        if (frame.event != null && frame.event.isCanceled()) return frame.result = 0;
        frame.accepted = Float.isFinite(amount) && amount > 0;
        // Halving and speed combine: penalized with speed 0.2 gives 0.5 times 1.2, which is 0.6,
        // so 10 becomes 6; TrueDamageSettlement.scaleFixed gets the same factor whenever it is not
        // 1.
        float factor = (frame.half ? 0.5f : 1f) * (1f + frame.speed);
        if (factor != 1f) TrueDamageSettlement.scaleFixed(victim, source, factor);
        // Non-finite or non-positive amounts pass through unscaled.
        return frame.result = Float.isFinite(amount) && amount > 0 ? amount * factor : amount;
    }

    public static void end(LivingEntity victim, DamageSource source) {
        if (victim.m_9236_().f_46443_) return;
        Deque<Frame> active = FRAMES.get();
        Frame frame = active.peek();
        // Only the top frame can end; a mismatch leaves the stack as it is.
        if (frame == null || frame.target != victim || frame.source != source) return;
        boolean cancelled = frame.event != null && frame.event.isCanceled();
        // A drop in the captured value counts as accepted even if settle saw no positive amount.
        if (!cancelled && victim.m_6103_() < frame.absorption) frame.accepted = true;
        if (!cancelled) absorption(frame);
        active.pop();
        // The ThreadLocal is removed once empty, so an idle thread keeps no deque.
        if (active.isEmpty()) FRAMES.remove();
        if (!frame.accepted) return;

        // Attacker callbacks skip self-damage and BrazenDamage or TwinsRelicDamage transfer
        // sources.
        if (source.m_7639_() instanceof ServerPlayer attacker
                && attacker != victim
                && !(source instanceof BrazenDamage.Source)
                && !(source instanceof TwinsRelicDamage.TransferSource)) {
            HermesPowers.attacked(attacker, source);
        }
        // Defender combat fires for Enemy or Player attackers, or for a Mob whose m_5448_ is the
        // defender, when m_7307_ is false in both directions.
        if (victim instanceof ServerPlayer defender
                && source.m_7639_() instanceof LivingEntity livingAttacker
                && livingAttacker != victim
                && !livingAttacker.m_7307_(defender)
                && !defender.m_7307_(livingAttacker)
                && (livingAttacker instanceof Enemy
                || livingAttacker instanceof Player
                || livingAttacker instanceof Mob mob && mob.m_5448_() == defender)) {
            HermesPowers.combat(defender);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs on the thread firing the tick event, dropping frames that were begun there but
        // never ended.
        if (event.phase == TickEvent.Phase.START) FRAMES.remove();
    }
}
