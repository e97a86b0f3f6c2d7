/*
 * Plain mutable holder of one damage event's lyre flags, absorption, and armor-damage source and
 * amount, with no logic.
 */
package dev.belnerix.orpheus;

import net.minecraft.world.damagesource.DamageSource;

public final class LyreDamageFrame {
    public boolean eligible;
    public boolean activated;
    public float absorption;
    public DamageSource armorSource;
    public float armorDamage;
}
