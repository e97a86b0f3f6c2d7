/*
 * Gives each player a synced boolean guardian flag and exposes it through GuardianStateAccess. The
 * accessor is created once for the Player class. The entry is added when the player defines its
 * synced data. The getter and setter read and write that entry.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.GuardianStateAccess;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a synced flag to players telling whether they are tracked as guarded.
 */
@Mixin(Player.class)
public abstract class PlayerGuardianDataMixin implements GuardianStateAccess {
	/**
	 * Static and built against Player.class, so one accessor serves every player instance.
	 */
	@Unique
	private static final EntityDataAccessor<Boolean> imaginationkiller$guardian = SynchedEntityData
			.m_135353_(Player.class, EntityDataSerializers.f_135035_);

	/**
	 * Runs at the end of defineSynchedData and starts the flag at false; the getter and setter
	 * rely on this entry having been added.
	 */
	@Inject(method = "defineSynchedData", at = @At("TAIL"))
	private void imaginationkiller$defineGuardianState(CallbackInfo callback) {
		((Player) (Object) this).m_20088_().m_135372_(
				imaginationkiller$guardian, false);
	}

	@Override
	public boolean imaginationkiller$isGuardianTracked() {
		return ((Player) (Object) this).m_20088_()
				.m_135370_(imaginationkiller$guardian);
	}

	@Override
	public void imaginationkiller$setGuardianTracked(boolean value) {
		((Player) (Object) this).m_20088_()
				.m_135381_(imaginationkiller$guardian, value);
	}
}
