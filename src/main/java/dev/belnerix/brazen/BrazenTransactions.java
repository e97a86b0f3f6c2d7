/*
 * Keeps per-thread stacks of in-flight hits so damage hooks can reach data captured when a hit
 * began. begin snapshots the target's health, max health, absorption and active core, plus the
 * attacker's carried core. The LivingDamageEvent listener and committed then fill in the frame,
 * beforeAbsorption runs the settlement chain and reserves core pursuit damage, and end pops the
 * frame and turns the observed health loss into core wounds and afflictions. beginCoreHit and
 * endCoreHit bracket an attack on a player in a second stack, and charge a titan-level-2 core if
 * the attack event went through.
 */
package dev.belnerix.brazen;

import dev.belnerix.ares.AresDamageSource;
import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.colchis.BattleAfflictions;
import dev.belnerix.colchis.BattleSettlement;
import dev.belnerix.colchis.SpartosDamage;
import dev.belnerix.combat.BowCombatEvents;
import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.combat.ImaginationDamageSource;
import dev.belnerix.combat.SpearDamageSource;
import dev.belnerix.combat.SwordWaveDamageSource;
import dev.belnerix.combat.TrueDamageSettlement;
import dev.belnerix.crown.CrownCombat;
import dev.belnerix.hermes.HermesDamage;
import dev.belnerix.mirror.rite.RiteOutput;
import dev.belnerix.mirror.rite.RiteRules;
import dev.belnerix.mirror.rite.UnbrokenSelf;
import dev.belnerix.orion.OrionDamageSource;
import dev.belnerix.protection.SharedGuard;
import dev.belnerix.relics.RelicSecondarySource;
import dev.belnerix.titan.TitanForgeLevel;

