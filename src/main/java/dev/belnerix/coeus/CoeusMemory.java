/*
 * Tracks the losses a fight inflicts on four stat axes, indexed 0 to 3 in the constructor order
 * health, armor, toughness and speed, plus a cage drain on health, per-attack adaptation counts
 * and a five-hit mark cycle. steal moves loss from a temporary pool into a stored pool in steps,
 * the cage methods drain health up to half the initial maximum, and acceptedAttack feeds the dodge
 * chance and the outgoing multiplier. Losses are measured against reference values that only rise,
 * through observe and restoreAmounts. When state is rebuilt, restore must run before
 * restoreAmounts, because restoreAmounts reads the counters that restore sets.
 */
package dev.belnerix.coeus;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CoeusMemory {
    public final double initialMaximum;
    /**
     * Values given at construction; restore rebuilds losses from them.
     */
    private final double[] base;
    /**
     * Highest value seen per axis; every percentage loss except restore's rebuild is taken from
     * it, so losses grow with the strongest observed stat.
     */
    private final double[] reference = new double[4];
    private final double[] temporaryLoss = new double[4];
    private final double[] storedLoss = new double[4];
    /**
     * temporary counts steals since the last conversion (0 to 9), stored grows in steps of four up
     * to 32, and marks cycles from 0 to 4.
     */
    private int temporary, stored, marks;
    private boolean guaranteedDodge;
    private double cageLoss, cageCurrent;
    /**
     * Attack identifier to adaptation count, kept in insertion order.
     */
    private final Map<String, Integer> adaptation = new LinkedHashMap<>();

    public CoeusMemory(double initialMaximum, double health, double armor, double toughness, double speed) {
        this.initialMaximum = CoeusRules.finite(initialMaximum);
        base = new double[] { CoeusRules.finite(health), CoeusRules.finite(armor), CoeusRules.finite(toughness), CoeusRules.finite(speed) };
        for (int i = 0; i < 4; i++) reference[i] = base[i];
        // The health reference starts from the initial maximum rather than the current health.
        reference[0] = this.initialMaximum;
    }

    public double base(int axis) { return base[axis]; }

    public int temporary() { return temporary; }
    public int stored() { return stored; }
    public int marks() { return marks; }
    /**
     * Crystal loss is the sum of both pools; the cage drain is counted separately in totalLoss.
     */
    public double crystal(int axis) { return temporaryLoss[axis] + storedLoss[axis]; }

    /** Gives back the given proportion of both temporary and stored crystal loss. */
    public void returnCrystal(double proportion) {
        // Example: a proportion of 0.25 keeps 0.75 of each pool, and 1 or more clears both.
        double keep = 1.0 - Math.min(1.0, CoeusRules.finite(proportion));
        for (int i = 0; i < 4; i++) {
            temporaryLoss[i] *= keep;
            storedLoss[i] *= keep;
        }
    }
    public double reference(int axis) { return reference[axis]; }
    public double temporaryLoss(int axis) { return temporaryLoss[axis]; }
    public double storedLoss(int axis) { return storedLoss[axis]; }
    public void observe(double... values) {
        // Only the first four values are used, and a value can only raise the reference:
        // non-finite values are skipped and negatives count as 0.
        for (int i = 0; i < Math.min(4, values.length); i++)
            if (Double.isFinite(values[i])) reference[i] = Math.max(reference[i], Math.max(0, values[i]));
    }

    public double cageLoss() { return cageLoss; }
    public double cageCurrent() { return cageCurrent; }
    public double totalLoss(int axis) {
        double loss = crystal(axis);
        // Only the health axis includes the cage drain.
        return axis == 0 ? loss + cageLoss : loss;
    }

    public boolean steal() {
        // Once 32 is reached, further steals do nothing and return false.
        if (stored >= 32) return false;
        // Each steal adds 1% of the reference; on the tenth, 40% of the accumulated pool moves
        // into stored and the rest is dropped. Example: a health reference of 100 gives a
        // temporary loss of 10 after ten steals, of which 4 becomes stored loss, matching the
        // stored counter's step of 4.
        for (int i = 0; i < 4; i++) temporaryLoss[i] += reference[i] * 0.01;
        if (++temporary < 10) return false;
        for (int i = 0; i < 4; i++) { storedLoss[i] += temporaryLoss[i] * 0.40; temporaryLoss[i] = 0; }
        // Returns true only on a conversion; eight conversions reach the cap.
        temporary = 0; stored += 4;
        return true;
    }

    /**
     * Only the current cage amount resets; cageLoss carries across cages.
     */
    public void beginCage() { cageCurrent = 0; }

    /** Returns true once the cage has taken half of the initial maximum and must collapse. */
    public boolean cagePulse() {
        double maxDelta = initialMaximum * 0.50;
        // Each pulse drains 1% of the health reference, trimmed so the total never passes half the
        // initial maximum. Example: an initial maximum and reference of 200 drain 2 per pulse and
        // reach the limit of 100 after 50 pulses; the tiny tolerance keeps rounding from missing
        // that last step.
        double delta = Math.min(reference[0] * 0.01, Math.max(0, maxDelta - cageLoss));
        cageCurrent += delta;
        cageLoss += delta;
        return cageLoss + 1.0e-9 >= maxDelta;
    }

    public void escapeCage(boolean collapsed) {
        // A collapse gives back 80% of what this cage took, so a cage that drained 100 lowers
        // cageLoss by 80; an escape without collapse keeps the whole drain.
        if (collapsed) cageLoss = Math.max(0, cageLoss - cageCurrent * 0.80);
        cageCurrent = 0;
    }

    /** Records an accepted attack for adaptation and marks. */
    public void acceptedAttack(String identifier) {
        // The count grows by one per identifier, held at the cap from adaptationCap.
        adaptation.compute(identifier, (key, value) -> Math.min(adaptationCap(identifier),
                value == null ? 1 : value + 1));
        // The fifth accepted attack resets marks and sets the guaranteed dodge for a non-entity
        // identifier; an entity identifier clears it instead.
        if (++marks == 5) {
            marks = 0;
            guaranteedDodge = !identifier.startsWith("entity/");
        }
    }

    /**
     * Marks 0 to 4 give 1.0 down to 0.80.
     */
    public double outgoingMultiplier() { return 1 - marks * 0.05; }

    /** Entity identifiers adapt up to 10 times, all others up to 6. */
    private static int adaptationCap(String identifier) {
        return identifier.startsWith("entity/") ? 10 : 6;
    }

    public double dodgeChance(String identifier) {
        // Example: an entity identifier at its cap of 10 gives 0.5, while other identifiers top
        // out at 6, giving 0.3.
        return adaptation.getOrDefault(identifier, 0) * 0.05;
    }

    public boolean consumeGuaranteedDodge() {
        // Reads and clears the flag, so each setting grants one dodge.
        boolean value = guaranteedDodge;
        guaranteedDodge = false;
        return value;
    }

    public boolean guaranteedDodge() { return guaranteedDodge; }
    /**
     * Returns an unmodifiable copy, so callers cannot change the counts.
     */
    public Map<String, Integer> adaptation() { return Map.copyOf(adaptation); }

    public void restore(int temporary, int stored, int marks, boolean dodge, double cageLoss, double cageCurrent, Map<String, Integer> adaptation) {
        // Stored loss only grows in steps of four, so it is rounded down to such a step.
        this.stored = Math.min(32, Math.max(0, stored / 4 * 4));
        // Temporary is held at 0 to 9 and forced to 0 at the stored cap, where steal no longer
        // adds loss. Example: a saved stored value of 13 becomes 12.
        this.temporary = this.stored == 32 ? 0 : Math.min(9, Math.max(0, temporary));
        this.marks = Math.min(4, Math.max(0, marks));
        this.guaranteedDodge = dodge;
        for (int i = 0; i < 4; i++) {
            // Losses are rebuilt from the construction values at 1% per counter step, so a base of
            // 100 with temporary 3 gives 3; restoreAmounts can then replace them per axis.
            this.temporaryLoss[i] = base[i] * this.temporary / 100.0;
            this.storedLoss[i] = base[i] * this.stored / 100.0;
        }
        // Cage amounts are held within the limits cagePulse keeps: the loss at most half the
        // initial maximum, and the current amount at most the loss.
        this.cageLoss = Math.min(initialMaximum * 0.50, CoeusRules.finite(cageLoss));
        this.cageCurrent = Math.min(this.cageLoss, CoeusRules.finite(cageCurrent));
        this.adaptation.clear();
        adaptation.forEach((key, value) -> this.adaptation.put(key, Math.min(adaptationCap(key), Math.max(0, value))));
    }

    public void restoreAmounts(int axis, double maximum, double temporary, double stored) {
        // Reads the counters set by restore, so it must follow it. The saved maximum can only
        // raise the reference, and each saved loss is capped at the reference times the counter as
        // a percentage; with temporary at 0 the temporary loss is 0.
        this.reference[axis] = Math.max(this.reference[axis], CoeusRules.finite(maximum));
        this.temporaryLoss[axis] = this.temporary == 0 ? 0
                : Math.min(this.reference[axis] * this.temporary * 0.01, CoeusRules.finite(temporary));
        this.storedLoss[axis] = Math.min(this.reference[axis] * this.stored * 0.01, CoeusRules.finite(stored));
    }

    public void clearAfflictions() {
        // Clears losses, counters and cage state, but keeps the references and the adaptation
        // counts.
        marks = stored = temporary = 0;
        guaranteedDodge = false;
        cageCurrent = 0;
        cageLoss = 0;
        Arrays.fill(temporaryLoss, 0);
        Arrays.fill(storedLoss, 0);
    }
}
