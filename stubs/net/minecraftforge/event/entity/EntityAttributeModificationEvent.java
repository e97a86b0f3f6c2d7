// Stand-in for Forge's net.minecraftforge.event.entity.EntityAttributeModificationEvent: mod-bus event adding attributes to existing entity types' defaults.
package net.minecraftforge.event.entity;

import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.eventbus.api.Event;

public class EntityAttributeModificationEvent extends Event {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> builders;

    public EntityAttributeModificationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> builders) { this.builders = builders; }

    /** Adds the attribute at its default value to the type's defaults. */
    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute) {
        builders.computeIfAbsent(entityType, t -> AttributeSupplier.m_22244_()).m_22266_(attribute);
    }
}
