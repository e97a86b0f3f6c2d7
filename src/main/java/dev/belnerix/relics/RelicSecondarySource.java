package dev.belnerix.relics;

import net.minecraft.world.damagesource.DamageSource;

/** Marker for damage sources dealt as secondary relic effects. */
public interface RelicSecondarySource {
    /**
     * Sources implementing this interface are recognised by type rather than by damage-type tags.
     */
    enum Kind { MOON_ECHO, EYE_HOUND, FATE_TRANSFER, FATE_BACKLASH, FATE_CONTRACT, HERACLES_COPPER_BURST,
                PEGASUS_IMPACT, PEGASUS_HEROIC, PEGASUS_FLAME }

    Kind relicKind();

    /**
     * False for null, since instanceof never matches null.
     */
    static boolean is(DamageSource source) { return source instanceof RelicSecondarySource; }
}
