/*
 * Checks that the lore lines added to each held item's tooltip appear as written, for a spear, a
 * bow and an oracle fragment, by giving each item on a client-side boot and reading the tooltip
 * text.
 */
package dev.belnerix.narrative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Console;
import host.Host;
import java.util.List;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The held item's tooltip as hovering shows it: its lore lines come from the mod's ItemTooltipEvent handlers. */
class LoreTooltipClientTest {
    /**
     * A client boot is needed because tooltips are only built on the client side.
     */
    private final Boot boot = Host.boot(Dist.CLIENT);

    /**
     * Gives the item, then splits the console's tooltip output into lines, so index 0 is the
     * item's name and the rest are its lore lines.
     */
    private List<String> tooltipOf(String item) {
        Console.execute(boot, "give " + item);
        return List.of(Console.execute(boot, "tooltip").split("\n"));
    }

    @Test
    void spearBowAndOracleFragmentShowTheirLore() {
        List<String> spear = tooltipOf("belnerix:achilles_spear");
        // The name line is checked by position; the lore lines are checked only by containment, so
        // their order and any extra lines do not matter.
        assertEquals("Achilles' Spear", spear.get(0));
        assertTrue(spear.contains("✦ Divine artifact of Achilles ✦"), spear::toString);
        List<String> bow = tooltipOf("belnerix:artemis_bow");
        assertTrue(bow.contains("✦ Awakened from its replica by striking the Ender Dragon ✦"), bow::toString);
        List<String> fragment = tooltipOf("belnerix:oracle_fragment");
        assertTrue(fragment.contains("An oracle fragment"), fragment::toString);
    }
}
