/*
 * Detects a double press of forward: a press starting within 7 update calls of the previous press
 * turns running on, running lasts while forward stays held, and it ends on release or when
 * disabled.
 */
package dev.belnerix.pegasus.client;

public final class PegasusSprintGesture {
    private int tick;
    private int lastPress = -100;
    private boolean held;
    private boolean running;

    public boolean update(boolean forward, boolean enabled) {
        tick++;
        if (!enabled) {
            reset();
            return false;
        }
        if (!forward) {
            held = false;
            running = false;
            return false;
        }
        if (!held) {
            running = tick - lastPress <= 7;
            lastPress = tick;
        }
        held = true;
        return running;
    }

    public void reset() {
        running = false;
        held = false;
        lastPress = tick - 100;
    }
}
