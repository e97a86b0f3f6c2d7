/*
 * Registers the sanctuary structure type and its piece type under one id on the mod event bus.
 * RegisterEvent fires once per registry, so each branch acts only when the event's key matches.
 */
package dev.belnerix.pegasus.trial;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PeireneWorldgen {
    public static final ResourceLocation ID = new ResourceLocation("belnerix", "peirene_sanctuary");
    /**
     * The type only supplies the codec that builds PeireneStructure from its settings.
     */
    public static final StructureType<PeireneStructure> TYPE = () -> PeireneStructure.CODEC;
    /**
     * Rebuilds a saved piece from its tag when structure data is read back.
     */
    public static final StructurePieceType PIECE = (context, tag) -> new PeirenePiece(context.f_226956_(), tag);

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        if (event.getRegistryKey().equals(Registries.f_256938_)) event.register(Registries.f_256938_, helper -> helper.register(ID, TYPE));
        if (event.getRegistryKey().equals(Registries.f_256786_)) event.register(Registries.f_256786_, helper -> helper.register(ID, PIECE));
    }

    private PeireneWorldgen() {}
}
