/*
 * Mixin accessor that lets other code set a MobEffectInstance's duration field directly.
 */
package dev.belnerix.colchis.mixin;

import net.minecraft.world.effect.MobEffectInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MobEffectInstance.class)
public interface TeethEffectAccess { @Accessor("duration") void teeth$duration(int duration); }
