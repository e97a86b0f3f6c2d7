// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects: vanilla effect constants, registered in the mob effect registry.
package net.minecraft.world.effect;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Minecraft registers each effect under a fixed numeric id and has a constant for every one; here
 * raw ids follow this registration order instead, and mining fatigue, nausea and unluck are not
 * registered.
 */
public class MobEffects {
    public static final MobEffect f_19600_ = register("strength", new MobEffect(MobEffectCategory.BENEFICIAL, 9643043).m_19472_(Attributes.f_22281_, "648D7064-6A60-4F59-8ABE-C2C23A6DD7A9", 3.0D, AttributeModifier.Operation.ADDITION)); // DAMAGE_BOOST
    /**
     * Minecraft builds instant health, instant damage and saturation as instantaneous effects of
     * their own class, while this stub builds plain effects.
     */
    public static final MobEffect f_19601_ = register("instant_health", new MobEffect(MobEffectCategory.BENEFICIAL, 16262179)); // HEAL
    public static final MobEffect f_19602_ = register("instant_damage", new MobEffect(MobEffectCategory.HARMFUL, 4393481)); // HARM
    public static final MobEffect f_19603_ = register("jump_boost", new MobEffect(MobEffectCategory.BENEFICIAL, 2293580)); // JUMP
    public static final MobEffect f_19605_ = register("regeneration", new MobEffect(MobEffectCategory.BENEFICIAL, 13458603)); // REGENERATION
    public static final MobEffect f_19606_ = register("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 10044730)); // DAMAGE_RESISTANCE
    public static final MobEffect f_19607_ = register("fire_resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 14981690)); // FIRE_RESISTANCE
    public static final MobEffect f_19609_ = register("invisibility", new MobEffect(MobEffectCategory.BENEFICIAL, 8356754)); // INVISIBILITY
    public static final MobEffect f_19610_ = register("blindness", new MobEffect(MobEffectCategory.HARMFUL, 2039587)); // BLINDNESS
    public static final MobEffect f_19611_ = register("night_vision", new MobEffect(MobEffectCategory.BENEFICIAL, 2039713)); // NIGHT_VISION
    public static final MobEffect f_19612_ = register("hunger", new MobEffect(MobEffectCategory.HARMFUL, 5797459)); // HUNGER
    public static final MobEffect f_19614_ = register("poison", new MobEffect(MobEffectCategory.HARMFUL, 5149489)); // POISON
    public static final MobEffect f_19615_ = register("wither", new MobEffect(MobEffectCategory.HARMFUL, 3484199)); // WITHER
    public static final MobEffect f_19616_ = register("health_boost", new HealthBoostMobEffect(MobEffectCategory.BENEFICIAL, 16284963).m_19472_(Attributes.f_22276_, "5D6F0BA2-1186-46AC-B896-C61C5CEE99CC", 4.0D, AttributeModifier.Operation.ADDITION)); // HEALTH_BOOST
    public static final MobEffect f_19617_ = register("absorption", new MobEffect(MobEffectCategory.BENEFICIAL, 2445989)); // ABSORPTION
    public static final MobEffect f_19618_ = register("saturation", new MobEffect(MobEffectCategory.BENEFICIAL, 16262179)); // SATURATION
    public static final MobEffect f_19619_ = register("glowing", new MobEffect(MobEffectCategory.NEUTRAL, 9740385)); // GLOWING
    public static final MobEffect f_19620_ = register("levitation", new MobEffect(MobEffectCategory.HARMFUL, 13565951)); // LEVITATION
    public static final MobEffect f_19591_ = register("slow_falling", new MobEffect(MobEffectCategory.BENEFICIAL, 16773073)); // SLOW_FALLING
    public static final MobEffect f_19594_ = register("bad_omen", new MobEffect(MobEffectCategory.NEUTRAL, 745784)); // BAD_OMEN
    public static final MobEffect f_216964_ = register("darkness", new MobEffect(MobEffectCategory.HARMFUL, 2696993)); // DARKNESS

    static { // the game's other beneficial effects, which no code names but every registry walk (Hebe's blessing pool) meets
        String[] keys = {"speed", "haste", "water_breathing", "luck", "conduit_power", "dolphins_grace", "hero_of_the_village"};
        int[] colors = {3402751, 14270531, 3035801, 3381504, 1950417, 8954814, 4521796};
        // Minecraft gives speed, haste and luck attribute modifiers (movement speed, attack speed
        // and luck), but these are registered with none.
        for (int i = 0; i < keys.length; i++) register(keys[i], new MobEffect(MobEffectCategory.BENEFICIAL, colors[i]));
    }

    static { // slowness and weakness, which no code names but the dragon teeth's curse config and /effect do
        register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 5926017).m_19472_(Attributes.f_22279_, "e100b452-1bde-427e-97a6-dcdf325810f5", -0.15D, AttributeModifier.Operation.MULTIPLY_TOTAL));
        register("weakness", new MobEffect(MobEffectCategory.HARMFUL, 4738376).m_19472_(Attributes.f_22281_, "0faf57c3-a61c-44d3-8bd0-c657f8ba3abd", -4.0D, AttributeModifier.Operation.ADDITION));
    }

    private static MobEffect register(String key, MobEffect effect) {
        return Registry.m_122961_(BuiltInRegistries.f_256974_, key, effect);
    }
}
