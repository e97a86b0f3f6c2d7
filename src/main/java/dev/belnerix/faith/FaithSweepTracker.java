/*
 * Tracks each melee attack by an eligible server player on a thread-local stack of scopes, and
 * pushes a Damage entry for each hit by a player whose faith is unlocked. The damage hooks and the
 * final LivingDamageEvent fill that entry, and afterDamage adds the measured loss to the sweep
 * state of the top scope. The matching end call pops the scope and, for the scope that owns the
 * state, reports a qualifying sweep to FaithTrials. Both stacks are cleared at the end of each
 * server tick.
 */
package dev.belnerix.faith;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class FaithSweepTracker {
    /**
     * betterCombat records which begin call created this context.
     */
    private record AttackContext(ServerPlayer player, FaithSweepState state, boolean betterCombat) {}
    /**
     * owner is false when a vanilla attack borrows an outer context, so only the creating scope
     * reports the sweep.
     */
    private record Scope(AttackContext context, boolean owner, boolean betterCombatEntry) {}
    /**
     * Calls must nest, because end only ever pops the top entry.
     */
    private static final ThreadLocal<Deque<Scope>> ATTACKS = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Hooks find their hit by comparing target and source identity with the top entry.
     */
    private static final ThreadLocal<Deque<Damage>> DAMAGE = ThreadLocal.withInitial(ArrayDeque::new);
    private FaithSweepTracker() {}
    /**
     * A stack counts as a sword when it has the ItemTags.f_271388_ tag or its item is a SwordItem.
     */
    private static boolean sword(ItemStack stack) { return stack.m_204117_(ItemTags.f_271388_) || stack.m_41720_() instanceof SwordItem; }
    // A vanilla attack nested inside a Better Combat attack by the same player shares its sweep state.
    public static void beginVanilla(ServerPlayer player) { if (!FaithTrials.eligible(player)) return; Deque<Scope> scopes = ATTACKS.get(); Scope outer = scopes.peek(); boolean shared = outer != null && outer.context.player == player && outer.context.betterCombat; AttackContext context = shared ? outer.context : new AttackContext(player, new FaithSweepState(sword(player.m_21205_()), false), false); scopes.push(new Scope(context, !shared, false)); }
    /**
     * Gets the weapon by calling itemStack() on attackHand through reflection, and throws
     * IllegalStateException if that fails. Always pushes a new owning scope.
     */
    public static void beginBetterCombat(ServerPlayer player, Object attackHand) { if (!FaithTrials.eligible(player)) return; ItemStack weapon; try { weapon = (ItemStack) attackHand.getClass().getMethod("itemStack").invoke(attackHand); } catch (ReflectiveOperationException e) { throw new IllegalStateException("Better Combat 1.9 AttackHand.itemStack", e); } ATTACKS.get().push(new Scope(new AttackContext(player, new FaithSweepState(sword(weapon), true), true), true, true)); }
    /**
     * Does nothing unless the top scope belongs to this player.
     */
    public static void markVanillaSweep(ServerPlayer player) { Scope scope = ATTACKS.get().peek(); if (scope != null && scope.context.player == player) scope.context.state.markSweep(); }
    public static void endVanilla(ServerPlayer player) { end(player, false); }
    public static void endBetterCombat(ServerPlayer player) { end(player, true); }
    /**
     * A call that doesn't match the top scope's player and entry kind leaves the stack alone.
     * Example: a vanilla attack inside a Better Combat one pops its non-owner scope and reports
     * nothing; the outer Better Combat end then reports the shared count.
     */
    private static void end(ServerPlayer player, boolean betterCombatEntry) { Deque<Scope> scopes = ATTACKS.get(); Scope scope = scopes.peek(); if (scope == null || scope.context.player != player || scope.betterCombatEntry != betterCombatEntry) return; scopes.pop(); if (scopes.isEmpty()) ATTACKS.remove(); if (scope.owner && scope.context.state.qualifies()) FaithTrials.sweep(player, scope.context.state.count()); }
    // Only direct melee hits by the attacking player count towards the current attack.
    public static void beforeDamage(LivingEntity target, DamageSource source) { if (target.m_9236_().f_46443_ || !(source.m_7639_() instanceof ServerPlayer player) || !FaithProgression.isUnlocked(player)) return; Scope scope = ATTACKS.get().peek(); AttackContext context = scope == null ? null : scope.context; if (context != null && (source.m_7639_() != context.player || source.m_7640_() != context.player)) context = null; DAMAGE.get().push(new Damage(target, source, context)); }
    /**
     * Runs last and also receives canceled events, so afterDamage can see whether the final event
     * was canceled.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST, receiveCanceled=true) public static void finalDamage(LivingDamageEvent event) { Damage hit = DAMAGE.get().peek(); if (hit != null && hit.target == event.getEntity() && hit.source == event.getSource()) hit.event = event; }
    public static void beforeHealthApplied(LivingEntity target, DamageSource source) { if (target.m_9236_().f_46443_ || !(source.m_7639_() instanceof ServerPlayer player) || !FaithProgression.isUnlocked(player)) return; Damage hit = DAMAGE.get().peek(); if (hit != null && hit.target == target && hit.source == source) hit.healthBeforeApplication = target.m_21223_(); }
    /**
     * The drop is clamped at zero, so a health gain never subtracts, and repeated applications
     * within one hit add up.
     */
    public static void afterHealthApplied(LivingEntity target, DamageSource source) { if (target.m_9236_().f_46443_ || !(source.m_7639_() instanceof ServerPlayer player) || !FaithProgression.isUnlocked(player)) return; Damage hit = DAMAGE.get().peek(); if (hit != null && hit.target == target && hit.source == source) hit.healthDamage += Math.max(0.0F, hit.healthBeforeApplication - target.m_21223_()); }
    /**
     * Records only hits that have an attack context and a final event that was not canceled.
     * Example: absorption was 4 at push and is 1 now, and health dropped by 5, so actual is 5 + 3
     * = 8.
     */
    public static void afterDamage(LivingEntity target, DamageSource source) { if (target.m_9236_().f_46443_ || !(source.m_7639_() instanceof ServerPlayer player) || !FaithProgression.isUnlocked(player)) return; Deque<Damage> hits = DAMAGE.get(); Damage hit = hits.peek(); if (hit == null || hit.target != target || hit.source != source) return; hits.pop(); if (hits.isEmpty()) DAMAGE.remove(); if (hit.context == null || hit.event == null || hit.event.isCanceled()) return; double actual = hit.healthDamage + Math.max(0.0F, hit.absorption - target.m_6103_()); hit.context.state.record(target.m_20148_(), actual, FaithTrials.hostile(hit.context.player, target)); }
    /**
     * Clears only the current thread's stacks, so a begin without its end cannot carry over into
     * the next tick.
     */
    @SubscribeEvent public static void tickEnd(TickEvent.ServerTickEvent event) { if (event.phase == TickEvent.Phase.END) { ATTACKS.remove(); DAMAGE.remove(); } }
    /**
     * absorption is read when the hit is pushed and is the baseline for the loss computed in
     * afterDamage.
     */
    private static final class Damage { final LivingEntity target; final DamageSource source; final AttackContext context; final float absorption; float healthBeforeApplication; double healthDamage; LivingDamageEvent event; Damage(LivingEntity target, DamageSource source, AttackContext context) { this.target = target; this.source = source; this.context = context; absorption = target.m_6103_(); } }
}
