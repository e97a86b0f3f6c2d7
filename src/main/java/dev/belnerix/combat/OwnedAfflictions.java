/*
 * Admits negative effects from the belnerix namespace before they reach OwnedEffectStorage. allows
 * combines the namespace and negativity checks with entity-state and immunity checks. apply also
 * rejects zero duration and Hebe's short effects, then merges the incoming effect with any active
 * instance. exact installs the instance unchanged after allows alone.
 */
package dev.belnerix.combat;

import dev.belnerix.ares.AresSystem;
import dev.belnerix.hebe.HebeSystem;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

/** Single negative-affliction admission for Olympian effects. */
public final class OwnedAfflictions {
    private OwnedAfflictions() {}

    public static boolean allows(LivingEntity entity, MobEffect effect) {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        // A null id yields false instead of the exception OwnedEffectStorage.requireOwned would
        // throw, so the storage calls below only see owned effects.
        return id != null && "belnerix".equals(id.m_135827_())
            && EffectBoosting.isNegative(effect) && !entity.m_9236_().f_46443_ && entity.m_6084_()
            && !entity.m_213877_() && !entity.m_5833_()
            && !(entity instanceof Player player && player.m_7500_())
            && !StatusImmunity.all(entity) && !EffectBoosting.denies(entity, effect)
            && !AresSystem.denied(entity, effect);
    }

    public static boolean apply(LivingEntity entity, MobEffectInstance incoming) { return apply(entity, incoming, null); }
    public static boolean apply(LivingEntity entity, MobEffectInstance incoming, Entity source) {
        if (!allows(entity, incoming.m_19544_()) || incoming.m_19557_() == 0
            || HebeSystem.rejectsShortEffect(entity, incoming)) return false;
        // Works on a copy, so HebeSystem.prepareForcedEffect never alters the caller's instance.
        MobEffectInstance merged = new MobEffectInstance(incoming);
        HebeSystem.prepareForcedEffect(entity, merged);
        MobEffectInstance active = OwnedEffectStorage.get(entity, merged.m_19544_());
        if (active != null) {
            MobEffectInstance longer = new MobEffectInstance(active);
            // When m_19558_ on the copy of the active instance returns false, nothing is installed
            // but apply still reports true.
            if (!longer.m_19558_(merged)) return true;
            merged = longer;
        }
        // Attributes update for a new effect, or when m_19564_ differs between the old active
        // instance and the merged result.
        return OwnedEffectStorage.install(entity, merged,
            active == null || active.m_19564_() != merged.m_19564_(), source);
    }

    /** Installs the effect exactly as given; still passes the central filter. */
    public static boolean exact(LivingEntity entity, MobEffectInstance effect, boolean updateAttributes) {
        return allows(entity, effect.m_19544_()) && OwnedEffectStorage.install(entity, effect, updateAttributes, null);
    }
}
