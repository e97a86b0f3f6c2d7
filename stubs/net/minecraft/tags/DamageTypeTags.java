// Stand-in for Minecraft's net.minecraft.tags.DamageTypeTags: damage type tag keys.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Only eleven of vanilla's damage type tag keys are declared here, all through bind.
 */
public final class DamageTypeTags {
    private static TagKey<DamageType> bind(String id) { return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation(id)); }

    /** is_fire */ public static final TagKey<DamageType> f_268745_ = bind("is_fire");
    /** bypasses_invulnerability */ public static final TagKey<DamageType> f_268738_ = bind("bypasses_invulnerability");
    /** is_projectile */ public static final TagKey<DamageType> f_268524_ = bind("is_projectile");
    /** bypasses_armor */ public static final TagKey<DamageType> f_268490_ = bind("bypasses_armor");
    /** is_fall */ public static final TagKey<DamageType> f_268549_ = bind("is_fall");
    /** bypasses_resistance */ public static final TagKey<DamageType> f_268630_ = bind("bypasses_resistance");
    /** is_explosion */ public static final TagKey<DamageType> f_268415_ = bind("is_explosion");
    /** bypasses_shield */ public static final TagKey<DamageType> f_276146_ = bind("bypasses_shield");
    /** bypasses_enchantments */ public static final TagKey<DamageType> f_268413_ = bind("bypasses_enchantments");
    /** bypasses_cooldown */ public static final TagKey<DamageType> f_273918_ = bind("bypasses_cooldown");
    /** bypasses_effects */ public static final TagKey<DamageType> f_268437_ = bind("bypasses_effects");
}
