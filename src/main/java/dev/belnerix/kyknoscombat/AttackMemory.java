/*
 * Per-attacker memory of the current target's misses, plus a per-player record of weak attacks.
 * Callers wrap each attack in begin() and finish(completed), and report scanned(), contact(id) and
 * damage(...) in between. begin marks every third attack strong. finish updates misses and counts
 * consecutive attacks that removed under 10% of a player's max health. Two in a row mark the
 * player pending, which piercing() reports until a piercing hit is recorded through damage.
 */
package dev.belnerix.kyknoscombat;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

public final class AttackMemory {
    private UUID target;
    private int misses;
    private int attempts;
    private boolean scanned;
    private boolean contact;
    private boolean strong;
    private final Map<UUID, LowDamage> players = new HashMap<>();

    private static final class LowDamage {
        int low;
        boolean pending;
        boolean consumed;
        boolean hit;
        float lost;
        float max;
    }

    /**
     * Switching to a different target, including null, wipes all memory, while re-setting the same
     * target keeps it.
     */
    public void target(UUID next) {
        if (!Objects.equals(next, target)) {
            clear();
            target = next;
        }
    }

    public void clear() {
        target = null;
        attempts = 0;
        misses = 0;
        strong = false;
        contact = false;
        scanned = false;
        players.clear();
    }

    /**
     * Forgetting the current target clears everything; any other id loses only its player record.
     */
    public void forget(UUID id) {
        if (id.equals(target)) clear();
        else players.remove(id);
    }

    public void prune(Predicate<UUID> valid) {
        players.keySet().removeIf(id -> !valid.test(id));
        if (target != null && !valid.test(target)) clear();
    }

    public UUID target() { return target; }
    public int misses() { return misses; }
    public void resetMisses() { misses = 0; }
    public int attempts() { return attempts; }

    /**
     * Attempts go 0, 1, 2. The call made with attempts at 2 is strong and resets attempts to 0, so
     * every third call is strong. Per-attack tallies reset here, but low counts and pending flags
     * persist.
     */
    public boolean begin() {
        contact = false;
        scanned = false;
        strong = attempts >= 2;
        attempts = strong ? 0 : attempts + 1;
        for (LowDamage p : players.values()) {
            p.lost = 0.0F;
            p.consumed = false;
            p.hit = false;
        }
        return strong;
    }

    public void scanned() {
        if (target != null) scanned = true;
    }

    public void contact(UUID id) {
        if (id.equals(target)) {
            contact = true;
            misses = 0;
        }
    }

    public boolean piercing(UUID id) {
        LowDamage p = players.get(id);
        return p != null && p.pending && !p.consumed;
    }

    public boolean piercingConsumed(UUID id) {
        LowDamage p = players.get(id);
        return p != null && p.consumed;
    }

    public int lowCount(UUID id) {
        LowDamage p = players.get(id);
        return p == null ? 0 : p.low;
    }

    /**
     * Negative or non-finite loss, or a non-positive max, is dropped. A piercing hit ends the
     * player's low streak and marks it consumed until the next begin. After that, non-piercing
     * loss is no longer summed.
     */
    public void damage(UUID id, float actualLoss, float maxHealth, boolean piercing) {
        if (actualLoss < 0.0F || !Float.isFinite(actualLoss) || !Float.isFinite(maxHealth) || maxHealth <= 0.0F) return;
        LowDamage p = players.computeIfAbsent(id, k -> new LowDamage());
        if (piercing) {
            p.pending = false;
            p.low = 0;
            p.consumed = true;
            p.lost = 0.0F;
        } else if (!p.consumed) {
            p.hit = true;
            p.lost += actualLoss;
            p.max = maxHealth;
        }
    }

    public void finish(boolean completed) {
        if (strong) misses = 0;
        else if (completed && scanned && !contact && target != null) misses = Math.min(2, misses + 1);
        for (LowDamage p : players.values()) {
            if (p.consumed || p.pending) continue;
            // Consumed and pending players are skipped. Example with max 20: losing 1.5 (below 2)
            // raises low, and at low 2 the player becomes pending. Missing them or losing 2 or
            // more resets low to 0.
            p.low = p.hit && p.lost < p.max * 0.10F ? p.low + 1 : 0;
            p.pending = p.low >= 2;
            p.lost = 0.0F;
        }
        strong = false;
        contact = false;
        scanned = false;
    }
}
