/*
 * Reflectively reads the name of the animation a Better Combat CustomAnimationPlayer holds. For
 * names starting with ares_gauntlet_attack_, getFirstPersonMode returns Player Animator's
 * FirstPersonMode.NONE. @Pseudo lets the mixin name a target class that may be absent.
 */
package dev.belnerix.combat.mixin;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.bettercombat.client.animation.CustomAnimationPlayer", remap = false)
public abstract class AresBetterCombatCameraMixin {

    /** Gauntlet attack animations keep the native first-person camera. */
    @Inject(method = "getFirstPersonMode", at = @At("HEAD"), cancellable = true, remap = false)
    private void ares$nativeCamera(float partialTick, CallbackInfoReturnable<Object> ci) {
        try {
            // getData and the extraData field are looked up on the runtime classes on every call,
            // so there is no compile-time dependency on either library.
            var data = this.getClass().getMethod("getData").invoke(this);
            Object name = ((Map<?, ?>) data.getClass().getField("extraData").get(data)).get("name");
            // Quote characters are removed before the prefix test, so a name stored with quotes
            // still matches. A null name or any other name leaves the original method running.
            if (name != null && name.toString().replace("\"", "").startsWith("ares_gauntlet_attack_"))
                ci.setReturnValue(Class.forName("dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode").getField("NONE").get(null));
        } catch (ReflectiveOperationException e) {
            // Any reflection failure is rethrown unchecked rather than silently keeping the
            // original mode.
            throw new IllegalStateException("BC 1.9 / Player Animator 1.0.2 animation data", e);
        }
    }
}
