package dev.belnerix.combat;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Arrow hooks used by the ballistics code: target filtering, after-damage handling, and the hit
 * sound.
 */
public interface ArtemisBallisticAccess { boolean belnerix$canHit(Entity target); void belnerix$postHurt(LivingEntity target); SoundEvent belnerix$hitSound(); }
