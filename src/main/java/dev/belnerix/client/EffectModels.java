/*
 * Registers three extra models, effect/ex_crystal_0 to effect/ex_crystal_2 in the belnerix
 * namespace, on the mod bus during client model registration, so they are loaded even though no
 * block or item names them.
 */
package dev.belnerix.client;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class EffectModels {
    private EffectModels() {}

    @SubscribeEvent
    public static void register(final ModelEvent.RegisterAdditional event) {
        for (int i = 0; i < 3; i++)
            event.register(new ResourceLocation("belnerix", "effect/ex_crystal_" + i));
    }
}
