/*
 * Runs one boss's action state machine on a scaled clock. The scaled age is (now - started) times
 * speed. start() admits an action only through available(), which checks per-action cooldowns, the
 * idle gap in readyAt and the chain windows from the ActionCatalog definitions. tick() ends an
 * action once its scaled age reaches the definition's total, and cancel() interrupts it. Chaining,
 * tick() and cancel() all pass through remember(), which feeds attacks into AttackMemory and keeps
 * a four-entry history of outcomes. Fading snapshots of earlier actions give the animation its
 * blend weights.
 */
package dev.belnerix.kyknoscombat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Central state machine for boss actions, chaining, cooldowns and recovery. */
public final class BossActionController {
    private ActionCatalog.Action action = ActionCatalog.Action.IDLE;
    /**
     * started is the start of the current action, readyAt is the earliest start allowed from a
     * non-busy state, and transitionStart anchors the blend fade.
     */
    private long started, readyAt, transitionStart;
    /**
     * serial rises on every start and cancel, so readers such as CombatAim can detect a new
     * action; chainDepth counts chain steps since the last start from a non-busy state.
     */
    private int serial, side = 1, chainDepth, successful;
    private float speed = 1f;
    private boolean counter, strongAttack;
    private int playerContacts;
    public final AttackMemory memory = new AttackMemory();
    private List<Snapshot> previous = List.of();
    private final EnumMap<ActionCatalog.Action, Long> cooldowns = new EnumMap<>(ActionCatalog.Action.class);
    /**
     * Targets are grouped by strike index, so one target can be claimed once per strike; start and
     * cancel clear the map.
     */
    private final Map<Integer, Set<UUID>> victims = new HashMap<>();
    private final ArrayDeque<Outcome> recent = new ArrayDeque<>();

    public record Snapshot(ActionCatalog.Action action, double age, int side, float weight) {}

    public record Outcome(ActionCatalog.Action action, int hits) {}

    public ActionCatalog.Action action() { return action; }
    public long started() { return started; }
    public int serial() { return serial; }
    public float speed() { return speed; }
    public int side() { return side; }
    public long transitionStart() { return transitionStart; }
    public List<Snapshot> previous() { return previous; }
    /**
     * Example: started 100, now 110 and speed 1.5 give 15; any time before started gives 0.
     */
    public double elapsed(double now) { return Math.max(0, (now - started) * speed); }
    /**
     * Reports RECOVERY once the scaled age passes activeEnd, while the action field itself stays
     * unchanged until tick or cancel.
     */
    public ActionCatalog.Action state(double now) { var d = ActionCatalog.get(action); return d != null && elapsed(now) >= d.activeEnd() ? ActionCatalog.Action.RECOVERY : action; }
    public boolean busy() { return ActionCatalog.get(action) != null; }
    public boolean available(ActionCatalog.Action next, long now) {
        if (ActionCatalog.get(next) == null || now < cooldowns.getOrDefault(next, 0L)) return false;
        if (!busy()) return now >= readyAt;
        var definition = ActionCatalog.get(action);
        double age = elapsed(now);
        // Chaining needs three things: chainDepth below 2, next listed as a successor, and a
        // scaled age in [chainStart, chainEnd). Out of GUARD a pending counter is also needed.
        // From a fresh start (depth 0) two chains reach depth 2, and a third is refused.
        return chainDepth < 2 && definition.successors().contains(next) && age >= definition.chainStart()
                && age < definition.chainEnd() && (action != ActionCatalog.Action.GUARD || counter);
    }

    /** Blend weights of the fading previous actions plus the current one. */
    public List<Snapshot> snapshot(double now) {
        // alpha rises from 0 to 1 over 4 time units after transitionStart; with nothing fading,
        // the current action gets full weight at once.
        float alpha = previous.isEmpty() ? 1.0F : ActionCatalog.smooth((now - transitionStart) / 4.0);
        ArrayList<Snapshot> out = new ArrayList<>();
        for (Snapshot s : previous) {
            // Each older pose keeps its frozen age and is scaled by 1 - alpha, for example weight
            // 0.6 at alpha 0.5 becomes 0.3; weights at or below 1e-5 are dropped.
            if (s.weight() * (1.0F - alpha) > 1e-05) out.add(new Snapshot(s.action(), s.age(), s.side(), s.weight() * (1.0F - alpha)));
        }
        if (alpha > 0.0F) out.add(new Snapshot(action, elapsed(now), side, alpha));
        return List.copyOf(out);
    }

