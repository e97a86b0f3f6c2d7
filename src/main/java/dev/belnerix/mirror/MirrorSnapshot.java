/*
 * Builds the snapshot tag that MirrorShade.configure applies: identity, size, attributes, starting
 * health, transfer budget, recovery rate and damage reductions of the original. Self copies keep
 * every attribute, scaled up at titan tiers. Enemy copies keep only max health, armor and
 * toughness, all cut down. Non-finite values make the capture throw.
 */
package dev.belnerix.mirror;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.bulls.BronzeBull;
import dev.belnerix.talos.TalosEntity;
import dev.belnerix.twins.TwinsRevenge;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

public final class MirrorSnapshot {
    private MirrorSnapshot() {
    }

    public static boolean finite(double value) {
        // Rejects NaN, infinities and any magnitude above ten million.
        return Double.isFinite(value) && Math.abs(value) <= 10_000_000D;
    }

    public static CompoundTag capture(ServerPlayer owner, LivingEntity original, boolean self) {
        return capture(owner, original, self, 0);
    }

    public static CompoundTag capture(ServerPlayer owner, LivingEntity original, boolean self, int titanTier) {
        CompoundTag tag = new CompoundTag();
        // The stored Titan tier is clamped to 0–2.
        tag.m_128405_("Titan", Math.max(0, Math.min(2, titanTier)));
        tag.m_128379_("Self", self);
        tag.m_128362_("Owner", owner.m_20148_());
        tag.m_128362_("Original", original.m_20148_());
        tag.m_128359_("Type", ForgeRegistries.ENTITY_TYPES.getKey(original.m_6095_()).toString());
        tag.m_128359_("Name", original.m_7755_().getString());
        tag.m_128359_("Dimension", owner.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128356_("Captured", owner.f_8924_.m_129783_().m_46467_());
        tag.m_128350_("Width", self ? 0.6F : original.m_20205_());
        tag.m_128350_("Height", self ? 1.8F : original.m_20206_());
        CompoundTag attributes = new CompoundTag();

        for (Map.Entry<ResourceKey<Attribute>, Attribute> entry : ForgeRegistries.ATTRIBUTES.getEntries()) {
            Attribute attr = entry.getValue();
            // Self captures copy every attribute the original has; enemy captures copy only three
            // attributes.
            if (!(self
                    || attr == Attributes.f_22276_
                    || attr == Attributes.f_22284_
                    || attr == Attributes.f_22285_)
                    || original.m_21051_(attr) == null) {
                continue;
            }

            double value = original.m_21133_(attr);
            if (!finite(value)) {
                throw new IllegalArgumentException("Invalid mirror attribute " + entry.getKey());
            }

            attributes.m_128347_(entry.getKey().m_135782_().toString(), value);
        }

        double maxHealth = attributes.m_128459_("minecraft:generic.max_health");
        // A missing max health reads as 0 and fails this check, as does a dead or non-finite
        // original.
        if (maxHealth <= 0D || !finite(maxHealth) || !finite(original.m_21223_()) || original.m_21223_() <= 0F) {
            throw new IllegalArgumentException("Invalid mirror life");
        }

        // For example, an enemy copy of a 40-health original at tier 0 gets 20 max health, 20
        // starting health and a budget of 20.
        double enemyHealthFactor = titanTier == 2 ? 0.80D : titanTier == 1 ? 0.60D : 0.50D;
        double selfStatFactor = titanTier == 2 ? 1.50D : titanTier == 1 ? 1.20D : 1.00D;
        double enemyArmorFactor = titanTier == 2 ? 0.01D : 0.10D;
        if (!self) {
            attributes.m_128347_("minecraft:generic.max_health", maxHealth * enemyHealthFactor);
            attributes.m_128347_("minecraft:generic.armor", original.m_21133_(Attributes.f_22284_) * enemyArmorFactor);
            attributes.m_128347_("minecraft:generic.armor_toughness", original.m_21133_(Attributes.f_22285_) * enemyArmorFactor);
        } else if (titanTier > 0) {
            // At titan tiers a self copy multiplies every attribute, including max health. For
            // example, health 15 of 20 at tier 1 starts at 18 of 24.
            for (String key : attributes.m_128431_()) {
                attributes.m_128347_(key, attributes.m_128459_(key) * selfStatFactor);
            }
        }

        tag.m_128365_("Attributes", attributes);
        tag.m_128350_("InitialHealth", (float)(self ? Math.min(original.m_21223_(), maxHealth) * selfStatFactor : maxHealth * enemyHealthFactor));
        tag.m_128347_("Budget", self ? 0D : maxHealth * enemyHealthFactor);
        if (self) {
            // For example, amplifier 1 heals every 25 ticks and amplifier 2 every 12.
            MobEffectInstance regeneration = original.m_21124_(MobEffects.f_19605_);
            // Heal interval: 50 ticks, halved per regeneration amplifier level; 0 disables recovery.
            tag.m_128405_("RecoveryEvery", regeneration == null ? 0 : Math.max(1, 50 >> regeneration.m_19564_()));
        }

        float physicalReduction = 0f;
        float otherReduction = 0f;
        if (original instanceof BronzeBull bronzeBull) {
            physicalReduction = bronzeBull.channeling() ? 0.80f : 0.60f;
            otherReduction = bronzeBull.channeling() ? 0.60f : 0.40f;
        } else if (original instanceof TalosEntity talos) {
            physicalReduction = otherReduction = talos.weakened() ? 0.25f : 0.85f;
        } else if (original instanceof AloEntity alo && TwinsRevenge.active(alo)) {
            physicalReduction = 0.50f;
            otherReduction = 0.50f;
        }

        // Reductions are stored at a tenth of their listed value; for example, an unweakened Talos
        // stores 0.085.
        tag.m_128350_("PhysicalReduction", physicalReduction * 0.10f);
        tag.m_128350_("OtherReduction", otherReduction * 0.10f);
        if (original instanceof Player) {
            tag.m_128362_("Skin", original.m_20148_());
        }

        if (original instanceof AgeableMob ageable) {
            tag.m_128379_("Baby", ageable.m_6162_());
        }

        return tag;
    }
}
