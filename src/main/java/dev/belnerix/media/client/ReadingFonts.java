package dev.belnerix.media.client;

import dev.belnerix.media.MediaSounds;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

/**
 * Fonts used for reading text: one for body text and one for headings.
 */
public final class ReadingFonts {
    /** Reading body font. */
    public static final ResourceLocation BODY = MediaSounds.id("reading_body");
    /** Reading heading font. */
    public static final ResourceLocation HEADING = MediaSounds.id("reading_heading");

    /** Tag a rendered string with the body font. */
    public static MutableComponent body(Component text) {
        // Only the font is set; the text's other style fields are kept.
        return text.m_6881_().m_130938_(style -> style.m_131150_(BODY));
    }

    /** Tag a rendered string with the heading font, without bold. */
    public static MutableComponent heading(Component text) {
        // Bold is set to false rather than left unset, so a bold parent style is not inherited.
        return text.m_6881_().m_130938_(style -> style.m_131150_(HEADING).m_131136_(false));
    }

    private ReadingFonts() {
    }
}
