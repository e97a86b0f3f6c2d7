/*
 * Ties the continent generation variants into the mod's registries and lets other code tell which
 * variant a chunk generator uses. Six resource keys name the noise settings olympus_continent_v1
 * to v6, and one predicate per variant, plus active for any of them, tests a generator against
 * those keys. The register handler, subscribed on the mod event bus, registers features, three
 * column blocks, and density and surface codecs for each variant. The static block fields are
 * filled only during block registration, so they are null before it.
 */
package dev.belnerix.sanctuary.continent;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ContinentModule {
    /**
     * Assigned inside the block callback of register, not at class load; reading them earlier
     * yields null.
     */
    public static GiantColumnBlock SHAFT;
    public static GiantColumnBlock CAPITAL;
    public static GiantColumnBlock FOOT;

    /**
     * Each key points into the noise settings registry; its path is also used below as the id of
     * the matching density codec, e.g. MASSIF and MassifDensity both use olympus_continent_v6.
     */
    public static final ResourceKey<NoiseGeneratorSettings> SETTINGS = ResourceKey.m_135785_(
            Registries.f_256932_,
            new ResourceLocation("belnerix", "olympus_continent_v1")
    );
    public static final ResourceKey<NoiseGeneratorSettings> RESHAPED = ResourceKey.m_135785_(
            Registries.f_256932_,
            new ResourceLocation("belnerix", "olympus_continent_v2")
    );
    public static final ResourceKey<NoiseGeneratorSettings> MOUNTAIN = ResourceKey.m_135785_(
            Registries.f_256932_,
            new ResourceLocation("belnerix", "olympus_continent_v3")
    );
    public static final ResourceKey<NoiseGeneratorSettings> CROWN = ResourceKey.m_135785_(
            Registries.f_256932_,
            new ResourceLocation("belnerix", "olympus_continent_v4")
    );
    public static final ResourceKey<NoiseGeneratorSettings> ALPINE = ResourceKey.m_135785_(
            Registries.f_256932_,
            new ResourceLocation("belnerix", "olympus_continent_v5")
    );
    public static final ResourceKey<NoiseGeneratorSettings> MASSIF = ResourceKey.m_135785_(
            Registries.f_256932_,
            new ResourceLocation("belnerix", "olympus_continent_v6")
    );

    /**
     * Returns false for anything that is not a NoiseBasedChunkGenerator; otherwise the generator's
     * check against MASSIF decides. The other single-variant predicates have the same shape with
     * their own key.
     */
    public static boolean massif(ChunkGenerator generator) {
        return generator instanceof NoiseBasedChunkGenerator noise && noise.m_224221_(MASSIF);
    }

    public static boolean alpine(ChunkGenerator generator) {
        return generator instanceof NoiseBasedChunkGenerator noise && noise.m_224221_(ALPINE);
    }

    public static boolean crown(ChunkGenerator generator) {
        return generator instanceof NoiseBasedChunkGenerator noise && noise.m_224221_(CROWN);
    }

    public static boolean mountain(ChunkGenerator generator) {
        return generator instanceof NoiseBasedChunkGenerator noise && noise.m_224221_(MOUNTAIN);
    }

    public static boolean reshaped(ChunkGenerator generator) {
        return generator instanceof NoiseBasedChunkGenerator noise && noise.m_224221_(RESHAPED);
    }

    /**
     * True when the generator matches any of the six keys; unlike the single-variant predicates it
     * also covers SETTINGS, which has no predicate of its own.
     */
    public static boolean active(ChunkGenerator generator) {
        return generator instanceof NoiseBasedChunkGenerator noise && (noise.m_224221_(SETTINGS)
                || noise.m_224221_(RESHAPED)
                || noise.m_224221_(MOUNTAIN)
                || noise.m_224221_(CROWN)
                || noise.m_224221_(ALPINE)
                || noise.m_224221_(MASSIF));
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(ForgeRegistries.Keys.FEATURES, h -> h.register(
                new ResourceLocation("belnerix", "coeus_sanctum_v1"),
                new CoeusSanctumFeature()
        ));
        event.register(ForgeRegistries.Keys.BLOCKS, h -> {
            // The three blocks differ only by the int passed in; creating them inside this
            // callback keeps construction within block registration.
            SHAFT = new GiantColumnBlock(0);
            CAPITAL = new GiantColumnBlock(1);
            FOOT = new GiantColumnBlock(2);
            h.register(new ResourceLocation("belnerix", "olympus_giant_shaft"), SHAFT);
            h.register(new ResourceLocation("belnerix", "olympus_giant_capital"), CAPITAL);
            h.register(new ResourceLocation("belnerix", "olympus_giant_foot"), FOOT);
        });
        // Density codecs go into one registry under olympus_continent_vN and surface codecs into
        // another under olympus_geology_vN; each is passed as a supplier, so the codec getter runs
        // only when that registry is the one being registered.
        event.register(Registries.f_256746_, new ResourceLocation("belnerix", "olympus_continent_v6"), () -> MassifDensity.CODEC.f_216232_());
        event.register(Registries.f_256815_, new ResourceLocation("belnerix", "olympus_geology_v6"), () -> MassifSurface.CODEC.f_216232_());
        event.register(ForgeRegistries.Keys.FEATURES, h -> h.register(
                new ResourceLocation("belnerix", "olympus_pilgrimage_v6"),
                new MassifPilgrimageFeature()
        ));
        event.register(Registries.f_256746_, new ResourceLocation("belnerix", "olympus_continent_v5"), () -> AlpineDensity.CODEC.f_216232_());
        event.register(Registries.f_256815_, new ResourceLocation("belnerix", "olympus_geology_v5"), () -> AlpineSurface.CODEC.f_216232_());
        event.register(ForgeRegistries.Keys.FEATURES, h -> h.register(
                new ResourceLocation("belnerix", "olympus_pilgrimage_v5"),
                new AlpinePilgrimageFeature()
        ));
        event.register(Registries.f_256746_, new ResourceLocation("belnerix", "olympus_continent_v4"), () -> CrownDensity.CODEC.f_216232_());
        event.register(Registries.f_256746_, new ResourceLocation("belnerix", "olympus_continent_v3"), () -> MountainDensity.CODEC.f_216232_());
        event.register(Registries.f_256815_, new ResourceLocation("belnerix", "olympus_geology_v4"), () -> CrownSurface.CODEC.f_216232_());
        event.register(ForgeRegistries.Keys.FEATURES, h -> h.register(
                new ResourceLocation("belnerix", "olympus_pilgrimage_v4"),
                new CrownPilgrimageFeature()
        ));
        event.register(Registries.f_256815_, new ResourceLocation("belnerix", "olympus_geology_v3"), () -> MountainSurface.CODEC.f_216232_());
        event.register(ForgeRegistries.Keys.FEATURES, h -> h.register(
                new ResourceLocation("belnerix", "olympus_pilgrimage_v3"),
                new PilgrimageFeature()
        ));
        event.register(Registries.f_256815_, new ResourceLocation("belnerix", "olympus_geology_v2"), () -> LandformSurface.CODEC.f_216232_());
        event.register(Registries.f_256746_, new ResourceLocation("belnerix", "olympus_continent_v2"), () -> LandformDensity.CODEC.f_216232_());
        event.register(ForgeRegistries.Keys.FEATURES, h -> h.register(
                new ResourceLocation("belnerix", "olympus_approach_v2"),
                new ApproachFeature()
        ));
        // The first variant has only a density codec and a temple feature, with no geology codec.
        event.register(Registries.f_256746_, new ResourceLocation("belnerix", "olympus_continent_v1"), () -> ContinentDensity.CODEC.f_216232_());
        event.register(ForgeRegistries.Keys.FEATURES, h -> h.register(
                new ResourceLocation("belnerix", "olympus_main_temple_v1"),
                new TempleFeature()
        ));
    }

    /**
     * Private constructor: the class only holds statics and the event handler.
     */
    private ContinentModule() {}
}
