/*
 * Registers one structure type and one structure piece type under the shared id ID, using the mod
 * event bus's registry events. The structure type hands out DelphiStructure's codec. The piece
 * type rebuilds a DelphiPiece from its saved tag.
 */
package dev.belnerix.delphi.worldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

/** Registers the Delphi structure and its generated piece. */
@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DelphiWorldgen {
    public static final ResourceLocation ID = new ResourceLocation("belnerix", "delphi_oracle_sanctuary");
    public static final StructureType<DelphiStructure> TYPE = () -> DelphiStructure.CODEC;
    /**
     * Called when a saved piece is loaded. It passes DelphiPiece a value taken from the load
     * context together with the piece's tag.
     */
    public static final StructurePieceType PIECE = (context, tag) -> new DelphiPiece(context.f_226956_(), tag);

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // RegisterEvent fires once for each registry, so each branch checks the key and registers
        // an object only into the registry whose element type it matches.
        if (event.getRegistryKey().equals(Registries.f_256938_)) {
            event.register(Registries.f_256938_, helper -> helper.register(ID, TYPE));
        }
        if (event.getRegistryKey().equals(Registries.f_256786_)) {
            event.register(Registries.f_256786_, helper -> helper.register(ID, PIECE));
        }
    }

    private DelphiWorldgen() {
    }
}
