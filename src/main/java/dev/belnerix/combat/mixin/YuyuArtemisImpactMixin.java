/*
 * Cancels the target class's onProjectileImpact at its head for arrows that BowCombatEvents can
 * build a damage source for. @Pseudo lets this load when that class is absent.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.BowCombatEvents;

import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips another mod's impact handler for arrows that get their own damage source here. */
@Pseudo
@Mixin(targets = "com.yuyu.core.events.ModEvents", remap = false)
public abstract class YuyuArtemisImpactMixin {
	@Inject(method = "onProjectileImpact", at = @At("HEAD"), cancellable = true, remap = false)
	private static void belnerix$preserveArtemisShot(ProjectileImpactEvent event,
			CallbackInfo ci) {
		// createArrowSource is called only as a test: a non-null result cancels the handler and
		// the source itself is discarded. Projectiles that are not arrows always pass through.
		if (event.getProjectile() instanceof AbstractArrow arrow
				&& BowCombatEvents.createArrowSource(arrow,
						arrow.m_19749_()) != null) ci.cancel();
	}
}
