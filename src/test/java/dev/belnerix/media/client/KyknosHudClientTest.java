/*
 * Renders one client frame with no fighter, to confirm no health bar is drawn. It then adds a
 * KyknosFighter to the client level ten blocks along z from the player, sets its health and
 * renders again. The test checks the overlay's bar and frame counters, its progress value, the
 * drawn title text, and that the title font's JSON resource exists.
 */
package dev.belnerix.media.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.kyknoscombat.CombatMod;
import dev.belnerix.kyknoscombat.KyknosFighter;
import host.Boot;
import host.Host;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The kyknos_health overlay draws a panel for a Kyknos the client level holds near the player. */
class KyknosHudClientTest {
    private final Boot boot = Host.boot(Dist.CLIENT);

    @Test
    void aNearKyknosGetsItsHealthPanel() {
        boot.client.frame(0.5f);
        // The count is taken before any fighter exists, so the bar counted below comes only from
        // the added one.
        assertEquals(0, KyknosHud.renderedBars);
        KyknosFighter kyknos = CombatMod.FIGHTER.get().m_20615_(boot.client.level);
        kyknos.m_6034_(boot.client.player.m_20185_(), boot.client.player.m_20186_(), boot.client.player.m_20189_() + 10);
        assertTrue(boot.client.level.m_7967_(kyknos));
        // With 400 maximum health, 100 gives the 0.25 progress checked below.
        kyknos.m_21153_(100.0F);
        long frames = KyknosHud.frames;
        Font font = boot.client.minecraft.f_91062_;
        // Clearing the font's record leaves only this frame's text to search for the title.
        font.drawn.clear();
        boot.client.frame(0.5f);
        assertEquals(1, KyknosHud.renderedBars);
        assertEquals(frames + 1, KyknosHud.frames);
        assertEquals(0.25F, KyknosHud.lastProgress, 1e-4); // 100 of 400
        String title = Component.m_237115_("gui.belnerix.kyknos.name").getString();
        assertTrue(font.drawn.stream().anyMatch(d -> d.text().equals(title)), () -> String.valueOf(font.drawn));
        // The resource path is built as namespace plus "font/" plus path plus ".json", so a font
        // named ns:title is looked up as ns:font/title.json.
        assertTrue(boot.client.minecraft.m_91098_().m_213713_(new ResourceLocation(KyknosHud.TITLE_FONT.m_135827_(), "font/" + KyknosHud.TITLE_FONT.m_135815_() + ".json")).isPresent()); // the title's font ships
    }
}
