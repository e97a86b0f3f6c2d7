/*
 * Picks the generator for the sanctuary dimension so an existing world keeps the terrain it was
 * created with. The saved generator name comes from the version in `SanctuaryWorldData`. If no
 * version is recorded and the world was never initialized, it is read from the generator settings
 * stored in level.dat or level.dat_old. A version found on disk is written back to the ledger. The
 * returned `LevelStem` pairs one fixed biome with noise settings of the same id.
 */
package dev.belnerix.sanctuary.continent;

import dev.belnerix.sanctuary.SanctuaryWorldData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.storage.LevelResource;

public final class LegacySanctuary {
    public static LevelStem preserve(MinecraftServer server, LevelStem proposed) {
        // The proposed stem is returned unchanged when `ContinentModule.active` rejects its
        // generator or the server lookup yields null.
        if (!ContinentModule.active(proposed.f_63976_()) || server.m_129783_() == null) {
            return proposed;
        }
        SanctuaryWorldData ledger = SanctuaryWorldData.get(server);
        int version = ledger.environmentVersion();
        String saved = null;
        // Versions 3 to 8 map to continent generators two below them, e.g. 8 gives
        // olympus_continent_v6 and 3 gives olympus_continent_v1.
        if (version == 8) {
            saved = "olympus_continent_v6";
        } else if (version == 7) {
            saved = "olympus_continent_v5";
        } else if (version == 6) {
            saved = "olympus_continent_v4";
        } else if (version == 5) {
            saved = "olympus_continent_v3";
        } else if (version == 4) {
            saved = "olympus_continent_v2";
        } else if (version == 3) {
            saved = "olympus_continent_v1";
        } else {
            // Versions 1 and 2, and an initialized ledger with version 0, all use the highlands
            // generator.
            if ((version == 1 || version == 2 || (version == 0 && ledger.initialized()))) {
                saved = "olympus_highlands";
            } else if (version == 0) {
                // No recorded version: read the generator stored in the level data
                for (String name : new String[] {"level.dat", "level.dat_old"}) {
                    // Both candidate files are resolved in the directory the server returns for
                    // this level resource.
                    Path file = server.m_129843_(LevelResource.f_78182_).resolve(name);
                    // A missing file moves on to the next candidate, so level.dat_old is read when
                    // level.dat is absent.
                    if (!Files.isRegularFile(file)) continue;
                    try {
                        CompoundTag tag = NbtIo.m_128937_(file.toFile()).m_128469_("Data");
                        CompoundTag generator = tag.m_128469_("WorldGenSettings")
                            .m_128469_("dimensions")
                            .m_128469_("belnerix:olympus_sanctuary")
                            .m_128469_("generator");
                        String settings = generator.m_128461_("settings");
                        if (settings.equals("belnerix:olympus_highlands")) {
                            saved = "olympus_highlands";
                        } else if (settings.equals("belnerix:olympus_continent_v6")) {
                            saved = "olympus_continent_v6";
                        } else if (settings.equals("belnerix:olympus_continent_v5")) {
                            saved = "olympus_continent_v5";
                        } else if (settings.equals("belnerix:olympus_continent_v4")) {
                            saved = "olympus_continent_v4";
                        } else if (settings.equals("belnerix:olympus_continent_v3")) {
                            saved = "olympus_continent_v3";
                        } else if (settings.equals("belnerix:olympus_continent_v2")) {
                            saved = "olympus_continent_v2";
                        } else if (settings.equals("belnerix:olympus_continent_v1")) {
                            saved = "olympus_continent_v1";
                        }
                        // The loop stops only on a recognised settings name; an unknown name lets
                        // level.dat_old be consulted as well.
                        if (saved != null) break;
                    }
                    catch (IOException failure) {
                        // A read failure aborts world loading instead of falling through to the
                        // proposed stem, so an unreadable save never has its generator replaced
                        // silently.
                        throw new IllegalStateException("Cannot verify existing Sanctuary generator; refusing to replace it", failure);
                    }
                }
            }
        }
        // With no evidence of an older generator, the new one is used.
        if (saved == null) {
            return proposed;
        }
        if (version == 0) {
            // This is the inverse of the version mapping, with highlands mapped to 1; e.g. a v4
            // name stores 6. Later calls then take the ledger branch and skip the file read.
            ledger.environmentVersion(saved.equals("olympus_continent_v6") ? 8 : (saved.equals("olympus_continent_v5") ? 7 : (saved.equals("olympus_continent_v4") ? 6 : (saved.equals("olympus_continent_v3") ? 5 : (saved.equals("olympus_continent_v2") ? 4 : (saved.equals("olympus_continent_v1") ? 3 : 1))))));
        }
        // The same id keys both the biome and the noise settings lookups.
        ResourceLocation id = new ResourceLocation("belnerix", saved);
        RegistryAccess.Frozen registries = server.m_206579_();
        Holder.Reference<Biome> biome = registries.m_175515_(Registries.f_256952_).m_246971_(ResourceKey.m_135785_(Registries.f_256952_, id));
        Holder.Reference<NoiseGeneratorSettings> settings = registries.m_175515_(Registries.f_256932_).m_246971_(ResourceKey.m_135785_(Registries.f_256932_, id));
        // Only v6 keeps the proposed stem's dimension type; every older generator uses
        // belnerix:olympus_sanctuary.
        Holder<DimensionType> type = saved.equals("olympus_continent_v6") ? proposed.f_63975_() : registries.m_175515_(Registries.f_256787_).m_246971_(ResourceKey.m_135785_(Registries.f_256787_, new ResourceLocation("belnerix", "olympus_sanctuary")));
        return new LevelStem(type, new NoiseBasedChunkGenerator(new FixedBiomeSource(biome), settings));
    }

    private LegacySanctuary() {
    }
}
