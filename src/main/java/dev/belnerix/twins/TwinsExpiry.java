/*
 * Keeps a bounded ascending array of expiry deadlines, each set DURATION after the time it was
 * added. active drops deadlines at or before the given time, caps later ones at time plus
 * DURATION, sorts them and keeps the latest maximum. add normalizes through active first, then
 * appends or overwrites the earliest.
 */
package dev.belnerix.twins;

import java.util.Arrays;

public final class TwinsExpiry {
    public static final int DURATION = 100;

    public static long[] active(long[] deadlines, long time, int maximum) {
        // Saturates instead of overflowing; time 5 gives a cap of 105.
        long maxAbsorbed = time > Long.MAX_VALUE - DURATION
                ? Long.MAX_VALUE
                : time + DURATION;
        // Input that already meets every rule is returned as the same array, skipping the copy.
        boolean canonical = deadlines.length <= maximum;
        long previous = Long.MIN_VALUE;
        for (long deadline : deadlines) {
            canonical &= deadline > time
                    && deadline <= maxAbsorbed && deadline >= previous;
            previous = deadline;
        }
        if (canonical) {
            return deadlines;
        }
        long[] result = Arrays.stream(deadlines)
                .filter(deadline -> deadline > time)
                .map(deadline -> Math.min(deadline, maxAbsorbed))
                .sorted()
                .toArray();
        // Sorted ascending, so the tail holds the latest deadlines.
        return result.length <= maximum
                ? result
                : Arrays.copyOfRange(result, result.length - maximum, result.length);
    }

    public static long[] add(long[] deadlines, long time, int maximum) {
        long[] current = active(deadlines, time, maximum);
        long[] result = Arrays.copyOf(current, Math.min(maximum, current.length + 1));
        // Append when there is room, otherwise replace the earliest deadline.
        result[current.length < maximum ? current.length : 0] = time + DURATION;
        // Overwriting slot 0 can break the order, so it is restored here.
        Arrays.sort(result);
        return result;
    }

    private TwinsExpiry() {
    }
}
