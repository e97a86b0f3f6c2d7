/*
 * Derives the tick boundaries of an oracle reading's stages from a variable reveal length, adding
 * fixed activation, silence and acknowledgement spans in turn.
 */
package dev.belnerix.oracle;

/** Tick offsets for the phases of an oracle reading. */
public final class OracleReadingTiming {
    public static final int ACTIVATION = 40, SILENCE = 20, ACKNOWLEDGEMENT = 30;
    public static int textEnd(int reveal) { return ACTIVATION + reveal; }
    public static int responseAt(int reveal) { return textEnd(reveal) + SILENCE; }
    /**
     * With reveal 40, text ends at tick 80, the response comes at 100 and the reading completes at
     * 130.
     */
    public static int completeAt(int reveal) { return responseAt(reveal) + ACKNOWLEDGEMENT; }
    public enum Phase { ACTIVATING, PEDESTAL_RESPONSE, TEXT_READING, SILENCE, ACKNOWLEDGEMENT, COMPLETE }
    /**
     * Checks run in age order, so a reveal of 0 means TEXT_READING is never returned.
     */
    public static Phase phase(int age, int reveal) { if (age < 16) return Phase.ACTIVATING; if (age < ACTIVATION) return Phase.PEDESTAL_RESPONSE; if (age < textEnd(reveal)) return Phase.TEXT_READING; if (age < responseAt(reveal)) return Phase.SILENCE; if (age < completeAt(reveal)) return Phase.ACKNOWLEDGEMENT; return Phase.COMPLETE; }
    private OracleReadingTiming() {}
}
