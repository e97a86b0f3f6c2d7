/*
 * Lists weapon visual effects, each tied to an integer cue, with a resource location only on
 * EX_VOID_IMPACT. fromCue maps cues 1 to 6 back to constants and returns null for any other value.
 * photonResource(critical) switches to the critical impact resource only for EX_VOID_IMPACT.
 * lifetime is 8 for the impact, 16 for SPEAR_SWEEP and 10 for every other type.
 */
package dev.belnerix.client.vfx;

import net.minecraft.resources.ResourceLocation;

public enum WeaponVfxType {
    EX_SLASH(1, null), SPEAR_THRUST(2, null), SPEAR_SWEEP(3, null),
    EX_VOID_IMPACT(4, new ResourceLocation("belnerix", "ex_hit_impact")),
    EX_SETTLED(5, null), EX_RELEASE(6, null);

    private static final ResourceLocation CRITICAL_IMPACT =
            new ResourceLocation("belnerix", "ex_hit_impact_critical");

    private final int cue;
    private final ResourceLocation photonResource;

    WeaponVfxType(int cue, ResourceLocation photonResource) {
        this.cue = cue;
        this.photonResource = photonResource;
    }

    public int cue() { return cue; }
    public ResourceLocation photonResource() { return photonResource; }
    public ResourceLocation photonResource(boolean critical) {
        return this == EX_VOID_IMPACT && critical ? CRITICAL_IMPACT : photonResource;
    }
    public int lifetime() { return this == EX_VOID_IMPACT ? 8 : this == SPEAR_SWEEP ? 16 : 10; }
    public static WeaponVfxType fromCue(int cue) {
        return switch (cue) { case 1 -> EX_SLASH; case 2 -> SPEAR_THRUST; case 3 -> SPEAR_SWEEP; case 4 -> EX_VOID_IMPACT; case 5 -> EX_SETTLED; case 6 -> EX_RELEASE; default -> null; };
    }
}
