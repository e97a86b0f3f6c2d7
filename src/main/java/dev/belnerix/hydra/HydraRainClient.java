/*
 * Draws a client-side poison-rain effect near hydra sources and darkens fog in step with it.
 * weather turns the camera's distance from HydraRain.nearest into a 0 to 1 strength, which fog
 * uses to scale the fog colour channels. On the AFTER_WEATHER stage, render emits one
 * camera-facing textured quad per block column in a disc around the camera and counts the vertices
 * in lastVertices. Shaders registers a custom shader into rainShader. Until that happens, the
 * render type's supplier falls back to a built-in shader and vertex colours switch to a green
 * tint.
 */
package dev.belnerix.hydra;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class HydraRainClient {
    /**
     * Null until the shader registration callback runs; while null, both the shader supplier and
     * the vertex colour take their fallback branch.
     */
    private static ShaderInstance rainShader;
    /**
     * Vertices emitted by the latest AFTER_WEATHER pass; it stays zero when that pass exits early.
     */
    public static int lastVertices;

    /**
     * The subclass exists only to reach RenderType's protected factory and state constants, and is
     * never instantiated.
     */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling, boolean sorted, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sorted, setup, clear);
        }

        /**
         * The shader lambda is evaluated each time the type is set up for drawing, so a shader
         * registered after this static initialiser runs is still picked up.
         */
        static final RenderType RAIN = m_173215_("hydra_poison_rain", DefaultVertexFormat.f_85813_, VertexFormat.Mode.QUADS, 32_768, false, false,
                CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(() -> rainShader != null ? rainShader : GameRenderer.m_172829_()))
                        .m_173290_(new RenderStateShard.TextureStateShard(new ResourceLocation("minecraft", "textures/environment/rain.png"), false, false))
                        .m_110671_(Types.f_110152_).m_110685_(Types.f_110139_).m_110661_(Types.f_110110_)
                        .m_110663_(Types.f_110113_).m_110687_(Types.f_110115_).m_110675_(Types.f_110127_).m_110691_(false));
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.ComputeFogColor event) {
        float weather = weather(Minecraft.m_91087_().f_91073_);
        event.setRed(event.getRed() * (1.0F - 0.28F * weather));
        event.setGreen(event.getGreen() * (1.0F - 0.12F * weather));
        event.setBlue(event.getBlue() * (1.0F - 0.43F * weather));
    }

    /**
     * Returns zero for any level other than the client's current one. Otherwise the value is (40 -
     * d) / 6 bounded to 0..1, where d is the distance from the renderer's camera to the nearest
     * source: full strength at 34 blocks or nearer, zero beyond 40, and 0.5 at d = 37.
     */
    public static float weather(Level level) {
        Minecraft client = Minecraft.m_91087_();
        if (level != client.f_91073_ || client.f_91074_ == null) return 0.0F;
        return (float) Mth.m_14008_((40.0D - HydraRain.nearest(level, client.f_91063_.m_109153_().m_90583_())) / 6.0D, 0.0D, 1.0D);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        // The counter is reset only on the stage that draws, so other stages leave the previous
        // frame's count readable.
        lastVertices = 0;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        int radius = Minecraft.m_91405_() ? 14 : 10;
        // Exits before any buffer or pose work when the nearest source is more than 40 blocks plus
        // the draw radius away.
        if (HydraRain.nearest(client.f_91073_, camera) > 40.0D + radius) return;

        PoseStack poses = event.getPoseStack();
        poses.m_85836_();
        // Vertices are given in world coordinates, so the pose is shifted by the negative camera
        // position to make them camera-relative; the push is undone by the pop at the end.
        poses.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f matrix = poses.m_85850_().m_252922_();
        MultiBufferSource.BufferSource buffers = client.m_91269_().m_110104_();
        VertexConsumer consumer = buffers.m_6299_(Types.RAIN);
        // Wrapping the day time at 24000 and adding the partial tick keeps the scroll smooth
        // between ticks and the number small enough for float maths.
        double time = (client.f_91073_.m_46467_() % 24_000L) + event.getPartialTick();
        int originX = Mth.m_14107_(camera.f_82479_), originZ = Mth.m_14107_(camera.f_82481_);
        // Each quad spans 28 blocks vertically, 14 above and 14 below the camera's block Y.
        double top = Mth.m_14107_(camera.f_82480_) + 14.0D, bottom = Mth.m_14107_(camera.f_82480_) - 14.0D;
        BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();

        for (int x = originX - radius; x <= originX + radius; x++) {
            for (int z = originZ - radius; z <= originZ + radius; z++) {
                // Stable per-column hash that varies texture offset, phase and fall speed
                int seed = x * x * 3_121 + x * 45_238_971 ^ z * z * 418_711 + z * 13_761;
                // Folds the high bits into the low ones, because the low ten bits feed the phase
                // below.
                seed = seed ^ (seed >>> 13);
                double centreX = x + 0.5D, centreZ = z + 0.5D;
                // The envelope is positive only where the column centre lies within 40 blocks of
                // the nearest source.
                double envelope = 40.0D - HydraRain.nearest(client.f_91073_, new Vec3(centreX, camera.f_82480_, centreZ));
                if (envelope <= 0.0D) continue;
                double dx = centreX - camera.f_82479_, dz = centreZ - camera.f_82481_;
                double distance = Math.sqrt(dx * dx + dz * dz);
                // Skips columns outside the radius circle, and columns under 0.65 from the camera,
                // so the normal below never divides by a near-zero distance.
                if (distance > radius || distance < 0.65D) continue;
                // Alpha is the product of three factors: envelope / 3 bounded to 0..1, an edge
                // fade (radius - distance) / 3 bounded to 0..1, and a base running from 0.74 at
                // the centre down to 0.38 at the rim. For radius 10, distance 5 and envelope at
                // least 3, this gives 1 * 1 * (0.38 + 0.36 * 0.75) = 0.65.
                float alpha = (float) (Mth.m_14008_(envelope / 3.0D, 0.0D, 1.0D) * Mth.m_14008_((radius - distance) / 3.0D, 0.0D, 1.0D) * (0.38D + 0.36D * (1.0D - distance * distance / (radius * radius))));
                double width = 0.5D;
                // A horizontal perpendicular to the camera-to-column direction, scaled by half the
                // width, so each quad is one block wide and turns to face the camera about the
                // vertical axis.
                double normalX = dz / distance * width, normalZ = -dx / distance * width;
                // Seed bits 0 to 9 set a start phase in [0, 1), and bits 12 to 19 pick a speed
                // factor from 3 to 4; subtracting time * speed / 32 scrolls V so the streaks fall
                // at different rates.
                float variation = ((seed & 1_023) / 1_024.0F) - (float) (time * (3.0F + (((seed >>> 12) & 255) / 255.0F)) / 32.0F);
                // Seed bits 20 to 23 pick one of 16 horizontal texture offsets.
                float textureOffset = ((seed >>> 20) & 15) / 16.0F;
                // Light is sampled once per column, at the camera's block height, and shared by
                // all four corners.
                lightPos.m_122178_(x, Mth.m_14107_(camera.f_82480_), z);
                int light = LevelRenderer.m_109541_(client.f_91073_, lightPos);
                // Adding -y * 0.25 to V repeats the texture every 4 blocks and anchors it to world
                // height; corners go top-left, top-right, bottom-right, bottom-left, as the QUADS
                // mode expects.
                vertex(consumer, matrix, centreX - normalX, top, centreZ - normalZ, textureOffset, variation + (float) (-top * 0.25D), alpha, light);
                vertex(consumer, matrix, centreX + normalX, top, centreZ + normalZ, textureOffset + 1.0F, variation + (float) (-top * 0.25D), alpha, light);
                vertex(consumer, matrix, centreX + normalX, bottom, centreZ + normalZ, textureOffset + 1.0F, variation + (float) (-bottom * 0.25D), alpha, light);
                vertex(consumer, matrix, centreX - normalX, bottom, centreZ - normalZ, textureOffset, variation + (float) (-bottom * 0.25D), alpha, light);
                lastVertices += 4;
            }
        }
        // Ends the rain batch here so it is drawn during this stage rather than at a later flush.
        buffers.m_109912_(Types.RAIN);
        poses.m_85849_();
    }

    /**
     * With the fallback shader the colour (0.72, 1, 0.18) tints the texture green; with the custom
     * shader the colour is white and the shader decides the hue.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, double x, double y, double z, float u, float v, float alpha, int light) {
        consumer.m_252986_(matrix, (float) x, (float) y, (float) z).m_7421_(u, v)
                .m_85950_(rainShader == null ? 0.72F : 1.0F, 1.0F, rainShader == null ? 0.18F : 1.0F, alpha)
                .m_85969_(light).m_5752_();
    }

    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        /**
         * Runs on the MOD bus, which is where RegisterShadersEvent is posted; an IOException from
         * loading the shader propagates out of the handler.
         */
        @SubscribeEvent
        public static void register(RegisterShadersEvent event) throws IOException {
            event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("belnerix", "hydra_rain"), DefaultVertexFormat.f_85813_), shader -> rainShader = shader);
        }
    }

    private HydraRainClient() {}
}
