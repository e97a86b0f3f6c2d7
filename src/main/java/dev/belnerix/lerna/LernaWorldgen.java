/*
 * Registers the marsh structure type and its two piece types on the mod event bus, and maps layout
 * modules to template locations.
 */
package dev.belnerix.lerna;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LernaWorldgen {

	public static final ResourceLocation ID = new ResourceLocation("belnerix", "lerna_marsh");
	/**
	 * The type only supplies the codec. PIECE rebuilds a LernaPiece from saved tag data plus a
	 * value from the load context, while SHORE uses the tag alone.
	 */
	public static final StructureType<LernaStructure> TYPE = () -> LernaStructure.CODEC;
	public static final StructurePieceType PIECE = (context, tag) -> new LernaPiece(context.f_226956_(), tag);
	public static final StructurePieceType SHORE = (context, tag) -> new LernaShorePiece(tag);

	public static ResourceLocation template(LernaLayout.Module module) {
		// A module named hall maps to belnerix:lerna/hall.
		return new ResourceLocation("belnerix", "lerna/" + module.name());
	}

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		// RegisterEvent fires once per registry, so each branch acts only on its own registry. ID
		// names both the structure type and the piece, which sit in separate registries.
		if (event.getRegistryKey().equals(Registries.f_256938_)) {
			event.register(Registries.f_256938_, helper -> helper.register(ID, TYPE));
		}
		if (event.getRegistryKey().equals(Registries.f_256786_)) {
			event.register(Registries.f_256786_, helper -> {
				helper.register(ID, PIECE);
				helper.register(new ResourceLocation("belnerix", "lerna_shore"), SHORE);
			});
		}
	}

	private LernaWorldgen() {
	}
}
