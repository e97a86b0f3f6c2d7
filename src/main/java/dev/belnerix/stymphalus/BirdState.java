/*
 * Names every animation state of a bird, each with its clip and whether it loops; FAST and
 * APPROACH share a clip, and only VOLLEY switches clip when enraged. attacking() holds for
 * APPROACH, WINDUP, DIVE, HOVER and VOLLEY, but not for RECOVER.
 */
package dev.belnerix.stymphalus;

public enum BirdState {
    IDLE("idle_flight", true), FAST("fast_flight", true), APPROACH("fast_flight", true),
    WINDUP("dive_windup", false), DIVE("dive", true), RECOVER("dive_recovery", false),
    HOVER("hover", true), VOLLEY("feather_volley", false), HURT("hurt", false),
    STUNNED("stunned", true), ENRAGED("enraged", false), DEATH("death", false);

    public final String clip;
    public final boolean loop;
    BirdState(String clip, boolean loop) { this.clip = clip; this.loop = loop; }
    public String clip(boolean enraged) {
        return this == VOLLEY && enraged ? "feather_volley_enraged" : clip;
    }
    public boolean attacking() { return this == APPROACH || this == WINDUP || this == DIVE || this == HOVER || this == VOLLEY; }
}
