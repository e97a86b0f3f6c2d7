/*
 * Runs the boss's finale as a stage stored on the entity through publishFinale and finaleStage: 0
 * idle, 1 charging, 2 seated. tick calls observe, which starts the charge once GuardLife health is
 * at most 10 outside a protected encounter. After CHARGE_TICKS the shot event is sent and the
 * stage becomes 2. save and load carry the stage, the remaining charge and the target, and load
 * leaves animation and notices to the next tick through pendingLoad.
 */
package dev.belnerix.orion;

import dev.belnerix.protection.GuardLife;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class OrionFinale {
    /**
     * Ticks from the start of stage 1 to the shot; it also bounds the remaining count that is
     * saved and sent to the target.
     */
    public static final int CHARGE_TICKS = 60;
    private final OrionEntity orion;
    /**
     * Player UUID chosen in begin, or null when no candidate was eligible; it is resolved again on
     * each use through victim().
     */
    private UUID target;
    private long start;
    /**
     * Set by load for a nonzero stage, so the first tick stops combat and replays the stage's
     * animation and countdown.
     */
    private boolean pendingLoad;

    public OrionFinale(OrionEntity orion) { this.orion = orion; }

    public void cancel() {
        // The kind-8 notice goes to nearby players and also straight to the target found by UUID,
        // who may be outside the area send's range.
        if (active() && orion.m_9236_() instanceof ServerLevel level) {
            OrionNetwork.Event notice = event(8, orion.m_20182_(), Vec3.f_82478_, 0);
            OrionNetwork.send(level, notice);
            ServerPlayer player = target == null ? null : level.m_7654_().m_6846_().m_11259_(target);
            if (player != null) OrionNetwork.send(player, notice);
        }
        // The stage resets to 0 even when no finale was active.
        target = null;
        pendingLoad = false;
        orion.publishFinale(0, 0L);
    }

    public boolean active() { return orion.finaleStage() != 0; }
    public boolean protectedNow() { return orion.finaleStage() == 1; }
    public boolean seated() { return orion.finaleStage() == 2; }

    // Holds health at the finale threshold until the finale has begun.
    public float limit(float health) {
        // Health passes through once the finale is active, while the encounter is protected, or
        // when current health is already at or below 0.
        if (active() || orion.encounter.protectedNow() || GuardLife.health(orion) <= 0) return health;
        // Only a drop to 10 or less is held: from 25 an incoming 4 becomes min(10, 25) = 10, and
        // from 8 an incoming 3 becomes 8, so the value cannot fall further until the finale
        // begins.
        if (health < GuardLife.health(orion) && health <= 10) return Math.min(10, GuardLife.health(orion));
        return health;
    }

    public void observe() {
        if (!active() && !orion.encounter.protectedNow() && orion.m_6084_() && GuardLife.health(orion) <= 10) begin();
    }

    private static boolean eligible(LivingEntity t) {
        // Null fails the pattern match, so begin can chain fallbacks without null checks.
        return t instanceof Player p && p.m_6084_() && !p.m_213877_() && !p.m_5833_() && !p.m_7500_();
    }

    private void begin() {
        // Candidates are tried in order: m_5448_, then m_21188_, then the entity behind the
        // current defense's source, then the nearest eligible player in the level.
        LivingEntity candidate = orion.m_5448_();
        if (!eligible(candidate)) candidate = orion.m_21188_();
        if (!eligible(candidate) && orion.defense.current() != null && orion.defense.current().source.m_7639_() instanceof LivingEntity attacker) candidate = attacker;
        if (!eligible(candidate)) candidate = ((ServerLevel) orion.m_9236_()).m_6907_().stream().filter(OrionFinale::eligible).min(Comparator.comparingDouble(orion::m_20280_)).orElse(null);
        // With no eligible candidate the target stays null and the shot later fires forward.
        target = eligible(candidate) ? candidate.m_20148_() : null;
        start = orion.m_9236_().m_46467_();
        orion.combat.terminalStop();
        orion.publishFinale(1, start);
        orion.m_6842_(false);
        orion.bossVisible(true);
        orion.animateAttack("Orion_Piercing_Draw", 1.95f);
        notifyTarget();
        orion.m_5496_(SoundEvents.f_12563_, 1.2f, 0.65f);
    }

    private ServerPlayer victim() {
        if (target == null || !(orion.m_9236_() instanceof ServerLevel level)) return null;
        Player p = level.m_46003_(target);
        // The target is re-checked on every use, so a player who has left or is no longer eligible
        // yields null.
        return p instanceof ServerPlayer sp && eligible(sp) ? sp : null;
    }

    private OrionNetwork.Event event(int kind, Vec3 origin, Vec3 end, int age) {
        return new OrionNetwork.Event(orion.m_9236_().m_46472_().m_135782_(), kind, 0, orion.m_20148_(),
                orion.m_9236_().m_46467_(), origin, end, 0, age);
    }

    private void notifyTarget() {
        ServerPlayer player = victim();
        // The age is the number of charge ticks left, at least 1: with start at 1000 and the time
        // now 1020 it is 60 - 20 = 40.
        if (player != null) OrionNetwork.send(player, event(6, orion.m_20182_(), Vec3.f_82478_, (int) Math.max(1, CHARGE_TICKS - (orion.m_9236_().m_46467_() - start))));
    }

    public boolean tick() {
        observe();
        // Returns false only when no finale is active; while one is active, navigation and the
        // target are cleared every tick and only the vertical motion is kept.
        if (!active()) return false;
        orion.m_21573_().m_26573_();
        orion.m_6710_(null);
        orion.m_6842_(false);
        orion.m_20256_(new Vec3(0, orion.m_20184_().f_82480_, 0));
        if (pendingLoad) { pendingLoad = false; orion.combat.terminalStop(); if (protectedNow()) { orion.animateAttack("Orion_Piercing_Draw", 1.95f); notifyTarget(); } else orion.animate("Orion_Ground_Rest", true); }
        // Stage 2 holds the rest loop until cancel resets the stage.
        if (seated()) { orion.animateIfChanged("Orion_Ground_Rest", true); return true; }
        // While m_6084_ is false the charge waits without firing.
        if (!orion.m_6084_()) return true;
        if (orion.m_9236_().m_46467_() - start >= CHARGE_TICKS) {
            Vec3 from = OrionSocket.world(orion, orion.currentAnimation(), orion.animationSeconds()).position();
            ServerPlayer player = victim();
            // Without a valid victim the shot ends 40 units along m_20154_ from the socket
            // position.
            Vec3 to = player == null ? from.m_82549_(orion.m_20154_().m_82490_(40)) : player.m_146892_();
            orion.publishFinale(2, orion.m_9236_().m_46467_());
            orion.m_6210_();
            orion.animate("Orion_Ground_Rest", true);
            orion.m_5496_(SoundEvents.f_12521_, 1.8f, 0.55f);
            OrionNetwork.Event shot = event(7, from, to, 0);
            OrionNetwork.send((ServerLevel) orion.m_9236_(), shot);
            // The shot event goes to the player directly as well as to the area, and the damage is
            // 0.99 times the player's m_21233_.
            if (player != null) { OrionNetwork.send(player, shot); player.m_6469_(new OrionLastWhisperSource(orion), player.m_21233_() * 0.99f); }
        } else if ((orion.m_9236_().m_46467_() - start) % 20 == 0) notifyTarget();
        return true;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128405_("Stage", orion.finaleStage());
        // Remaining is stored only during the charge; other stages save 0.
        t.m_128405_("Remaining", protectedNow() ? (int) Math.max(1, CHARGE_TICKS - (orion.m_9236_().m_46467_() - start)) : 0);
        if (target != null) t.m_128362_("Target", target);
        return t;
    }

    public void load(CompoundTag t) {
        int stage = Math.max(0, Math.min(2, t.m_128451_("Stage")));
        target = t.m_128403_("Target") ? t.m_128342_("Target") : null;
        // The start is rebuilt so the same charge is left: 25 remaining at time 5000 gives 5000 -
        // 60 + 25 = 4965, which is 35 elapsed. A stored 0 is clamped to 1.
        start = orion.m_9236_().m_46467_() - CHARGE_TICKS + Math.max(1, Math.min(CHARGE_TICKS, t.m_128451_("Remaining")));
        orion.publishFinale(stage, start);
        pendingLoad = stage > 0;
        orion.m_6210_();
    }
}
