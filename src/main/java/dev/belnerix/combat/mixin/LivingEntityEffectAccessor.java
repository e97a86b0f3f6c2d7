/*
 * Exposes LivingEntity's activeEffects map, keyed by MobEffect, so outside code can read or change
 * an entity's effects. The three invokers call the entity's updated, added and removed effect
 * callbacks directly for changes made through that map.
 */
package dev.belnerix.combat.mixin;

import java.util.Map;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface LivingEntityEffectAccessor {
    @Accessor("activeEffects")
    Map<MobEffect, MobEffectInstance> olympia$activeEffects();

    @Invoker("onEffectUpdated")
    void imaginationkiller$onEffectUpdated(MobEffectInstance effect, boolean effects, Entity source);

    @Invoker("onEffectAdded")
    void olympia$onEffectAdded(MobEffectInstance effect, Entity entity);

    @Invoker("onEffectRemoved")
    void olympia$onEffectRemoved(MobEffectInstance effect);
}
