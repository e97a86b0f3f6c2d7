// Stand-in for Minecraft's net.minecraft.network.chat.FormattedText: text that can be visited piece by piece with styles.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    /** visit(consumer, parent style): pieces in order, each with its resolved style; stops at the first present result. */
    <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style);

    /** The plain text of all pieces. */
    default String getString() {
        StringBuilder b = new StringBuilder();
        m_7451_((style, text) -> { b.append(text); return Optional.empty(); }, Style.f_131099_);
        return b.toString();
    }

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        /** accept */ Optional<T> m_7164_(Style style, String text);
    }
}
