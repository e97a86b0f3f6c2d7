/*
 * Replaces the baked inventory models of a fixed list of spawn eggs with wrappers whose quads
 * carry tint index -1. The wrapper delegates each query to the original model and rewrites only
 * the quad lists it returns. Any different model it hands back from a transform or render pass is
 * wrapped as well, so the tint stripping carries through.
 */
package dev.belnerix.mirror.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MirrorEggModels {
    @SubscribeEvent
    public static void bake(ModelEvent.ModifyBakingResult event) {
        for (String id : List.of("colchian_bronze_bull_spawn_egg", "talos_spawn_egg", "stymphalian_bird_spawn_egg",
                "colchian_dragon_spawn_egg", "kyknos_afterimage_spawn_egg", "orion_spawn_egg",
                "alo_afterimage_spawn_egg", "ade_afterimage_spawn_egg", "hydra_afterimage_spawn_egg",
                "dragon_tooth_spear_spawn_egg", "dragon_tooth_sword_spawn_egg",
                "dragon_tooth_shield_spawn_egg", "dragon_tooth_archer_spawn_egg")) {
            // Only the inventory variant of each item's model is swapped.
            ModelResourceLocation key = new ModelResourceLocation(new ResourceLocation("belnerix", id), "inventory");
            BakedModel model = event.getModels().get(key);
            // Missing models are skipped, as are models for which m_7521_ returns true.
            if (model != null && !model.m_7521_()) event.getModels().put(key, new Untinted(model));
        }
    }

    private static final class Untinted extends BakedModelWrapper<BakedModel> {
        /**
         * Rewritten lists are stored by the identity of the list the original model returned. A
         * model that hands back the same list on each call is therefore rewritten only once.
         */
        private final Map<List<BakedQuad>, List<BakedQuad>> cache = new IdentityHashMap<>();

        Untinted(BakedModel original) { super(original); }

        private List<BakedQuad> untint(List<BakedQuad> quads) {
            // Once the cache passes 32 entries it is emptied and refilled on demand, so models
            // that build a fresh list per call cannot grow it without limit.
            if (cache.size() > 32) cache.clear();
            // Quads for which m_111304_ is true are rebuilt with tint index -1 and every other
            // field copied. The rest are reused as they are.
            return cache.computeIfAbsent(quads, list -> list.stream().map(q -> q.m_111304_()
                    ? new BakedQuad(q.m_111303_(), -1, q.m_111306_(), q.m_173410_(), q.m_111307_(), q.hasAmbientOcclusion()) : q).toList());
        }

        @Override
        public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
            return untint(originalModel.m_213637_(state, side, random));
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType type) {
            return untint(originalModel.getQuads(state, side, random, data, type));
        }

        @Override
        public BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean left) {
            BakedModel transformed = originalModel.applyTransform(context, pose, left);
            // An unchanged model reuses this wrapper. Any other result is wrapped too, or its
            // quads would come back with their tint indices.
            return transformed == originalModel ? this : new Untinted(transformed);
        }

        @Override
        public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
            // A pass that is the wrapped model maps back to this wrapper, and each other pass gets
            // a new one.
            return originalModel.getRenderPasses(stack, fabulous).stream()
                    .map(m -> m == originalModel ? Untinted.this : (BakedModel)new Untinted(m)).toList();
        }
    }

    private MirrorEggModels() {}
}
