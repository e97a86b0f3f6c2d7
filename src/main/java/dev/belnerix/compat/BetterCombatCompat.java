/*
 * Bridges Better Combat 1.9 weapon attributes onto spear and gauntlet stacks purely through
 * reflection, so the mod still runs without it. The nested Api class resolves the needed classes
 * and members on first use, which comes only after an entry point has confirmed bettercombat is
 * loaded. syncStance and syncGauntlet look up the registered definition for the stack's stance or
 * gauntlet kind, resolve it into a cached Snapshot and write it to the stack only when it differs.
 * acceptSyncedStance resets the attribute cache of a received stack when its weapon_attributes
 * payload changes.
 */
package dev.belnerix.compat;

import dev.belnerix.AchillesSpearItem;
import dev.belnerix.ares.AresGauntletItem;
import dev.belnerix.relics.ForgedGauntlet;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

/** Reflection keeps Better Combat optional; 1.9 is its one supported API surface. */
public final class BetterCombatCompat {
    /**
     * Stance last written per stack; together with the stored JSON it lets syncStance skip
     * rewrites. Its lock also guards the Api snapshot fields for both sync methods.
     */
    private static final Map<ItemStack, Boolean> SYNCED = new WeakHashMap<>();
    /**
     * Last weapon_attributes payload handled per stack, with an empty string recorded for a stack
     * that has no tag.
     */
    private static final Map<ItemStack, String> RECEIVED = new WeakHashMap<>();

    /**
     * Holder class initialized only on first access, so a missing or incompatible Better Combat
     * fails here rather than when the mod loads. The four Snapshot fields are caches read and
     * written under the SYNCED lock.
     */
    private static final class Api {
        static final Method WRITE, RESOLVE, ENCODE, INVALIDATE, SET_ATTRIBUTES;
        static final Field DEFINITIONS;
        static final Constructor<?> CONTAINER;
        static Snapshot thrust, sweep, forgedGauntlet, trueGauntlet;
        static final Object FORGED_GAUNTLET;
        static final String FORGED_GAUNTLET_JSON;

        static {
            // Any lookup failure becomes an IllegalStateException; thrown from a static
            // initializer it surfaces as ExceptionInInitializerError, and later uses of Api then
            // fail with NoClassDefFoundError.
            try {
                var container = Class.forName("net.bettercombat.api.AttributesContainer");
                var attributes = Class.forName("net.bettercombat.api.WeaponAttributes");
                var helper = Class.forName("net.bettercombat.api.WeaponAttributesHelper");
                CONTAINER = container.getConstructor(String.class, attributes);
                var registry = Class.forName("net.bettercombat.logic.WeaponRegistry");
                DEFINITIONS = registry.getDeclaredField("containers");
                DEFINITIONS.setAccessible(true);
                RESOLVE = registry.getMethod("resolveAttributes", ResourceLocation.class, container);
                var cache = Class.forName("net.bettercombat.logic.ItemStackNBTWeaponAttributes");
                INVALIDATE = cache.getMethod("setInvalidAttributes", boolean.class);
                SET_ATTRIBUTES = cache.getMethod("setWeaponAttributes", attributes);
                FORGED_GAUNTLET = CONTAINER.newInstance("belnerix:ares_gauntlet_forged", null);
                ENCODE = helper.getMethod("encode", container);
                FORGED_GAUNTLET_JSON = (String) ENCODE.invoke(null, FORGED_GAUNTLET);
                WRITE = helper.getMethod("writeToNBT", ItemStack.class, container);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Unsupported Better Combat API; expected 1.9.x", exception);
            }
        }

        /**
         * Returns the resolved snapshot for the true or forged gauntlet, or null when no
         * definition is registered or resolution yields nothing. The cache holds only while the
         * registry maps to the identical definition object, so a replaced definition is resolved
         * again.
         */
        static Snapshot gauntlet(boolean divine) throws ReflectiveOperationException {
            var location = new ResourceLocation("belnerix", divine ? "ares_gauntlet" : "ares_gauntlet_forged");
            var definition = ((Map<?, ?>) DEFINITIONS.get(null)).get(location);
            if (definition == null) return null;
            var cached = divine ? trueGauntlet : forgedGauntlet;
            if (cached != null && cached.definition == definition) return cached;
            var attributes = RESOLVE.invoke(null, location, definition);
            if (attributes == null) return null;
            var container = CONTAINER.newInstance(null, attributes);
            var result = new Snapshot(definition, container, (String) ENCODE.invoke(null, container));
            if (divine) trueGauntlet = result; else forgedGauntlet = result;
            return result;
        }

