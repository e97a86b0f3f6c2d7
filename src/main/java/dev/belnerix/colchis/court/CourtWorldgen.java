/*
 * Registers the court structure type and its piece type under the same id, on the mod event bus.
 * When a RegisterEvent fires for either registry, the matching entry is added. TYPE serves
 * CourtStructure.CODEC, and PIECE rebuilds a CourtPiece from its saved tag.
 */
package dev.belnerix.colchis.court;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CourtWorldgen {
  private CourtWorldgen() {}
  public static final ResourceLocation ID = new ResourceLocation("belnerix", "colchis_court");
  public static final StructureType<CourtStructure> TYPE = () -> CourtStructure.CODEC;
  public static final StructurePieceType PIECE = (context, tag) -> new CourtPiece(context.f_226956_(), tag);

  @SubscribeEvent public static void register(RegisterEvent event) {
    // RegisterEvent fires once per registry, so each check adds its entry only on the matching
    // event.
    if (event.getRegistryKey().equals(Registries.f_256938_)) event.register(Registries.f_256938_, helper -> helper.register(ID, TYPE));
    if (event.getRegistryKey().equals(Registries.f_256786_)) event.register(Registries.f_256786_, helper -> helper.register(ID, PIECE));
  }
}
