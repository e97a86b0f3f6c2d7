// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: component whose style and siblings can change.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(ComponentContents contents) { this.contents = contents; }

    /** create */ public static MutableComponent m_237204_(ComponentContents c) { return new MutableComponent(c); }

    public ComponentContents m_214077_() { return contents; }
    public List<Component> m_7360_() { return siblings; }
    public Style m_7383_() { return style; }

    /** setStyle */ public MutableComponent m_6270_(Style s) { style = s; return this; }
    /** append(String) */ public MutableComponent m_130946_(String s) { return m_7220_(Component.m_237113_(s)); }
    /** append */ public MutableComponent m_7220_(Component c) { siblings.add(c); return this; }
    /** withStyle(UnaryOperator) */ public MutableComponent m_130938_(UnaryOperator<Style> op) { return m_6270_(op.apply(style)); }
    /** withStyle(Style): the given style applied over the current one */ public MutableComponent m_130948_(Style s) { return m_6270_(s.m_131146_(style)); }
    /** withStyle(ChatFormatting...) */ public MutableComponent m_130944_(ChatFormatting... f) { return m_6270_(style.m_131152_(f)); }
    /** withStyle(ChatFormatting) */ public MutableComponent m_130940_(ChatFormatting f) { return m_6270_(style.m_131157_(f)); }

    @Override public boolean equals(Object o) { return o instanceof MutableComponent m && m.contents.equals(contents) && m.style.equals(style) && m.siblings.equals(siblings); }
    @Override public int hashCode() { return java.util.Objects.hash(contents, style, siblings); }
    /**
     * Gives the plain text here, while vanilla's toString lists the contents, siblings and style.
     */
    @Override public String toString() { return getString(); }
}
