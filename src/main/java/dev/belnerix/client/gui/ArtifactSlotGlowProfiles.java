/*
 * Maps an item stack to a glow Profile for drawing artifact slots. A Profile pairs a Theme of
 * colours, Motif and timing values with a replica flag. of compares the stack against a fixed list
 * of items and returns one of the shared static constants, or null for an empty or unlisted stack,
 * and isArtifact reduces that result to a boolean.
 */
package dev.belnerix.client.gui;

import dev.belnerix.ModItems;
import dev.belnerix.brazen.BrazenModule;
import dev.belnerix.brazen.CoreData;
import dev.belnerix.sacred.SacredRegistry;

import net.minecraft.world.item.ItemStack;

public final class ArtifactSlotGlowProfiles {
    public enum Motif { SUN, MOON, WAR, LIFE, ORDER, VOID, ASTRAL }

    /**
     * Theme keys are distinct across every theme defined here: 0 to 5 for the named themes, 6 to
     * 10 for the brazen levels and 11 for SEEKER.
     */
    public record Theme(int key, int core, int outer, int accent, Motif motif,
                        double tempo, int particles, double driftSeconds,
                        double intensity, double rippleSeconds) {}
    public record Profile(Theme theme, boolean replica) {}

    public static final Theme ACHILLES = new Theme(0, 0xEAC16A, 0xFFF0C5, 0xA77A32, Motif.SUN, 1.00, 3, 3.6, 1.00, 2.7);
    public static final Theme ARTEMIS = new Theme(1, 0xDDEBFF, 0x86B5FF, 0xA9A9F3, Motif.MOON, 0.70, 3, 4.8, 0.97, 3.0);
    public static final Theme ARES = new Theme(2, 0xB92F36, 0xFF7945, 0xD09A52, Motif.WAR, 1.18, 3, 3.3, 1.00, 2.5);
    public static final Theme HEBE = new Theme(3, 0xFFF8E6, 0xF2D8A4, 0xBFE9DB, Motif.LIFE, 0.82, 2, 4.6, 0.90, 3.0);
    public static final Theme OMPHALOS = new Theme(4, 0xD8B76C, 0xF4EEDC, 0xDCD8C9, Motif.ORDER, 0.45, 2, 6.0, 0.94, 3.0);
    public static final Theme EX = new Theme(5, 0xF8FCFF, 0xA8E7FF, 0x254363, Motif.VOID, 0.78, 3, 4.1, 0.96, 2.8);
    public static final Theme SEEKER = new Theme(11, 0xFFD888, 0xB596FF, 0xFFF0C3, Motif.ASTRAL, 0.65, 4, 4.8, 1.75, 3.6);

    private static final Profile CROWN = new Profile(SEEKER, false);
    /**
     * Each replica Profile reuses the same Theme object as its genuine counterpart, so the two
     * differ only in the replica flag.
     */
    private static final Profile SPEAR = new Profile(ACHILLES, false), FALSE_SPEAR = new Profile(ACHILLES, true);
    private static final Profile BOW = new Profile(ARTEMIS, false), FALSE_BOW = new Profile(ARTEMIS, true);
    private static final Profile GAUNTLET = new Profile(ARES, false), FAKE_GAUNTLET = new Profile(ARES, true);
    private static final Profile CHALICE = new Profile(HEBE, false), FAKE_CHALICE = new Profile(HEBE, true);
    private static final Profile STONE = new Profile(OMPHALOS, false), SWORD = new Profile(EX, false);
    // Indexed by core level minus one
    private static final Profile[] BRAZEN = {
            new Profile(new Theme(6, 0xA84B27, 0xD98D48, 0xE8B975, Motif.WAR, 0.48, 1, 6.0, 0.32, 4.5), false),
            new Profile(new Theme(7, 0xBE4B24, 0xE49A52, 0xF1BF70, Motif.WAR, 0.58, 1, 5.5, 0.46, 4.1), false),
            new Profile(new Theme(8, 0xD14823, 0xF2A15C, 0xF8C481, Motif.WAR, 0.68, 2, 5.0, 0.62, 3.7), false),
            new Profile(new Theme(9, 0xE34920, 0xFFAA57, 0xFFD29A, Motif.WAR, 0.78, 3, 4.5, 0.79, 3.3), false),
            new Profile(new Theme(10, 0xFF321C, 0xE94A37, 0xFFA46D, Motif.WAR, 0.88, 4, 4.0, 1.00, 2.9), false)
    };

    /**
     * The first matching check wins, and a stack matching none of the listed items falls through
     * to null, so callers must handle null.
     */
    public static Profile of(ItemStack s) {
        if (s.m_41619_()) return null;
        if (s.m_150930_(ModItems.SEEKER_CROWN.get())) return CROWN;
        // Core level L selects BRAZEN[L - 1], so level 1 gets key 6 and level 5 gets key 10.
        // Across those steps tempo rises from 0.48 to 0.88 and intensity from 0.32 to 1.00. The
        // array has five entries, so a level outside 1 to 5 throws ArrayIndexOutOfBoundsException.
        if (s.m_150930_(BrazenModule.CORE.get())) return BRAZEN[CoreData.level(s) - 1];
        if (s.m_150930_(ModItems.ACHILLES_SPEAR.get())) return SPEAR;
        if (s.m_150930_(ModItems.ARTEMIS_BOW.get())) return BOW;
        if (s.m_150930_(ModItems.ARES_GAUNTLET.get())) return GAUNTLET;
        if (s.m_150930_(ModItems.HEBE_CHALICE.get())) return CHALICE;
        if (s.m_150930_(SacredRegistry.OMPHALOS)) return STONE;
        if (s.m_150930_(ModItems.IMAGINATION_KILLER_EX.get())) return SWORD;
        if (s.m_150930_(ModItems.ACHILLES_SPEAR_FALSE.get())) return FALSE_SPEAR;
        if (s.m_150930_(ModItems.ARTEMIS_BOW_FALSE.get())) return FALSE_BOW;
        if (s.m_150930_(ModItems.ARES_GAUNTLET_FAKE.get())) return FAKE_GAUNTLET;
        if (s.m_150930_(ModItems.HEBE_CHALICE_FAKE.get())) return FAKE_CHALICE;
        return null;
    }

    /**
     * True exactly when of returns a profile, so it follows the same rules as of, including the
     * core level range.
     */
    public static boolean isArtifact(ItemStack s) { return of(s) != null; }
    private ArtifactSlotGlowProfiles() {}
}
