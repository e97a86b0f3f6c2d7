// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes: the vanilla particle types, registered by id.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public class ParticleTypes {
    private static SimpleParticleType simple(String id) { return register(id, new SimpleParticleType(false)); }
    private static <T extends ParticleType<?>> T register(String id, T type) { return Registry.m_122965_(BuiltInRegistries.registry(Registries.f_256890_), new ResourceLocation(id), type); }
    /**
     * Types made here carry no codec or options deserializer, unlike vanilla's item, block and
     * dust types. The dust type is also package-private here, where vanilla's DUST field is
     * public.
     */
    private static <T extends ParticleOptions> ParticleType<T> typed(String id) { return register(id, new ParticleType<T>(false) {}); }

    /** flame */ public static final SimpleParticleType f_123744_ = simple("flame");
    /** heart */ public static final SimpleParticleType f_123747_ = simple("heart");
    /** happy_villager */ public static final SimpleParticleType f_123748_ = simple("happy_villager");
    /** item */ public static final ParticleType<ItemParticleOption> f_123752_ = typed("item");
    /** large_smoke */ public static final SimpleParticleType f_123756_ = simple("large_smoke");
    /** portal */ public static final SimpleParticleType f_123759_ = simple("portal");
    /** smoke */ public static final SimpleParticleType f_123762_ = simple("smoke");
    /** sweep_attack */ public static final SimpleParticleType f_123766_ = simple("sweep_attack");
    /** witch */ public static final SimpleParticleType f_123771_ = simple("witch");
    /** soul_fire_flame */ public static final SimpleParticleType f_123789_ = simple("soul_fire_flame");
    /** block */ public static final ParticleType<BlockParticleOption> f_123794_ = typed("block");
    /** cloud */ public static final SimpleParticleType f_123796_ = simple("cloud");
    /** crit */ public static final SimpleParticleType f_123797_ = simple("crit");
    /** enchant */ public static final SimpleParticleType f_123809_ = simple("enchant");
    /** end_rod */ public static final SimpleParticleType f_123810_ = simple("end_rod");
    /** firework */ public static final SimpleParticleType f_123815_ = simple("firework");
    /** glow */ public static final SimpleParticleType f_175834_ = simple("glow");
    /** dust: type of DustParticleOptions */ static final ParticleType<DustParticleOptions> DUST = typed("dust");
}
