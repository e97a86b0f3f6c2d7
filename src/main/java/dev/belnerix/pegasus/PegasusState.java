/*
 * Lists the pegasus behaviour states, and running, flying and fading each group exactly two of
 * them so callers can test a category at once.
 */
package dev.belnerix.pegasus;

public enum PegasusState {
    SUMMON, MOUNTED_IDLE, WALK, GROUND_RUN, FLUID_RUN, ASCEND, GLIDE,
    DISMOUNTED_WAIT, DASH_CHARGE, HEROIC_DASH, RECALL, DESPAWN;

    public boolean running() {
        return this == GROUND_RUN || this == FLUID_RUN;
    }

    public boolean flying() {
        return this == ASCEND || this == GLIDE;
    }

    public boolean fading() {
        return this == RECALL || this == DESPAWN;
    }
}
