/*
 * Wraps a component into lines no wider than width. Text with no Han code point goes straight to
 * m_92923_. Otherwise the string is split into paragraphs at newline or U+2028, and base tracks
 * each paragraph's offset in the whole string. Segments from a Chinese line-break iterator are
 * packed greedily, and lines are cut from the original component with NarrativeText.slice so that
 * styles carry over.
 */
package dev.belnerix.media.client;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Line wrapping for reading text. Text without Han characters uses the vanilla
 * splitter; otherwise each paragraph is broken at Chinese line-break
 * opportunities, and pieces wider than the line fall back to the vanilla splitter.
 */
public final class ReadingWrap {
    public static List<FormattedCharSequence> lines(Font font, Component text, int width) {
        String value = text.getString();
        if (value.codePoints().noneMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN))
            return font.m_92923_(text, width);

        List<FormattedCharSequence> result = new ArrayList<>();
        int base = 0;
        // A limit of -1 keeps trailing empty strings, so "a\n\n" yields "a", "", "" and each empty
        // paragraph becomes an empty line.
        for (String paragraph : value.split("[\\n\\u2028]", -1)) {
            if (paragraph.isEmpty()) {
                result.add(FormattedCharSequence.f_13691_);
                base++;
                continue;
            }

            BreakIterator words = BreakIterator.getLineInstance(Locale.CHINA);
            words.setText(paragraph);
            int lineStart = 0;
            int lineEnd = 0;
            int pieceStart = words.first();
            int pieceEnd = words.next();
            while (pieceEnd != BreakIterator.DONE) {
                // When the line already holds text and the value m_92852_ returns for it plus this
                // piece exceeds width, the line up to lineEnd is emitted and a new one starts at
                // this piece.
                if (lineEnd > lineStart && font.m_92852_(NarrativeText.slice(text, base + lineStart, base + pieceEnd)) > width) {
                    result.add(NarrativeText.slice(text, base + lineStart, base + lineEnd).m_7532_());
                    lineStart = pieceStart;
                }

                Component piece = NarrativeText.slice(text, base + pieceStart, base + pieceEnd);
                // A piece that exceeds width on its own is broken by the vanilla splitter, and
                // lineStart moves past it so that it is not emitted a second time.
                if (font.m_92852_(piece) > width) {
                    List<FormattedCharSequence> broken = font.m_92923_(piece, width);
                    result.addAll(broken);
                    lineStart = pieceEnd;
                }

                lineEnd = pieceEnd;
                pieceStart = pieceEnd;
                pieceEnd = words.next();
            }

            if (lineEnd > lineStart)
                result.add(NarrativeText.slice(text, base + lineStart, base + lineEnd).m_7532_());
            // The +1 assumes a one-character separator, which holds for both split characters.
            base += paragraph.length() + 1; // skip the paragraph separator
        }
        return result;
    }

    private ReadingWrap() {
    }
}
