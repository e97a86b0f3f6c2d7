// Stand-in for Minecraft's net.minecraft.core.registries.Registries: the keys of every registry.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.material.Fluid;
import com.mojang.serialization.Codec;

public final class Registries {
    private static <T> ResourceKey<Registry<T>> key(String name) { return ResourceKey.m_135788_(new ResourceLocation(name)); }

    /** BLOCK */ public static final ResourceKey<Registry<Block>> f_256747_ = key("block");
    /** ITEM */ public static final ResourceKey<Registry<Item>> f_256913_ = key("item");
    /** ENTITY_TYPE */ public static final ResourceKey<Registry<EntityType<?>>> f_256939_ = key("entity_type");
    /** MOB_EFFECT */ public static final ResourceKey<Registry<MobEffect>> f_256929_ = key("mob_effect");
    /** SOUND_EVENT */ public static final ResourceKey<Registry<SoundEvent>> f_256840_ = key("sound_event");
    /** MENU */ public static final ResourceKey<Registry<MenuType<?>>> f_256798_ = key("menu");
    /** CREATIVE_MODE_TAB */ public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ = key("creative_mode_tab");
    /** PARTICLE_TYPE */ public static final ResourceKey<Registry<ParticleType<?>>> f_256890_ = key("particle_type");
    /** DAMAGE_TYPE */ public static final ResourceKey<Registry<DamageType>> f_268580_ = key("damage_type");
    /** FLUID */ public static final ResourceKey<Registry<Fluid>> f_256808_ = key("fluid");
    /** BLOCK_ENTITY_TYPE */ public static final ResourceKey<Registry<BlockEntityType<?>>> f_256922_ = key("block_entity_type");
    /** STRUCTURE_TYPE */ public static final ResourceKey<Registry<StructureType<?>>> f_256938_ = key("worldgen/structure_type");
    /** STRUCTURE_PIECE */ public static final ResourceKey<Registry<StructurePieceType>> f_256786_ = key("worldgen/structure_piece");
    /** STRUCTURE_PROCESSOR */ public static final ResourceKey<Registry<StructureProcessorType<?>>> f_256983_ = key("worldgen/structure_processor");
    /** DENSITY_FUNCTION_TYPE */ public static final ResourceKey<Registry<Codec<? extends DensityFunction>>> f_256746_ = key("worldgen/density_function_type");
    /** MATERIAL_RULE */ public static final ResourceKey<Registry<Codec<? extends SurfaceRules.RuleSource>>> f_256815_ = key("worldgen/material_rule");
    /** BIOME */ public static final ResourceKey<Registry<Biome>> f_256952_ = key("worldgen/biome");
    /** STRUCTURE */ public static final ResourceKey<Registry<Structure>> f_256944_ = key("worldgen/structure");
    /** STRUCTURE_SET */ public static final ResourceKey<Registry<StructureSet>> f_256998_ = key("worldgen/structure_set");
    /** CONFIGURED_FEATURE */ public static final ResourceKey<Registry<ConfiguredFeature<?, ?>>> f_256911_ = key("worldgen/configured_feature");
    /** NOISE_SETTINGS */ public static final ResourceKey<Registry<NoiseGeneratorSettings>> f_256932_ = key("worldgen/noise_settings");
    /** DIMENSION_TYPE */ public static final ResourceKey<Registry<DimensionType>> f_256787_ = key("dimension_type");
    /** DIMENSION */ public static final ResourceKey<Registry<Level>> f_256858_ = key("dimension");
}
