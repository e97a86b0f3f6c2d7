/*
 * Holds the identifier shared by the sanctuary's structure type, piece type and template, and adds
 * the type and piece type to their registries on the mod event bus. TYPE supplies RiteStructure's
 * codec, and PIECE rebuilds a RitePiece from saved tag data using the context's template manager.
 */
package dev.belnerix.mirror.rite.worldgen;

import dev.belnerix.mirror.rite.RiteModule;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

// Registers the sanctuary's structure type and structure piece type.
@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RiteWorldgen {
    private RiteWorldgen() {
    }

    /**
     * RitePiece also uses this identifier as its template name, and RiteStructure uses it to look
     * the template up.
     */
    public static final ResourceLocation ID = RiteModule.id("shattered_reflection_sanctuary");
    public static final StructureType<RiteStructure> TYPE =
            () -> RiteStructure.CODEC;
    public static final StructurePieceType PIECE =
            (context, tag) -> new RitePiece(context.f_226956_(), tag);

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // RegisterEvent is delivered once per registry, so each branch checks the key and
        // registers only into the matching one.
        if (event.getRegistryKey().equals(Registries.f_256938_)) {
            event.register(Registries.f_256938_,
                    h -> h.register(ID, TYPE));
        }
        if (event.getRegistryKey().equals(Registries.f_256786_)) {
            // Uses the same ID as the structure type, which is allowed because it is a different
            // registry.
            event.register(Registries.f_256786_, h -> h.register(ID, PIECE));
        }
    }
}
