/*
 * Reports the attack animation that the bettercombat mod is currently playing on a client player,
 * or null when none is playing or the lookup cannot be made. On its first call, activeAttack runs
 * initialize once, which looks up a field on the player and several members of bettercombat and
 * playerAnim by reflection. Initialize sets supported only when every lookup succeeds. The flags
 * and cached handles are static and shared by every call. Any reflective failure goes through
 * fail, which clears supported so that later calls return null at once.
 */
package dev.belnerix.client.vfx;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraftforge.fml.ModList;

import org.slf4j.LoggerFactory;

final class BladeAnimationProbe {
    private static boolean checked;
    private static boolean supported;
    private static Field attackAnimation;
    private static Field base;
    private static Method getAnimation;
    private static Method isActive;
    private static Method isWindingDown;

    private BladeAnimationProbe() {}

    /**
     * Follows the player's attackAnimation field to its base layer and calls getAnimation on it;
     * the result is returned only when it is non-null, active and not winding down at partialTick.
     */
    static Object activeAttack(AbstractClientPlayer player, float partialTick) {
        if (!checked) initialize();
        if (!supported) return null;
        try {
            Object stack = attackAnimation.get(player);
            Object animation = getAnimation.invoke(base.get(stack));
            if (animation == null
                    || !(boolean) isActive.invoke(animation)
                    || (boolean) isWindingDown.invoke(animation, partialTick)) {
                return null;
            }
            return animation;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            fail(exception);
            return null;
        }
    }

    private static void initialize() {
        // Set before anything that can fail, so a missing mod or a failed lookup is never retried
        // on later calls.
        checked = true;
        if (!ModList.get().isLoaded("bettercombat")) return;
        try {
            attackAnimation = AbstractClientPlayer.class.getDeclaredField("attackAnimation");
            attackAnimation.setAccessible(true);
            base = Class.forName("net.bettercombat.client.animation.AttackAnimationSubStack").getField("base");
            getAnimation = Class.forName("dev.kosmx.playerAnim.api.layered.ModifierLayer").getMethod("getAnimation");
            isActive = Class.forName("dev.kosmx.playerAnim.api.layered.IAnimation").getMethod("isActive");
            isWindingDown = Class.forName("net.bettercombat.client.animation.CustomAnimationPlayer")
                    .getMethod("isWindingDown", float.class);
            supported = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            fail(exception);
        }
    }

    private static void fail(Throwable exception) {
        // An InvocationTargetException wraps whatever the invoked method threw, so the cause is
        // unwrapped for the fatal-error checks and for the log message.
        Throwable cause = exception instanceof InvocationTargetException invoked
                ? invoked.getCause() : exception;
        // Errors of the virtual machine and thread death are rethrown rather than treated as an
        // ordinary probe failure.
        if (cause instanceof VirtualMachineError fatal) throw fatal;
        if (cause instanceof ThreadDeath death) throw death;
        supported = false;
        LoggerFactory.getLogger("belnerix/BladeAnimationProbe").warn(
                "Better Combat blade animation probe is unavailable; native swing trails remain ({})",
                cause == null ? exception.getClass().getSimpleName() : cause.getClass().getSimpleName());
    }
}
