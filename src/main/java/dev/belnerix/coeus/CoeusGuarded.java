/*
 * Lets other code get a boss's CoeusDefense.
 */
package dev.belnerix.coeus;

public interface CoeusGuarded {
    CoeusDefense coeusDefense();
}
