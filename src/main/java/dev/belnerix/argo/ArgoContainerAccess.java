/*
 * Containers report through this whether their loot is unpacked; insert requires true.
 */
package dev.belnerix.argo;

public interface ArgoContainerAccess {
    boolean argo$unpacked();
}
