/*
 * Gives every Player one extra synched byte and reads and writes it through the HermesStateAccess
 * methods, so the state lives in entity data rather than in a Java field.
 */
package dev.belnerix.hermes.mixin;

import dev.belnerix.hermes.HermesStateAccess;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({Player.class})
public abstract class HermesPlayerDataMixin implements HermesStateAccess {
   @Unique
   private static final EntityDataAccessor<Byte> hermes$flags = SynchedEntityData.m_135353_(Player.class, EntityDataSerializers.f_135027_);

   // Runs at the tail of defineSynchedData so each player starts with the byte at 0 before either
   // state method touches it.
   @Inject(method = "defineSynchedData", at = @At("TAIL"))
   private void hermes$define(CallbackInfo callback) {
      ((Player)(Object)this).m_20088_().m_135372_(hermes$flags, (byte)0);
   }

   @Override
   public byte hermes$state() {
      return ((Player)(Object)this).m_20088_().m_135370_(hermes$flags);
   }

   @Override
   public void hermes$state(byte value) {
      ((Player)(Object)this).m_20088_().m_135381_(hermes$flags, value);
   }
}
