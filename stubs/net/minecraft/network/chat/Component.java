// Stand-in for Minecraft's net.minecraft.network.chat.Component: styled text tree (contents + style + siblings).
package net.minecraft.network.chat;

import java.util.List;
import com.mojang.brigadier.Message;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
    /** getStyle */ Style m_7383_();
    /** getContents */ ComponentContents m_214077_();
    /** getSiblings */ List<Component> m_7360_();

    /** Text of this component and its siblings. */
    @Override default String getString() {
        StringBuilder b = new StringBuilder(m_214077_().text());
        for (Component c : m_7360_()) b.append(c.getString());
        return b.toString();
    }
    @Override default <T> java.util.Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style s = m_7383_().m_131146_(parent);
        java.util.Optional<T> r = consumer.m_7164_(s, m_214077_().text());
        if (r.isPresent()) return r;
        for (Component c : m_7360_()) { r = c.m_7451_(consumer, s); if (r.isPresent()) return r; }
        return java.util.Optional.empty();
    }
    /** copy */
    default MutableComponent m_6881_() {
        MutableComponent c = MutableComponent.m_237204_(m_214077_());
        c.m_6270_(m_7383_());
        for (Component s : m_7360_()) c.m_7220_(s);
        return c;
    }
    /** getVisualOrderText */
    default FormattedCharSequence m_7532_() { return FormattedCharSequence.of(this, Style.f_131099_); }

    /** literal */ static MutableComponent m_237113_(String text) { return MutableComponent.m_237204_(new LiteralContents(text)); }
    /** translatable */ static MutableComponent m_237115_(String key) { return MutableComponent.m_237204_(new TranslatableContents(key, null, new Object[0])); }
    /** translatable(key, args) */ static MutableComponent m_237110_(String key, Object... args) { return MutableComponent.m_237204_(new TranslatableContents(key, null, args)); }
    /** empty */ static MutableComponent m_237119_() { return MutableComponent.m_237204_(ComponentContents.EMPTY); }
}
