/*
 * Holds the identifiers and registry entries for the koronai structure. On each mod-bus
 * RegisterEvent, the structure type and the piece type are registered under ID, each only when the
 * event is for its own registry. TEMPLATE names the template that pieces place, separate from ID.
 */
package dev.belnerix.koronai;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

/** Registers the koronai structure type and piece type. */
@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class KoronaiWorldgen {
    public static final ResourceLocation ID = new ResourceLocation("belnerix", "koronai_central_square");
    public static final ResourceLocation TEMPLATE = new ResourceLocation("belnerix", "koronai_central_square_v2");

    public static final StructureType<KoronaiStructure> TYPE = () -> KoronaiStructure.CODEC;
    /**
     * Rebuilds saved pieces through KoronaiPiece's tag constructor, using the context's template
     * manager.
     */
    public static final StructurePieceType PIECE = (context, tag) -> new KoronaiPiece(context.f_226956_(), tag);

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        if (event.getRegistryKey().equals(Registries.f_256938_)) event.register(Registries.f_256938_, h -> h.register(ID, TYPE));
        if (event.getRegistryKey().equals(Registries.f_256786_)) event.register(Registries.f_256786_, h -> h.register(ID, PIECE));
    }

    private KoronaiWorldgen() {}
}
