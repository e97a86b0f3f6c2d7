/*
 * Reads and writes LivingEntity's active-effect map through the LivingEntityEffectAccessor mixin,
 * and throws IllegalArgumentException for any effect outside the belnerix namespace. install
 * writes straight into the map and then calls the added or updated hook itself, so callers merge
 * before calling it.
 */
package dev.belnerix.combat;

import dev.belnerix.combat.mixin.LivingEntityEffectAccessor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/** Bridge to LivingEntity's private effect storage, limited to Olympian Echoes effects. */
public final class OwnedEffectStorage {
    private OwnedEffectStorage() {}

    private static void requireOwned(MobEffect effect) {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        if (id == null || !"belnerix".equals(id.m_135827_())) {
            throw new IllegalArgumentException("Not an Olympian Echoes effect: " + id);
        }
    }

    public static MobEffectInstance get(LivingEntity entity, MobEffect effect) {
        requireOwned(effect);
        return ((LivingEntityEffectAccessor) entity).olympia$activeEffects().get(effect);
    }

    public static void replace(LivingEntity entity, MobEffectInstance effect, boolean updateAttributes) {
        install(entity, effect, updateAttributes, null);
    }

    /** Puts the effect into the active map and fires the added or updated hook; returns whether it stayed installed. */
    public static boolean install(LivingEntity entity, MobEffectInstance effect, boolean updateAttributes, Entity cause) {
        requireOwned(effect.m_19544_());
        // Returns false before touching the map. This repeats checks from OwnedAfflictions.allows
        // because replace and other direct callers skip allows.
        if (entity.m_9236_().f_46443_ || StatusImmunity.all(entity) || EffectBoosting.denies(entity, effect.m_19544_())) return false;
        LivingEntityEffectAccessor accessor = (LivingEntityEffectAccessor) entity;
        // put returns the displaced instance; null selects the added hook, otherwise the updated
        // hook runs with the caller's attribute flag.
        MobEffectInstance old = accessor.olympia$activeEffects().put(effect.m_19544_(), effect);
        if (old == null) accessor.olympia$onEffectAdded(effect, cause);
        else accessor.imaginationkiller$onEffectUpdated(effect, updateAttributes, cause);
        // Identity check after the hook, so install reports false if a hook removed or swapped the
        // entry.
        return accessor.olympia$activeEffects().get(effect.m_19544_()) == effect;
    }
}
