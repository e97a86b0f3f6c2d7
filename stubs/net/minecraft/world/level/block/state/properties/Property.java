// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: a named block state property with a finite value set.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final Class<T> clazz;
    private final String name;

    protected Property(String name, Class<T> clazz) { this.name = name; this.clazz = clazz; }

    public String m_61708_() { return name; }
    public abstract Collection<T> m_6908_();
    /** getName(value): the serialized form of a value. */
    public abstract String m_6940_(T value);
    /** getValue(name): parses a serialized value. */
    public abstract Optional<T> m_6215_(String value);

    @Override public String toString() { return name; }
}
