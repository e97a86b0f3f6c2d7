/*
 * Builds translation keys and display components for status effect descriptions and names.
 * key(MobEffect) gives a base description key for effects in the belnerix namespace.
 * key(MobEffectInstance) adds a variant suffix chosen by the effect path and amplifier.
 * description and name wrap these results as chat components.
 */
package dev.belnerix.effects;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.registries.ForgeRegistries;

public final class EffectDescriptions {
    private EffectDescriptions() {}

    /**
     * Only effects registered under the belnerix namespace have description keys. Other or
     * unregistered effects give null.
     */
    public static String key(MobEffect effect) {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        return id != null && id.m_135827_().equals("belnerix")
            ? effect.m_19481_() + ".description" : null;
    }

    public static String key(MobEffectInstance instance) {
        String base = key(instance.m_19544_());
        if (base == null) return null;
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(instance.m_19544_());
        String path = id.m_135815_();
        return switch (path) {
            // For frenzy, amplifier 0 keeps the base key, 1 appends .2, and 2 or more appends .3.
            case "frenzy" -> base + (instance.m_19564_() >= 2 ? ".3" : instance.m_19564_() == 1 ? ".2" : "");
            case "fate_revenge", "moon_suppression" -> base + (instance.m_19564_() > 0 ? ".2" : "");
            // When m_267577_ is true, call_of_the_tide uses the effect's own key plus .innate
            // instead of the .description key.
            case "call_of_the_tide" -> instance.m_267577_()
                ? instance.m_19544_().m_19481_() + ".innate" : base;
            default -> base;
        };
    }

    public static Component description(MobEffectInstance instance) {
        String key = key(instance);
        // Effects without a key give an empty component rather than an untranslated key.
        return key == null ? Component.m_237119_() : Component.m_237115_(key);
    }

    public static Component name(MobEffectInstance instance) {
        MutableComponent name = instance.m_19544_().m_19482_().m_6881_();
        int amplifier = instance.m_19564_();
        // A level is appended only for amplifiers 1 to 9, shown one higher: amplifier 2 gives
        // enchantment.level.3, and amplifier 0 or above 9 shows the bare name.
        if (amplifier >= 1 && amplifier <= 9)
            name.m_130946_(" ").m_7220_(Component.m_237115_("enchantment.level." + (amplifier + 1)));
        return name;
    }
}
