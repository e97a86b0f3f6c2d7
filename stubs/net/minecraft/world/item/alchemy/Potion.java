// Stand-in for Minecraft's net.minecraft.world.item.alchemy.Potion (and the vanilla potions of Potions it is asked for): the effects a potion item's "Potion" tag names.
package net.minecraft.world.item.alchemy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public class Potion {
    private static final Map<ResourceLocation, Potion> BY_NAME = new HashMap<>();
    private static final Potion EMPTY = new Potion();
    static { BY_NAME.put(new ResourceLocation("strength"), new Potion(new MobEffectInstance(MobEffects.f_19600_, 3600))); }

    private final List<MobEffectInstance> effects;

    public Potion(MobEffectInstance... effects) { this.effects = List.of(effects); }

    /** byName: the potion of that id, or the empty one (an unknown name holds no effects). */
    public static Potion m_43489_(String name) {
        ResourceLocation id = ResourceLocation.m_135820_(name);
        return id == null ? EMPTY : BY_NAME.getOrDefault(id, EMPTY);
    }

    public List<MobEffectInstance> m_43488_() { return effects; }
}
