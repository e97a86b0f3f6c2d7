// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeSupplier: default attribute set of an entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class AttributeSupplier {
    private final Map<Attribute, AttributeInstance> instances;

    public AttributeSupplier(Map<Attribute, AttributeInstance> instances) {
        this.instances = Map.copyOf(instances);
    }

    public static Builder m_22244_() { return new Builder(); }



    /** A fresh instance copying the default, or null when this supplier lacks the attribute. */
    public AttributeInstance m_22250_(Consumer<AttributeInstance> onDirty, Attribute attribute) {
        AttributeInstance template = instances.get(attribute);
        if (template == null) return null;
        AttributeInstance instance = new AttributeInstance(attribute, onDirty);
        instance.m_22102_(template);
        return instance;
    }

    public boolean m_22258_(Attribute attribute) { return instances.containsKey(attribute); }

    public boolean m_22255_(Attribute attribute, UUID id) {
        AttributeInstance instance = instances.get(attribute);
        return instance != null && instance.m_22111_(id) != null;
    }

    public static class Builder {
        private final Map<Attribute, AttributeInstance> builder = new HashMap<>();
        private boolean instanceFrozen;

        public Builder() {
        }

        public Builder(AttributeSupplier base) {
            builder.putAll(base.instances);
        }

        private AttributeInstance create(Attribute attribute) {
            AttributeInstance instance = new AttributeInstance(attribute, i -> {
                if (instanceFrozen) throw new UnsupportedOperationException("Tried to change value for default attribute instance");
            });
            builder.put(attribute, instance);
            return instance;
        }

        public Builder m_22266_(Attribute attribute) {
            create(attribute);
            return this;
        }

        public Builder m_22268_(Attribute attribute, double value) {
            create(attribute).m_22100_(value);
            return this;
        }

        public AttributeSupplier m_22265_() {
            instanceFrozen = true;
            return new AttributeSupplier(builder);
        }
    }
}
