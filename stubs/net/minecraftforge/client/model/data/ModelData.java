// Stand-in for Forge's net.minecraftforge.client.model.data.ModelData: immutable map of model properties a block hands its model.
package net.minecraftforge.client.model.data;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Unlike Forge, this lacks a static builder() (start from EMPTY.derive()), and with never checks a
 * value against its property.
 */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());

    private final Map<ModelProperty<?>, Object> properties;

    private ModelData(Map<ModelProperty<?>, Object> properties) { this.properties = properties; }

    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) { return (T) properties.get(property); }

    /** A builder starting from this data's properties. */
    public Builder derive() { return new Builder(properties); }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> properties = new IdentityHashMap<>();

        private Builder(Map<ModelProperty<?>, Object> from) { properties.putAll(from); }

        public <T> Builder with(ModelProperty<T> property, T value) {
            properties.put(property, value);
            return this;
        }

        public ModelData build() { return new ModelData(new IdentityHashMap<>(properties)); }
    }
}
