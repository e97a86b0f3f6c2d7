/*
 * Derives one puzzle from a long seed: three distinct target indices and, for each of three
 * phases, a cycling order over all six indices, a starting selection and a clue variant of 0 or 1.
 * All of it comes from one Random drawn in a fixed sequence, so equal seeds give equal layouts.
 * seed() builds that long from a world seed, a position and a dimension name.
 */
package dev.belnerix.delphi;

import java.util.Arrays;
import java.util.Random;

public final class PuzzleLayout {
    public static final String[] SIGILS = {"laurel", "lyre", "tripod", "spring", "arrow", "python"};

    private final int[] targets;
    private final int[] selections;
    private final int[][] orders;
    private final int[] clueVariants;

    public PuzzleLayout(long seed) {
        Random random = new Random(seed);
        int[] candidates = permutation(random);
        // The first three entries of a shuffle are distinct, so the targets never repeat an index.
        targets = Arrays.copyOf(candidates, 3);
        orders = new int[3][];
        selections = new int[3];
        clueVariants = new int[3];
        for (int i = 0; i < 3; i++) {
            orders[i] = permutation(random);
            selections[i] = orders[i][random.nextInt(6)];
            clueVariants[i] = random.nextInt(2);
        }
        // At least two phases must start off target. With no mismatch the first two phases are
        // advanced, and with one mismatch only the first matching phase is. next never returns its
        // input for a valid order, so each advance adds a mismatch.
        int different = 0;
        for (int i = 0; i < 3; i++) {
            if (selections[i] != targets[i]) {
                different++;
            }
        }
        for (int i = 0; different < 2 && i < 3; i++) {
            if (selections[i] == targets[i]) {
                selections[i] = next(orders[i], selections[i]);
                different++;
            }
        }
    }

    private static int[] permutation(Random random) {
        int[] values = {0, 1, 2, 3, 4, 5};
        for (int i = 5; i > 0; i--) {
            int swap = random.nextInt(i + 1);
            int temp = values[i];
            values[i] = values[swap];
            values[swap] = temp;
        }
        return values;
    }

    public int[] targets() {
        return targets.clone();
    }

    public int[] selections() {
        return selections.clone();
    }

    public int[] order(int phase) {
        return orders[phase].clone();
    }

    public int[] clueVariants() {
        return clueVariants.clone();
    }

    public static boolean validOrder(int[] order) {
        if (order.length != 6) {
            return false;
        }
        boolean[] seen = new boolean[6];
        for (int x : order) {
            if (x < 0 || x > 5 || seen[x]) {
                return false;
            }
            seen[x] = true;
        }
        return true;
    }

    public static boolean validTargets(int[] values) {
        if (values.length != 3) {
            return false;
        }
        return Arrays.stream(values).allMatch(x -> x >= 0 && x < 6)
                && Arrays.stream(values).distinct().count() == 3;
    }

    /**
     * Returns the entry after current, wrapping from the last slot to the first: for order
     * {3,0,5,1,4,2} and current 2 the result is 3.
     */
    public static int next(int[] order, int current) {
        if (!validOrder(order)) {
            throw new IllegalArgumentException("Invalid six-sigil order");
        }
        for (int i = 0; i < 6; i++) {
            if (order[i] == current) {
                return order[(i + 1) % 6];
            }
        }
        throw new IllegalArgumentException("Invalid selection");
    }

    /**
     * Folds each character of dimension into h, then the coordinates, and finishes with
     * xor-shift-multiply rounds. Coordinates are widened to long before multiplying, so equal
     * arguments always give the same seed.
     */
    public static long seed(long worldSeed, int x, int y, int z, String dimension) {
        long h = worldSeed ^ 0x534f4c41524cL;
        for (char ch : dimension.toCharArray()) {
            h = (h ^ ch) * 1099511628211L;
        }
        h ^= x * 341873128712L ^ z * 132897987541L ^ y * 42317861L;
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        return h ^ (h >>> 31);
    }

    private PuzzleLayout() {
        throw new AssertionError();
    }
}
