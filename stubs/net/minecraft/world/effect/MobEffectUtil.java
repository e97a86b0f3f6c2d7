// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectUtil: effect helper functions.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class MobEffectUtil {
    private MobEffectUtil() {
    }

    /** Remaining time as m:ss (h:mm:ss past an hour), or "infinite". */
    public static Component m_267641_(MobEffectInstance instance, float multiplier) {
        if (instance.m_267577_()) return Component.m_237115_("effect.duration.infinite");
        int seconds = Mth.m_14143_((float) instance.m_19557_() * multiplier) / 20;
        int minutes = seconds / 60, hours = minutes / 60;
        String text = hours > 0 ? String.format("%d:%02d:%02d", hours, minutes % 60, seconds % 60) : String.format("%d:%02d", minutes, seconds % 60);
        return Component.m_237113_(text);
    }
}
