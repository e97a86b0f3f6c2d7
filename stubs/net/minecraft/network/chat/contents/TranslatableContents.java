// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: translation key plus arguments.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) { this.key = key; this.args = args; }

    /** getKey */ public String m_237508_() { return key; }
    /** getArgs */ public Object[] m_237523_() { return args; }

    /** No language files are loaded: the key stands for the text, arguments follow it. */
    @Override public String text() {
        if (args.length == 0) return key;
        StringBuilder b = new StringBuilder(key).append(" [");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) b.append(", ");
            b.append(args[i] instanceof com.mojang.brigadier.Message m ? m.getString() : String.valueOf(args[i]));
        }
        return b.append(']').toString();
    }
    @Override public boolean equals(Object o) { return o instanceof TranslatableContents t && t.key.equals(key) && Arrays.equals(t.args, args); }
    @Override public int hashCode() { return 31 * key.hashCode() + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
