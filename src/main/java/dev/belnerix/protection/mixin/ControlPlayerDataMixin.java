/*
 * Gives each player a boolean control flag kept in its synched entity data and reached through
 * ControlGuardAccess. The accessor is created once for the Player class and registered with false
 * when the player defines its synched data, and the getter and setter then go through that same
 * accessor.
 */
package dev.belnerix.protection.mixin;

import dev.belnerix.protection.ControlGuardAccess;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class ControlPlayerDataMixin implements ControlGuardAccess {
    /**
     * Static so that one accessor id is reserved for Player, however many players exist.
     */
    @Unique
    private static final EntityDataAccessor<Boolean> oe$CONTROL =
            SynchedEntityData.m_135353_(Player.class, EntityDataSerializers.f_135035_);

    /**
     * Injected at TAIL so the flag is added after the player's own entries; the getter and setter
     * depend on this registration having run.
     */
    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void oe$define(CallbackInfo ci) {
        ((Player) (Object) this).m_20088_().m_135372_(oe$CONTROL, false);
    }

    @Override
    public boolean oe$controlActive() {
        return ((Player) (Object) this).m_20088_().m_135370_(oe$CONTROL);
    }

    @Override
    public void oe$controlActive(boolean value) {
        ((Player) (Object) this).m_20088_().m_135381_(oe$CONTROL, value);
    }
}