import java.util.ArrayDeque;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Tracks one damage transaction per target and source on a thread-local stack; nested hits push new frames. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class BrazenTransactions {
    /**
     * Snapshot taken before damage applies, which end later compares with live health. The
     * attacker is null for self-inflicted or non-player damage. The core is empty for non-player
     * targets. attackingCapacity is computed only for a level-5 attacking core and stays 0
     * otherwise.
     */
    private static final class Frame {
        final LivingEntity target; final DamageSource source;
        final float health, max, absorption; final ItemStack core;
        final ServerPlayer attacker; final ItemStack attackingCore; final int attackingLevel;
        final double attackingCapacity;
        /**
         * event, committed and prepared are filled in later by the hooks. addition caches
         * appendAmount, with null meaning not yet computed.
         */
        LivingDamageEvent event; boolean committed, prepared; Double addition;
        /**
         * appended holds the pursuit extra after protection scaling. incomingMultiplier stays 1
         * until beforeAbsorption stores the status multiplier.
         */
        double appended, healthExtra, incomingMultiplier = 1.0;
        Frame(LivingEntity entity, DamageSource damage) {
            target = entity; source = damage; this.health = entity.m_21223_();
            max = entity.m_21233_(); absorption = entity.m_6103_();
            core = entity instanceof ServerPlayer player ? CoreInventory.active(player) : ItemStack.f_41583_;
            attacker = damage.m_7639_() instanceof ServerPlayer player && player != entity ? player : null;
            attackingCore = attacker == null ? ItemStack.f_41583_ : CoreInventory.carried(attacker);
            attackingLevel = attackingCore.m_41619_() ? 0 : CoreData.level(attackingCore);
            attackingCapacity = attackingLevel == 5 ? CoreData.effectiveCapacity(attackingCore, attacker) : 0D;
        }
    }
    /**
     * push adds to the front, so the innermost frame sits at the head. The deque is removed once
     * it is empty, so an idle thread keeps no state.
     */
    private static final ThreadLocal<ArrayDeque<Frame>> FRAMES =
            ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Diagnostic counters: core wounds applied, pursuit hits that landed, and sources turned away
     * as recursive or secondary.
     */
    public static long wounds, pursuits, bursts, rejectedRecursive;
    public static void begin(LivingEntity t, DamageSource s) {
        // Client-side calls are skipped here and in end alike, so pushes and pops stay paired.
        if (!t.m_9236_().f_46443_) FRAMES.get().push(new Frame(t, s));
    }
    private static Frame frame(LivingEntity t, DamageSource s) {
        // Searches from the innermost frame outward, so a nested hit with the same target and
        // source instance resolves to the newest frame. Returns null when no frame matches.
        for (Frame f : FRAMES.get()) if (f.target == t && f.source == s) return f;
        return null;
    }

    /**
     * Records the active core when the attack starts, so endCoreHit charges only if that same
     * stack is still active.
     */
    private static final class CoreHit {
        final ServerPlayer player; final DamageSource source; final ItemStack core;
        LivingAttackEvent attack;
        CoreHit(ServerPlayer serverPlayer, DamageSource damageSource) {
            player = serverPlayer; source = damageSource; core = CoreInventory.active(serverPlayer);
        }
    }
    private static final ThreadLocal<ArrayDeque<CoreHit>> CORE_HITS =
            ThreadLocal.withInitial(ArrayDeque::new);

    public static void beginCoreHit(Player player, DamageSource source) {
        if (player instanceof ServerPlayer serverPlayer) CORE_HITS.get().push(new CoreHit(serverPlayer, source));
    }

    /**
     * Runs at highest priority and also receives cancelled events, binding the event to the
     * innermost matching open hit. endCoreHit reads the cancelled state later, so a cancellation
     * by a later listener still counts. Zero, negative or non-finite amounts are never recorded,
     * which leaves such hits uncharged.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void attack(LivingAttackEvent e) {
        if (e.getEntity() instanceof ServerPlayer && !(e.getAmount() <= 0F) && Float.isFinite(e.getAmount())) {
            for (CoreHit hit : CORE_HITS.get()) {
                if (hit.player == e.getEntity() && hit.source == e.getSource()) { hit.attack = e; break; }
            }
        }
    }

    public static void endCoreHit(Player player, DamageSource source) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        ArrayDeque<CoreHit> stack = CORE_HITS.get(); CoreHit hit = stack.peek();
        // A call that does not match the top hit is ignored and leaves the stack intact.
        if (hit == null || hit.player != serverPlayer || hit.source != source) return;
        stack.pop(); if (stack.isEmpty()) CORE_HITS.remove();
        // Charges 2 only when the recorded attack was not cancelled and the player is alive and
        // still holds the same core stack at titan level 2. The damage must also not come from the
        // player, not be brazen damage and not be of the excluded type.
        if (hit.attack != null && !hit.attack.isCanceled() && serverPlayer.m_6084_() && !hit.core.m_41619_()
                && CoreInventory.active(serverPlayer) == hit.core && TitanForgeLevel.level(hit.core) == 2
                && source.m_7639_() != serverPlayer && !(source instanceof BrazenDamage.Source)
                && !source.m_276093_(DamageTypes.f_286979_)) BrazenCoreSystem.charge(serverPlayer, hit.core, 2D);
    }

    /**
     * Attaching the event lets end skip cancelled hits and check whether any amount was dealt.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true) public static void event(LivingDamageEvent e) {
        Frame f = frame(e.getEntity(), e.getSource()); if (f != null) f.event = e;
    }
    /**
     * Without this mark, end pops the frame and does nothing else.
     */
    public static void committed(LivingEntity t, DamageSource s) { Frame f = frame(t, s); if (f != null) f.committed = true; }
    public static void end(LivingEntity target, DamageSource source, boolean returned) {
        if (target.m_9236_().f_46443_) return; ArrayDeque<Frame> stack = FRAMES.get();
        // Only the top frame is closed, and only on an exact target and source match; any other
        // call is ignored.
        Frame f = stack.peek(); if (f == null || f.target != target || f.source != source) return;
        stack.pop(); if (stack.isEmpty()) FRAMES.remove();
        // After popping, work continues only if the caller reports the hurt returned, the frame
        // was committed, and any seen damage event was not cancelled.
        if (!returned || !f.committed || f.event != null && f.event.isCanceled()) return;
        float hp = target.m_21223_(); if (!Float.isFinite(hp)) return;
        // Loss counts only health below the starting value, capped at the smaller of the old and
        // new max health, so a drop in max health is not read as damage. Health 20 at max 20, now
        // 14, gives 6. Health 20 with max falling to 16 and health now 16 gives 0.
        double loss = Math.max(0, Math.min(f.health, Math.min(f.max, target.m_21233_())) - hp);
        // A wound needs a living player, a positive loss, a damage type other than the excluded
        // one, and a loss that SharedGuard does not flag. The core stack active at begin must also
        // still be active.
        if (target instanceof ServerPlayer player && target.m_6084_() && loss > 0D
                && !source.m_276093_(DamageTypes.f_286979_)
                && !SharedGuard.abnormal(target, (float) loss)) {
            ItemStack active = CoreInventory.active(player);
            if (!f.core.m_41619_() && active == f.core) { wounds++; BrazenCoreSystem.wound(player, active, loss); }
        }
        // Afflictions are confirmed on any health loss or absorption drop, including for
        // non-player targets.
        if (loss > 0D || target.m_6103_() < f.absorption) BattleAfflictions.confirmed(target, source);
        // A pursuit is counted when extra was appended and the hit took health or absorption, or
        // the event carried a positive amount.
        if (f.appended > 0D && (loss > 0D || target.m_6103_() < f.absorption
                || f.event != null && f.event.getAmount() > 0F)) pursuits++;
    }

    /**
     * Runs the settlement chain on the amount before absorption, then scales it by the target's
     * incoming status multiplier and titan output. The pursuit extra is routed through
     * TrueDamageSettlement instead of being added to the returned value. Client-side calls and
     * non-finite input pass through unchanged.
     */
    public static float beforeAbsorption(LivingEntity target, DamageSource source, float ordinary) {
        if (target.m_9236_().f_46443_ || !Float.isFinite(ordinary)) return ordinary;
        Frame f = frame(target, source);
        // A frame that is already prepared skips the whole chain, so a re-entrant call for the
        // same hit is not scaled twice.
        if (f != null && f.prepared) return ordinary;
        ordinary = BattleSettlement.afterMagic(target, source, ordinary);
        ordinary = TrueDamageSettlement.beforeAbsorption(target, source, ordinary);
        ordinary = BowCombatEvents.addTitanMagic(target, source, ordinary);
        ordinary = CrownCombat.magic(target, source, ordinary);
        ordinary = BattleSettlement.mixed(target, source, ordinary);
        if (f != null) {
            // Protected targets take 20% of the extra, or the rite's incoming multiplier while a
            // rite is active, and rage-piercing Spartos damage ignores this. For example, an extra
            // of 5 on a protected target without a rite leaves 1.
            f.prepared = true; double extra = addition(f);
            if (!(source instanceof SpartosDamage.Source spartos && spartos.ragePiercing)
                    && ExProtectionRules.protectsNormalDamage(target))
                extra *= RiteRules.active(target) ? ExProtectionRules.incomingMultiplier(target, source) : 0.2F;
            f.appended = extra;
        }
        double multiplier = BrazenStatuses.incomingMultiplier(target);
        double total = ordinary * multiplier;
        // The reserved extra gets the same status multiplier, times the settlement output factor.
        if (f != null) TrueDamageSettlement.append(
                target, source, (float) (f.appended * multiplier * BattleSettlement.outputFactor(target, source)));
        float titanOutput = TrueDamageSettlement.output(target, source);
        // Titan output scales both the total and the reserved extra, so the two stay in
        // proportion.
        total *= titanOutput; TrueDamageSettlement.scaleReserved(target, source, titanOutput);
        total = BattleSettlement.scaleTotal(target, source, (float) total);
        if (target instanceof UnbrokenSelf unbroken) total = unbroken.limitHit((float) total);
        // withBonusFloor reuses this multiplier for floors on the same hit.
        if (f != null) {
            f.incomingMultiplier = multiplier; f.healthExtra = 0D;
        }
        BattleSettlement.budget(target, source, (float) total, f == null ? 0F : (float) f.appended,
                (float) multiplier);
        // An infinite or NaN total falls back to the amount after the chain; a huge finite total
        // is clamped to Float.MAX_VALUE.
        return Double.isFinite(total) ? (float) Math.min(Float.MAX_VALUE, total) : ordinary;
    }

    /**
     * Scales the floor by rite and titan output. Once the frame is prepared, the floor also takes
     * this hit's incoming multiplier and is settled together with the frame's healthExtra.
     */
    public static float withBonusFloor(LivingEntity target, DamageSource source, float floor) {
        floor *= RiteOutput.factor(source) * TrueDamageSettlement.output(target, source); Frame f = frame(target, source);
        if (f == null || !f.prepared) return floor;
        return BattleSettlement.floor(target, source, (float) (floor * f.incomingMultiplier), (float) f.healthExtra);
    }
    /**
     * Asking here computes the addition and caches it on the frame, so a later beforeAbsorption
     * sees the same value.
     */
    public static boolean hasTrueAddition(LivingEntity t, DamageSource s) {
        Frame f = frame(t, s); return f != null && addition(f) > 0D;
    }
    /**
     * Checks against live state, such as the carried core, run only on the first call; later calls
     * return the cached value.
     */
    private static double addition(Frame f) {
        return f.addition != null ? f.addition : (f.addition = appendAmount(f));
    }

    /**
     * Rules are tried in order and the first match decides. Orion and Spartos sources yield their
     * own bonus unless TrueDamageSettlement already manages the hit, and Spartos counts only
     * against its own target. Relic secondary damage and pursuit damage add nothing and count as
     * rejected, so a pursuit cannot trigger itself.
     */
    private static double appendAmount(Frame f) {
        if (TrueDamageSettlement.managed(f.target, f.source) && (f.source instanceof OrionDamageSource
                || f.source instanceof SpartosDamage.Source)) return 0D;
        if (f.source instanceof OrionDamageSource orion) return orion.bonus;
        if (f.source instanceof SpartosDamage.Source mixed && mixed.target == f.target) return mixed.fixed;
        if (RelicSecondarySource.is(f.source)) {
            rejectedRecursive++;
            return 0D;
        }
        var player = f.attacker;
        // The attacker must still carry the very same core stack at the level captured at begin,
        // and that level must be 4 or 5.
        if (player == null || f.attackingLevel < 4 || CoreInventory.carried(player) != f.attackingCore
                || CoreData.level(f.attackingCore) != f.attackingLevel) return 0D;
        if (f.source instanceof BrazenDamage.Source brazen && brazen.kind == BrazenDamage.Kind.PURSUIT) {
            rejectedRecursive++;
            return 0D;
        }
        if (!ArtifactAbilityRegistry.allowed(player, f.attackingCore, "core.pursuit"))
            return 0D;
        double capacity = f.attackingCapacity;
        // Level 4 needs a non-creative active attack and a corrosion of level 4 or higher that the
        // attacker owns on the target. The corrosion's capacity then replaces the snapshot, which
        // is 0 below level 5.
        if (f.attackingLevel == 4) { if (player.m_7500_() || !activeAttack(f.source)) return 0D;
            BrazenStatuses.Corrosion status = BrazenStatuses.corrosion(f.target);
            if (status == null || status.level() < 4 || !status.owner().equals(player.m_20148_())) return 0D;
            capacity = status.capacity();
        }
        // The extra is 10% of capacity, or 20% with any titan level, times rite output. Capacity
        // 30 with titan level 1 and a factor of 1 gives 6.
        return Double.isFinite(capacity) && capacity > 0D
                ? capacity * (TitanForgeLevel.level(f.attackingCore) > 0 ? .20D : .10D)
                * RiteOutput.factor(f.source) : 0D;
    }

    /**
     * Returns healthExtra, halved for Hermes-penalized sources and clamped to 0..amount. Returns 0
     * when no frame is open.
     */
    public static float fixedHealthPart(LivingEntity target, DamageSource source, float amount) {
        Frame f = frame(target, source);
        return f == null ? 0F : (float) Math.max(0D, Math.min(amount,
                f.healthExtra * (HermesDamage.penalized(source) ? .5D : 1D)));
    }

    /**
     * Accepts direct hits by a server player and projectiles that player owns. A direct hit must
     * also be of the listed damage type or come from one of the weapon source classes. Relic
     * secondary sources are refused, and brazen sources are refused and counted as recursive.
     */
    public static boolean activeAttack(DamageSource s) {
        if (RelicSecondarySource.is(s)) return false;
        if (s instanceof BrazenDamage.Source) { rejectedRecursive++; return false; }
        if (!(s.m_7639_() instanceof ServerPlayer player)) return false;
        Entity direct = s.m_7640_();
        if (direct instanceof Projectile projectile) return projectile.m_19749_() == player;
        if (direct != player) return false;
        return s.m_276093_(DamageTypes.f_268464_) || s instanceof SpearDamageSource || s instanceof AresDamageSource
                || s instanceof ImaginationDamageSource || s instanceof SwordWaveDamageSource;
    }
    private BrazenTransactions() {}
}
