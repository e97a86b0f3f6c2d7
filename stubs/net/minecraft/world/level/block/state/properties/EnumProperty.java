// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.EnumProperty: a block state property over (some) constants of an enum.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    private final List<T> values;
    /**
     * Minecraft's EnumProperty throws when two values share a serialized name. This stub accepts
     * such duplicates, and its parse then gives the first match.
     */
    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) { super(name, clazz); this.values = List.copyOf(values); }
    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> m_61587_(String name, Class<T> clazz) {
        return m_61594_(name, clazz, v -> true);
    }
    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> m_61594_(String name, Class<T> clazz, Predicate<T> filter) {
        return new EnumProperty<>(name, clazz, Arrays.stream(clazz.getEnumConstants()).filter(filter).collect(Collectors.toList()));
    }
    @Override public Collection<T> m_6908_() { return values; }
    @Override public String m_6940_(T value) { return value.m_7912_(); }
    @Override public Optional<T> m_6215_(String value) { return values.stream().filter(v -> v.m_7912_().equals(value)).findFirst(); }
}
