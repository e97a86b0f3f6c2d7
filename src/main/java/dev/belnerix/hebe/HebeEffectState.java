/*
 * A contract of query-and-set pairs for Hebe's processed and fixed-level markers, plus scale and
 * titan actions.
 */
package dev.belnerix.hebe;

public interface HebeEffectState {
    boolean hebe$processed();
    void hebe$mark();
    void hebe$scale();
    void hebe$titan();
    boolean hebe$fixedLevel();
    void hebe$fixLevel();
}