    public boolean start(ActionCatalog.Action next, long now) { return start(next, now, 1, 1); }
    public boolean start(ActionCatalog.Action next, long now, float speed, int side) {
        if (!available(next, now)) return false;
        var definition = ActionCatalog.get(next);
        // The snapshot has to be taken before action, started and speed change, because it reads
        // the outgoing action's age; a start from a non-busy state drops any blend.
        previous = busy() ? snapshot(now) : List.of();
        transitionStart = now;
        if (busy()) {
            // A chain counts as a normal completion, but an attack only adds an outcome if it had
            // already reached activeEnd.
            remember(now, true);
            chainDepth++;
        } else {
            chainDepth = 0;
        }
        action = next;
        started = now;
        this.speed = speed;
        this.side = side;
        serial++;
        victims.clear();
        successful = 0;
        playerContacts = 0;
        // Because of short-circuiting, memory.begin() is called only for attack definitions.
        strongAttack = definition.attack() && memory.begin();
        // The cooldown covers the duration scaled by the new speed and rounded up, plus the
        // definition's cooldown. Example: now 100, total 20, speed 2 and cooldown 15 give 125.
        cooldowns.put(next, now + (long) Math.ceil(definition.total() / this.speed) + definition.cooldown());
        return true;
    }

    /**
     * Only attacks touch memory or recent; cancel passes false, so an interrupted attack calls
     * finish(false) and is never logged in recent.
     */
    private void remember(long now, boolean normalCompletion) {
        var definition = ActionCatalog.get(action);
        if (definition != null && definition.attack()) {
            boolean full = normalCompletion && elapsed(now) >= definition.activeEnd();
            if (full) {
                recent.addLast(new Outcome(action, playerContacts));
                while (recent.size() > 4) recent.removeFirst();
            }
            memory.finish(full);
        }
        strongAttack = false;
    }

    /** Records a player contact during the current attack. */
    public void playerContact(UUID target) { playerContacts++; memory.contact(target); }
    /**
     * Does nothing while memory has no target.
     */
    public void playerContact() { if (memory.target() != null) playerContact(memory.target()); }
    public int playerContacts() { return playerContacts; }
    public int playerMisses() { return memory.misses(); }
    public void resetPlayerMisses() { memory.resetMisses(); }

    /** Marks the current attack as strong. */
    public void strongAttack() { strongAttack = true; }
    public boolean isStrongAttack() { return strongAttack; }

    /** Returns whether an action completed. */
    public boolean tick(long now) {
        var definition = ActionCatalog.get(action);
        if (definition == null || elapsed(now) < definition.total()) return false;
        remember(now, true);
        // Example: a finished HEAVY waits 4; any other action waits 2 after at least one hit() and
        // 3 after none.
        int gap = action == ActionCatalog.Action.HEAVY ? 4 : successful > 0 ? 2 : 3;
        action = ActionCatalog.Action.IDLE;
        readyAt = now + gap;
        // After a normal end, no blend carries into the non-busy state.
        previous = List.of();
        chainDepth = 0;
        return true;
    }

    public void locomotion(boolean moving) {
        if (!busy()) action = moving ? ActionCatalog.Action.MOVE : ActionCatalog.Action.IDLE;
    }
    /**
     * Single-strike overload that uses strike index 0.
     */
    public boolean claimVictim(UUID target) { return claimVictim(0, target); }

    /**
     * Read-only check that creates no set for an unseen strike.
     */
    public boolean alreadyClaimed(int strike, UUID target) { return victims.getOrDefault(strike, Set.of()).contains(target); }

    /**
     * Returns true only the first time a strike/target pair is claimed.
     */
    public boolean claimVictim(int strike, UUID target) { return victims.computeIfAbsent(strike, k -> new HashSet<>()).add(target); }

    /**
     * A target claimed under two strikes counts twice.
     */
    public int victimCount() { return victims.values().stream().mapToInt(Set::size).sum(); }

    public int successfulHits() { return successful; }

    public void hit() { successful++; }

    public int recentMisses() {
        // Counts the logged full attacks, at most four, that ended with no player contact.
        return (int) recent.stream().filter(o -> o.hits() == 0).count();
    }

    public ActionCatalog.Action lastAttack() {
        return recent.isEmpty() ? ActionCatalog.Action.IDLE : recent.getLast().action();
    }

    /**
     * Sets the flag that lets GUARD chain onward; start does not clear it, only consumeCounter and
     * cancel do.
     */
    public void parried() { counter = true; }

    public boolean counterPending() { return counter; }

    public void consumeCounter() { counter = false; }

    /** Interrupts the current action; only the blend from its last pose remains. */
    public void cancel(long now) { previous = snapshot(now); transitionStart = now; remember(now, false); action = ActionCatalog.Action.IDLE; started = now; readyAt = now + 4; counter = false; victims.clear(); successful = 0; chainDepth = 0; serial++; }
}
