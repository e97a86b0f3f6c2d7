package dev.belnerix.protection.mixin;

import dev.belnerix.protection.SharedGuard;

import net.minecraft.server.commands.KillCommand;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(KillCommand.class)
public abstract class GuardKillMixin {
    // The handler is merged into KillCommand, so GuardAccess.administrator() sees /kill as the
    // caller; unguarded targets are killed as before.
    @Redirect(method = "kill", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;kill()V"))
    private static void guard$kill(Entity entity) {
        SharedGuard.administratorKill(entity);
    }
}
