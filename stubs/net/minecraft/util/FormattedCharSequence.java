// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: styled characters fed to a sink (text layout input).
package net.minecraft.util;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    /** EMPTY */
    FormattedCharSequence f_13691_ = sink -> true;

    /** accept */
    boolean m_13731_(FormattedCharSink sink);

    /** forward(text, style) */
    static FormattedCharSequence m_13714_(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) { int cp = text.codePointAt(i); if (!sink.m_6411_(i, style, cp)) return false; i += Character.charCount(cp); }
            return true;
        };
    }
    /** Visits a component tree with inherited styles (vanilla builds this via FormattedText visitors). */
    static FormattedCharSequence of(Component c, Style parent) {
        return sink -> {
            Style s = c.m_7383_().m_131146_(parent);
            if (!m_13714_(c.m_214077_().text(), s).m_13731_(sink)) return false;
            for (Component child : c.m_7360_()) if (!of(child, s).m_13731_(sink)) return false;
            return true;
        };
    }
}
