/*
 * Gives callers an AttributeMap's internal attributes map and its onAttributeModified method, so
 * they can read or edit attribute instances directly and then mark one as changed.
 */
package dev.belnerix.twins.mixin;

import java.util.Map;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AttributeMap.class)
public interface TwinsAttributeMapAccessor {
    @Accessor("attributes") Map<Attribute, AttributeInstance> twins$instances();
    @Invoker("onAttributeModified") void twins$dirty(AttributeInstance instance);
}
