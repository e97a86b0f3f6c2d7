package dev.belnerix.heracles;

/** Accessors for the arrow's Heracles flags. */
public interface HeraclesArrowAccess {
    /**
     * Set by HeraclesAmmo.added. unstoppable() reads its flag here on the f_46443_ side.
     */
    boolean heracles$venom();
    void heracles$venom(boolean venom);
    boolean heracles$unstoppable();
    void heracles$unstoppable(boolean unstoppable);
}
