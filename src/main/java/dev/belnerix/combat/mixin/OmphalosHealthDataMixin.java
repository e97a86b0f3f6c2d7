/*
 * Guards synced health writes for players that OmphalosGuard protects, by cancelling
 * SynchedEntityData.set before the value is stored.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.OmphalosGuard;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SynchedEntityData.class, priority = 1100)
public abstract class OmphalosHealthDataMixin {
    @Shadow @Final private Entity f_135344_;

    @Inject(method = "set(Lnet/minecraft/network/syncher/EntityDataAccessor;Ljava/lang/Object;Z)V",
            at = @At("HEAD"), cancellable = true)
    private <T> void omphalos$health(EntityDataAccessor<T> key, T value, boolean force, CallbackInfo ci) {
        // Keys are matched by their m_135015_ value rather than by object identity. Non-player
        // owners, other keys and unprotected players pass through untouched.
        if (!(f_135344_ instanceof Player)
                || key.m_135015_() != OmphalosHealthAccessor.omphalos$healthKey().m_135015_()
                || !OmphalosGuard.protects(f_135344_)) {
            return;
        }
        // A value under the health key that is not a Float is always dropped, as is any health
        // that blockHealth rejects.
        if (!(value instanceof Float health)
                || OmphalosGuard.blockHealth((LivingEntity) f_135344_, health)) {
            ci.cancel();
        }
    }
}
