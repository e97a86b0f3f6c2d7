/*
 * Registers a named render type and, during model baking, replaces the inventory models of the
 * "oracle" and "nameless_oracle" items with wrappers. Both handlers run on the client mod event
 * bus. Each wrapper forwards every model query to the baked model except m_7539_, which it answers
 * with false.
 */
package dev.belnerix.client.statue;

import dev.belnerix.sacred.SacredRegistry;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterNamedRenderTypesEvent;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class OracleItemModels {
    @SubscribeEvent
    public static void renderTypes(RegisterNamedRenderTypesEvent event) {
        // The single name "oracle_runes" pairs RenderType.m_110466_() with the emissive type
        // StatueMaterialRenderTypes builds on TextureAtlas.f_118259_.
        event.register("oracle_runes", RenderType.m_110466_(), StatueMaterialRenderTypes.emissive(TextureAtlas.f_118259_));
    }

    @SubscribeEvent
    public static void models(ModelEvent.ModifyBakingResult event) {
        for (String oracle : new String[]{"oracle", "nameless_oracle"}) {
            ModelResourceLocation id = new ModelResourceLocation(SacredRegistry.id(oracle), "inventory");
            BakedModel model = event.getModels().get(id);
            // An id missing from the baked map is skipped rather than wrapped. The wrapper is
            // stored under the same id, so later lookups by that id reach it.
            if (model != null) event.getModels().put(id, new BakedModelWrapper<BakedModel>(model) {
                @Override
                public boolean m_7539_() {
                    return false;
                }
            });
        }
    }

    private OracleItemModels() {
    }
}
