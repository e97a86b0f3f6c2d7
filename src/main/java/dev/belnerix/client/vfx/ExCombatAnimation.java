/*
 * Reads bettercombat's attack animation for a player holding a weapon by reflection and sums it up
 * as a State. On the first call, init resolves every field and method once into shared static
 * handles and sets supported only if all of them link. Without the mod, every call returns
 * VANILLA. If the mod is loaded but linking or a later read fails, calls return a controlled,
 * cancelled state instead.
 */
package dev.belnerix.client.vfx;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

import org.slf4j.LoggerFactory;

/** Reads the Better Combat attack animation state by reflection. */
public final class ExCombatAnimation {
    /**
     * Controlled means the mod drives the swing, token is the current animation object, and
     * progress is elapsed ticks divided by the animation's end tick.
     */
    public record State(boolean controlled, Object token, boolean active, boolean cancelled,
                        float progress) {}

    private static final State VANILLA = new State(false, null, false, false, 0F);
    private static boolean checked;
    private static boolean supported;
    private static Field layer;
    private static Field base;
    private static Field enabled;
    private static Field begin;
    private static Field end;
    private static Method attributes;
    private static Method animation;
    private static Method isActive;
    private static Method getTick;
    private static Method getData;
    private static Method winding;

    private ExCombatAnimation() {}

    public static State state(AbstractClientPlayer player, ItemStack weapon, float partial) {
        if (!checked) init();
        if (!supported) return ModList.get().isLoaded("bettercombat")
                ? new State(true, null, false, true, 0F) : VANILLA;
        try {
            // Returns VANILLA when the mod's client switch is off or the weapon has no attributes.
            if (!enabled.getBoolean(null) || attributes.invoke(null, weapon) == null) return VANILLA;
            Object current = animation.invoke(base.get(layer.get(player)));
            // The mod drives this weapon, but no animation is playing, so the swing is reported as
            // cancelled.
            if (current == null) return new State(true, null, false, true, 0F);
            Object data = getData.invoke(current);
            // Adds the partial tick so that progress moves smoothly between ticks.
            float time = ((Number) getTick.invoke(current)).floatValue() + partial;
            float finish = end.getInt(data);
            boolean active = (boolean) isActive.invoke(current)
                    && !(boolean) winding.invoke(current, partial);
            // Active also requires that beginTick has been reached. Example: tick 6, partial 0.5
            // and endTick 13 give progress 6.5/13 = 0.5. Math.max means an end tick below 1
            // divides by 1.
            return new State(true, current, active && time >= begin.getInt(data), false,
                    time / Math.max(1f, finish));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // With supported false and the mod loaded, every later call returns the cancelled
            // state without reflection.
            supported = false;
            LoggerFactory.getLogger("belnerix/ExCombatAnimation")
                    .error("BC 1.9.0 animation read failed", exception);
            return new State(true, null, false, true, 0F);
        }
    }

    private static void init() {
        // Set first, so a missing mod or a failed link is not retried.
        checked = true;
        if (!ModList.get().isLoaded("bettercombat")) return;
        try {
            layer = AbstractClientPlayer.class.getDeclaredField("attackAnimation");
            layer.setAccessible(true);
            base = Class.forName("net.bettercombat.client.animation.AttackAnimationSubStack")
                    .getField("base");
            enabled = Class.forName("net.bettercombat.client.BetterCombatClient").getField("ENABLED");
            attributes = Class.forName("net.bettercombat.logic.WeaponRegistry")
                    .getMethod("getAttributes", ItemStack.class);
            animation = Class.forName("dev.kosmx.playerAnim.api.layered.ModifierLayer")
                    .getMethod("getAnimation");
            Class<?> custom = Class.forName("net.bettercombat.client.animation.CustomAnimationPlayer");
            isActive = custom.getMethod("isActive");
            getTick = custom.getMethod("getTick");
            getData = custom.getMethod("getData");
            winding = custom.getMethod("isWindingDown", float.class);
            Class<?> data = Class.forName("dev.kosmx.playerAnim.core.data.KeyframeAnimation");
            begin = data.getField("beginTick");
            end = data.getField("endTick");
            // Reached only when every lookup above has succeeded.
            supported = true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            LoggerFactory.getLogger("belnerix/ExCombatAnimation")
                    .error("Cannot link Better Combat 1.9.0 animation API", exception);
        }
    }
}
