/*
 * Registers the field's structure type and piece type under one shared ID on the mod event bus.
 */
package dev.belnerix.colchis.worldgen;

import dev.belnerix.colchis.TeethModule;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FieldWorldgen {
    public static final ResourceLocation ID = TeethModule.id("dragon_teeth_field");
    /**
     * The type only supplies FieldStructure's codec.
     */
    public static final StructureType<FieldStructure> TYPE = () -> FieldStructure.CODEC;
    /**
     * Loads saved pieces back into FieldPiece using the context's template manager.
     */
    public static final StructurePieceType PIECE = (context, tag) -> new FieldPiece(context.f_226956_(), tag);
    @SubscribeEvent public static void register(RegisterEvent event) {
        // RegisterEvent fires once per registry, so each check adds its entry only while the
        // matching registry is being filled.
        if (event.getRegistryKey().equals(Registries.f_256938_)) event.register(Registries.f_256938_, helper -> helper.register(ID, TYPE));
        if (event.getRegistryKey().equals(Registries.f_256786_)) event.register(Registries.f_256786_, helper -> helper.register(ID, PIECE));
    }
}
