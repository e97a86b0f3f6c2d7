/*
 * Mixin invoker that lets outside code call LivingEntity's onEffectUpdated with an effect
 * instance, a visibility flag and a source entity.
 */
package dev.belnerix.colchis.mixin;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface TeethLivingAccess { @Invoker("onEffectUpdated") void teeth$updated(MobEffectInstance instance, boolean visible, Entity source); }
