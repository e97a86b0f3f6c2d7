// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: the properties of a block and every state combining their values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import javax.annotation.Nullable;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends BlockBehaviour.BlockStateBase> {
    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final List<S> states = new ArrayList<>();
    /** States by their value map, so setValue returns the one shared instance. */
    final Map<Map<Property<?>, Comparable<?>>, S> table = new HashMap<>();

    private StateDefinition(O owner, Map<String, Property<?>> props, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        this.propertiesByName = props;
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : props.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos)
                for (Comparable<?> v : p.m_6908_()) { Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c); m.put(p, v); next.add(m); }
            combos = next;
        }
        for (Map<Property<?>, Comparable<?>> c : combos) {
            Map<Property<?>, Comparable<?>> frozen = java.util.Collections.unmodifiableMap(c);
            S s = factory.apply(owner, frozen);
            s.definition = this;
            states.add(s);
            table.put(frozen, s);
        }
    }

    /** any(): the first state (every property at its first value). */
    public S m_61090_() { return states.get(0); }
    @Nullable public Property<?> m_61081_(String name) { return propertiesByName.get(name); }

    public static class Builder<O, S extends BlockBehaviour.BlockStateBase> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();
        public Builder(O owner) { this.owner = owner; }
        /**
         * Only a repeated name is rejected here. Minecraft's builder also throws for a name that
         * does not match its allowed pattern and for a property with fewer than two values.
         */
        public Builder<O, S> m_61104_(Property<?>... props) {
            for (Property<?> p : props) {
                if (properties.containsKey(p.m_61708_())) throw new IllegalArgumentException("Duplicate property " + p.m_61708_());
                properties.put(p.m_61708_(), p);
            }
            return this;
        }
        /**
         * Takes only the state factory, unlike Minecraft's create, which also takes a function
         * giving the owner's default state.
         */
        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
