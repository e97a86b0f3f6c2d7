/*
 * Reaches another mod's EX protection rules through reflection, so this code loads whether or not
 * that mod is present. The three methods are looked up once, on the first use of the nested
 * holder. If the lookup fails it yields null, and then protect falls back to 0 while addBonus
 * returns the ordinary amount unchanged.
 */
package dev.belnerix.kyknoscombat;

import java.lang.reflect.Method;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Reflective adapter to the combat mod's EX protection rules. */
public final class ExProtectionBridge {
    /**
     * Limits the warning to a single printed message across all failures.
     */
    private static boolean warned;

    private static final class Api {
        /**
         * Java runs load only when Api is first initialised, which is the first read of METHODS.
         * Index 0 is the holding check, 1 the multiplier and 2 the cap.
         */
        static final Method[] METHODS = load();

        static Method[] load() {
            try {
                Class<?> events = Class.forName("dev.belnerix.combat.CombatEvents");
                Class<?> rules = Class.forName("dev.belnerix.combat.ExProtectionRules");
                return new Method[] {
                        events.getMethod("isHolding", LivingEntity.class),
                        rules.getMethod("multiplier", DamageSource.class),
                        rules.getMethod("cap", LivingEntity.class, DamageSource.class, float.class)
                };
            } catch (ReflectiveOperationException e) {
                warn(e); return null;
            }
        }
    }

    private static void warn(Exception e) {
        if (!warned) {
            warned = true;
            System.err.println("KYKNOS: EX protection API unavailable; special outgoing damage disabled safely: " + e);
        }
    }

    public static float protect(LivingEntity target, DamageSource source, float amount) {
        Method[] api = Api.METHODS; if (api == null) return 0.0F;
        try {
            // Any reflective failure lands in the catch and yields 0, including an exception
            // thrown by the invoked method, which arrives wrapped in a
            // ReflectiveOperationException.
            if ((Boolean) api[0].invoke(null, target)) amount *= (Float) api[1].invoke(null, source);
            return (Float) api[2].invoke(null, target, source, amount);
        } catch (ReflectiveOperationException e) { warn(e); return 0.0F; }
    }

    /** Scales the bonus by the EX multiplier when the target holds it, then caps the sum. */
    public static float addBonus(LivingEntity target, DamageSource source, float ordinary, float bonus) {
        Method[] api = Api.METHODS; if (api == null) return ordinary;
        try {
            if ((Boolean) api[0].invoke(null, target)) bonus *= (Float) api[1].invoke(null, source);
            // Only the bonus is scaled: an ordinary 10, a bonus of 4 and a multiplier of 0.5 send
            // 12 to the cap.
            return (Float) api[2].invoke(null, target, source, ordinary + bonus);
        } catch (ReflectiveOperationException e) { warn(e); return ordinary; }
    }
}
