// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: translation key plus arguments.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) { this.key = key; this.args = args; }

    /** getKey */ public String m_237508_() { return key; }
    /** getArgs */ public Object[] m_237523_() { return args; }

    /** The key's text in the loaded language (the key where none has it), with %s, %1$s... filled by the arguments and %% as %. */
    @Override public String text() {
        String format = Language.get(key);
        if (format.equals(key) && args.length > 0) // no text for the key (vanilla's language is not here): the key and its arguments
            return key + " " + java.util.stream.IntStream.range(0, args.length).mapToObj(this::arg).toList();
        StringBuilder b = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            int end = c == '%' ? format.indexOf('s', i) : -1;
            if (c == '%' && i + 1 < format.length() && format.charAt(i + 1) == '%') { b.append('%'); i++; }
            else if (end == i + 1) { b.append(arg(next++)); i = end; }
            else if (end > i + 2 && format.substring(i + 1, end).matches("\\d+\\$")) { b.append(arg(Integer.parseInt(format.substring(i + 1, end - 1)) - 1)); i = end; }
            else b.append(c);
        }
        return b.toString();
    }

    private String arg(int index) {
        if (index < 0 || index >= args.length) return "";
        return args[index] instanceof com.mojang.brigadier.Message m ? m.getString() : String.valueOf(args[index]);
    }

    @Override public boolean equals(Object o) { return o instanceof TranslatableContents t && t.key.equals(key) && Arrays.equals(t.args, args); }
    @Override public int hashCode() { return 31 * key.hashCode() + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
