/*
 * Replaces the baked block models of six belnerix marble and tile ids with a wrapper that mirrors
 * texture coordinates by block position. getModelData stores three parity bits taken from the
 * position. getQuads uses them to flip U, V or both on quads textured with the white marble sprite
 * or on the sacred tile's up face, caching each result per parity and side.
 */
package dev.belnerix.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.data.ModelProperty;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Mirrors the UVs of selected marble and tile faces by the block position's parity. */
@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class OlympusTilingModels {
    private static final Set<String> IDS = Set.of(
            "olympus_white_marble", "olympus_light_carved_marble", "olympus_carved_marble",
            "olympus_white_tile", "olympus_light_pattern_tile", "olympus_sacred_tile");
    /**
     * Bit 0 holds x parity, bit 1 y parity and bit 2 z parity.
     */
    private static final ModelProperty<Integer> PARITY = new ModelProperty<>();

    @SubscribeEvent
    public static void bake(ModelEvent.ModifyBakingResult e) {
        // Only ModelResourceLocation keys whose variant is not inventory are wrapped, so item
        // models keep their original quads.
        e.getModels().replaceAll((id, m) -> id instanceof ModelResourceLocation loc
                && id.m_135827_().equals("belnerix") && IDS.contains(id.m_135815_())
                && !loc.m_119448_().equals("inventory") ? new Mirrored(m) : m);
    }

    private static final class Mirrored extends BakedModelWrapper<BakedModel> {
        private final Map<Integer, List<BakedQuad>> cache = new ConcurrentHashMap<>();

        Mirrored(BakedModel m) {
            super(m);
        }

        @Override
        public ModelData getModelData(BlockAndTintGetter w, BlockPos p, BlockState s,
                ModelData data) {
            // Position (3, 64, -2) gives x bit 1, y bit 0 and z bit 0, since -2 & 1 is 0, so
            // PARITY is 1; the & 1 keeps negative coordinates at 0 or 1.
            return super.getModelData(w, p, s, data).derive().with(PARITY,
                    (p.m_123341_() & 1) | ((p.m_123342_() & 1) << 1) | ((p.m_123343_() & 1) << 2)).build();
        }

        @Override
        public List<BakedQuad> getQuads(BlockState s, Direction side, RandomSource rand,
                ModelData data, RenderType type) {
            Integer bits = data.get(PARITY);
            // Without PARITY, for example when data did not pass through getModelData, the
            // original quads are returned uncached.
            if (bits == null) {
                return originalModel.getQuads(s, side, rand, data, type);
            }
            // Sides take 0 to 5 and null takes 6, so with parity 0 to 7 the keys 0 to 55 never
            // collide; parity 5 on side ordinal 1 gives 36.
            int key = bits * 7 + (side == null ? 6 : side.ordinal());
            return cache.computeIfAbsent(key, k -> {
                List<BakedQuad> list = new ArrayList<>();
                for (BakedQuad q : originalModel.getQuads(
                        s, side, RandomSource.m_216335_(0L), data, type)) {
                    String name = q.m_173410_().m_245424_().m_246162_().m_135815_();
                    boolean plain = name.equals("block/olympus_white_marble");
                    boolean sacred = name.equals("block/olympus_sacred_tile")
                            && q.m_111306_() == Direction.UP;
                    if (!plain && !sacred) {
                        list.add(q);
                        continue;
                    }
                    Direction.Axis axis = q.m_111306_().m_122434_();
                    // Each face axis uses the other two position bits: on an up face, parity 1
                    // flips only U, because bit 1 drives U and bit 4 drives V.
                    boolean u = (bits & (axis == Direction.Axis.X ? 4 : 1)) != 0;
                    boolean v = (bits & (axis == Direction.Axis.Y ? 4 : 2)) != 0;
                    if (!u && !v) {
                        list.add(q);
                        continue;
                    }
                    // Cloned so the original quad's vertex data stays untouched; stride is the
                    // ints per vertex over four vertices, and words 4 and 5 are treated as U and
                    // V.
                    int[] vertices = q.m_111303_().clone();
                    int stride = vertices.length / 4;
                    TextureAtlasSprite sprite = q.m_173410_();
                    for (int i = 0; i < 4; i++) {
                        if (u) {
                            // Reflects within the sprite's range: with bounds 0.25 and 0.5, a U of
                            // 0.3 becomes 0.45.
                            vertices[i * stride + 4] = Float.floatToRawIntBits(sprite.m_118409_()
                                    + sprite.m_118410_() - Float.intBitsToFloat(
                                            vertices[i * stride + 4]));
                        }
                        if (v) {
                            vertices[i * stride + 5] = Float.floatToRawIntBits(sprite.m_118411_()
                                    + sprite.m_118412_() - Float.intBitsToFloat(
                                            vertices[i * stride + 5]));
                        }
                    }
                    list.add(new BakedQuad(vertices, q.m_111305_(), q.m_111306_(),
                            sprite, q.m_111307_()));
                }
                // Immutable, since the same list is returned to every later caller with this key.
                return List.copyOf(list);
            });
        }
    }
}
