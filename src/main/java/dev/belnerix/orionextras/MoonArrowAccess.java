package dev.belnerix.orionextras;

/** Transient projectile flag marking a moon arrow as authorized. */
public interface MoonArrowAccess {
    /**
     * Read with no argument. The overload taking a value sets the flag.
     */
    boolean moon$authorized();
    void moon$authorized(boolean value);
}