        /**
         * Same lookup and identity-checked caching as gauntlet, choosing the sweep or thrust id.
         */
        static Snapshot spear(boolean sweep) throws ReflectiveOperationException {
            var location = sweep ? SWEEP_ID : THRUST_ID;
            var definition = ((Map<?, ?>) DEFINITIONS.get(null)).get(location);
            if (definition == null) return null;
            var cached = sweep ? Api.sweep : Api.thrust;
            if (cached != null && cached.definition == definition) return cached;
            var attributes = RESOLVE.invoke(null, location, definition);
            if (attributes == null) return null;
            var container = CONTAINER.newInstance(null, attributes);
            var result = new Snapshot(definition, container, (String) ENCODE.invoke(null, container));
            if (sweep) Api.sweep = result; else Api.thrust = result;
            return result;
        }
    }

    /**
     * definition is kept only to detect a replaced registry entry by reference; json is compared
     * against the string stored on the stack.
     */
    private record Snapshot(Object definition, Object container, String json) {}

    private static final ResourceLocation THRUST_ID = new ResourceLocation("belnerix", "achilles_spear_thrust");
    private static final ResourceLocation SWEEP_ID = new ResourceLocation("belnerix", "achilles_spear_sweep");

    private BetterCombatCompat() {}

    public static void acceptSyncedStance(ItemStack stack) {
        if ((!AchillesSpearItem.isSpear(stack) && !(stack.m_41720_() instanceof AresGauntletItem))
                || !ModList.get().isLoaded("bettercombat")) return;
        var payload = stack.m_41782_() ? stack.m_41783_().m_128461_("weapon_attributes") : "";
        synchronized (RECEIVED) {
            // Repeated payloads stop here, e.g. a stack already recorded with "" that still has no
            // tag returns without touching Better Combat.
            if (payload.equals(RECEIVED.get(stack))) return;
            try {
                Api.INVALIDATE.invoke(stack, false);
                // The null is wrapped in an array because a bare null would be taken as the whole
                // argument array, and the one-parameter invoke would then fail.
                Api.SET_ATTRIBUTES.invoke(stack, new Object[] {null});
                RECEIVED.put(stack, payload);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Could not refresh received spear attributes", exception);
            }
        }
    }

    public static void syncGauntlet(ItemStack stack) {
        if (!(stack.m_41720_() instanceof AresGauntletItem gauntlet)
                || !ModList.get().isLoaded("bettercombat")
                || !gauntlet.divine() && !ForgedGauntlet.isForged(stack)) return;
        synchronized (SYNCED) {
            try {
                // Only divine or forged gauntlets reach this point; divine selects the
                // ares_gauntlet definition, otherwise ares_gauntlet_forged.
                var snapshot = Api.gauntlet(gauntlet.divine());
                if (snapshot == null) return;
                // An unchanged stack that already stores this exact JSON is neither rewritten nor
                // invalidated.
                if (stack.m_41782_() && snapshot.json.equals(stack.m_41783_().m_128461_("weapon_attributes"))) return;
                Api.WRITE.invoke(null, stack, snapshot.container);
                Api.INVALIDATE.invoke(stack, false);
                Api.SET_ATTRIBUTES.invoke(stack, new Object[] {null});
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Could not synchronize gauntlet reach", exception);
            }
        }
    }

    public static void syncStance(ItemStack stack) {
        if (!AchillesSpearItem.isSpear(stack) || !ModList.get().isLoaded("bettercombat")) return;
        var sweep = AchillesSpearItem.isSweep(stack);
        synchronized (SYNCED) {
            try {
                var snapshot = Api.spear(sweep);
                if (snapshot == null) return;
                // Rewrites when the recorded stance differs or is missing, the stack has no tag,
                // or its stored JSON differs from the snapshot.
                if (Boolean.valueOf(sweep).equals(SYNCED.get(stack)) && stack.m_41782_()
                        && snapshot.json.equals(stack.m_41783_().m_128461_("weapon_attributes"))) return;
                stack.m_41784_();
                Api.WRITE.invoke(null, stack, snapshot.container);
                SYNCED.put(stack, sweep);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Could not synchronize Better Combat spear stance", exception);
            }
        }
    }
}
