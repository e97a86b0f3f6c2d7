// Stand-in for Minecraft's net.minecraft.nbt.TagParser: reads SNBT ({key:value,...}, [lists], [I;arrays], typed numbers, strings).
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;

public class TagParser {
    private static final SimpleCommandExceptionType EXPECTED_KEY = new SimpleCommandExceptionType(Component.m_237115_("argument.nbt.expected.key"));
    private static final SimpleCommandExceptionType EXPECTED_VALUE = new SimpleCommandExceptionType(Component.m_237115_("argument.nbt.expected.value"));
    private static final SimpleCommandExceptionType MIXED = new SimpleCommandExceptionType(Component.m_237115_("argument.nbt.list.mixed"));
    /**
     * Here the d is optional and no dot is required, so 01 and 1e5 read as doubles; Minecraft's
     * suffix-less double needs a dot, so both stay strings.
     */
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?[d]?", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final StringReader reader;

    public TagParser(StringReader reader) { this.reader = reader; }

    /** parseTag: a whole string holding one compound. */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(new StringReader(text));
        CompoundTag tag = parser.m_129373_();
        parser.reader.skipWhitespace();
        // Trailing text raises the expected-value error here; Minecraft raises its own
        // trailing-data error.
        if (parser.reader.canRead()) throw EXPECTED_VALUE.createWithContext(parser.reader);
        return tag;
    }

    /** readStruct: {key:value,...} */
    public CompoundTag m_129373_() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            reader.skipWhitespace();
            String key = reader.readString();
            if (key.isEmpty()) throw EXPECTED_KEY.createWithContext(reader);
            expect(':');
            tag.m_128365_(key, value());
            if (!separator()) break;
        }
        expect('}');
        return tag;
    }

    private Tag value() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw EXPECTED_VALUE.createWithContext(reader);
        char c = reader.peek();
        if (c == '{') return m_129373_();
        if (c == '[') return list();
        if (StringReader.isQuotedStringStart(c)) return StringTag.m_129297_(reader.readString());
        String word = reader.readUnquotedString();
        if (word.isEmpty()) throw EXPECTED_VALUE.createWithContext(reader);
        return typed(word);
    }

    private static Tag typed(String s) {
        try {
            if (FLOAT.matcher(s).matches()) return FloatTag.m_128566_(Float.parseFloat(s.substring(0, s.length() - 1)));
            if (BYTE.matcher(s).matches()) return ByteTag.m_128266_(Byte.parseByte(s.substring(0, s.length() - 1)));
            if (LONG.matcher(s).matches()) return LongTag.m_128882_(Long.parseLong(s.substring(0, s.length() - 1)));
            if (SHORT.matcher(s).matches()) return ShortTag.m_129258_(Short.parseShort(s.substring(0, s.length() - 1)));
            if (INT.matcher(s).matches()) return IntTag.m_128679_(Integer.parseInt(s));
            if (DOUBLE.matcher(s).matches()) return DoubleTag.m_128500_(Double.parseDouble(s.endsWith("d") || s.endsWith("D") ? s.substring(0, s.length() - 1) : s));
        } catch (NumberFormatException ignored) {
            // out of range: kept as a string, as the game does
        }
        if (s.equalsIgnoreCase("true")) return ByteTag.m_128266_((byte) 1);
        if (s.equalsIgnoreCase("false")) return ByteTag.m_128266_((byte) 0);
        return StringTag.m_129297_(s);
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        if (reader.canRead(2) && reader.getString().charAt(reader.getCursor() + 1) == ';' && "BIL".indexOf(reader.peek()) >= 0) {
            char kind = reader.read();
            reader.skip();
            List<Long> values = new ArrayList<>();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                Tag t = value();
                // Any numeric element is accepted and then narrowed, so [B;300] gives 44;
                // Minecraft requires the exact element type, such as 1b in [B;...] or 1L in
                // [L;...], and rejects others.
                if (!(t instanceof NumericTag n)) throw MIXED.createWithContext(reader);
                values.add(n.m_7046_());
                if (!separator()) break;
            }
            expect(']');
            if (kind == 'B') { byte[] a = new byte[values.size()]; for (int i = 0; i < a.length; i++) a[i] = values.get(i).byteValue(); return new ByteArrayTag(a); }
            if (kind == 'I') return new IntArrayTag(values.stream().mapToInt(Long::intValue).toArray());
            return new LongArrayTag(values.stream().mapToLong(Long::longValue).toArray());
        }
        ListTag list = new ListTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            Tag t = value();
            try {
                list.add(t);
            } catch (UnsupportedOperationException e) {
                throw MIXED.createWithContext(reader);
            }
            if (!separator()) break;
        }
        expect(']');
        return list;
    }

    private boolean separator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        reader.expect(c);
    }
}
