/*
 * Holds the fortress id, structure type and piece type, and registers both types under that one id
 * when the mod-bus register event fires.
 */
package dev.belnerix.fortress;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FortressWorldgen {
	public static final ResourceLocation ID = new ResourceLocation("belnerix", "talos_fortress");
	public static final StructureType<FortressStructure> TYPE = () -> FortressStructure.CODEC;
	/**
	 * Rebuilds saved pieces through the tag constructor, which restores their rotation.
	 */
	public static final StructurePieceType PIECE = (context, tag) -> new FortressPiece(context.f_226956_(), tag);

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		// The event fires once per registry, so each check matches only the registry it writes to
		// and leaves the others alone.
		if (event.getRegistryKey().equals(Registries.f_256938_)) {
			event.register(Registries.f_256938_, helper -> helper.register(ID, TYPE));
		}
		if (event.getRegistryKey().equals(Registries.f_256786_)) {
			event.register(Registries.f_256786_, helper -> helper.register(ID, PIECE));
		}
	}
}
