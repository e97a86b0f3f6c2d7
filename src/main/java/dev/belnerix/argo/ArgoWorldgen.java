/*
 * Registers the shipwreck's structure type, piece type and processor type under one shared id from
 * the mod-bus registry event. The handler runs once per registry, so each branch adds its entry
 * only when the event carries the matching key.
 */
package dev.belnerix.argo;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ArgoWorldgen {
    /**
     * One id names all three entries; each entry lives in a separate registry, so the shared name
     * does not clash.
     */
    public static final ResourceLocation ID =
            new ResourceLocation("belnerix", "argo_shipwreck");
    public static final ResourceLocation TEMPLATE =
            new ResourceLocation("belnerix", "argo_shipwreck_core");
    public static final String SOURCE_SHA256 =
            "637a9612406c78b8e2614b42672bb6a0d7acef7594569b6bb446505a1488e94a";

    /**
     * Each type supplies the codec of its class. PIECE rebuilds a piece from its saved tag
     * together with a value taken from the load context.
     */
    public static final StructureType<ArgoStructure> TYPE = () -> ArgoStructure.CODEC;
    public static final StructurePieceType PIECE = (context, tag) -> new ArgoPiece(context.f_226956_(), tag);
    public static final StructureProcessorType<ArgoProcessor> PROCESSOR = () -> ArgoProcessor.CODEC;

    private ArgoWorldgen() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        if (event.getRegistryKey().equals(Registries.f_256938_)) {
            event.register(Registries.f_256938_, helper -> helper.register(ID, TYPE));
        }
        if (event.getRegistryKey().equals(Registries.f_256786_)) {
            event.register(Registries.f_256786_, helper -> helper.register(ID, PIECE));
        }
        if (event.getRegistryKey().equals(Registries.f_256983_)) {
            event.register(Registries.f_256983_, helper -> helper.register(ID, PROCESSOR));
        }
    }
}
