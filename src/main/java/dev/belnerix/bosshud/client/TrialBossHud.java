/*
 * Replaces the vanilla boss bar with a cropped artwork quad drawn through a custom shader, for
 * bosses whose state the client has received. receive stores each state with its arrival time in
 * STATES, keyed by boss id. draw handles each boss bar event and looks up that bar's id;
 * compactState gives other callers the same lookup. An entry counts only while it is under eight
 * seconds old and its dimension matches the client level's. Until the mod-bus Registration handler
 * has set the shader, draw returns early and the vanilla bar shows.
 */
package dev.belnerix.bosshud.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.belnerix.bosshud.TrialBossBars;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class TrialBossHud {
    /**
     * Pairs a state with System.nanoTime() at arrival; the age checks subtract this value, so it
     * is only comparable within one run.
     */
    private record Received(TrialBossBars.State state, long time) {}

    private static final Map<UUID, Received> STATES = new HashMap<>();

    /**
     * Indexed by State.kind(), so kinds 0, 1 and 2 pick these three textures in order.
     */
    private static final ResourceLocation[] TEXTURES = new ResourceLocation[]{
            texture("talos"),
            texture("stymphalus"),
            texture("colchian_dragon")
    };
    /**
     * Textures that already had m_117960_(true, false) applied; draw adds each on first use so the
     * call runs once per texture.
     */
    private static final Set<ResourceLocation> FILTERED = new HashSet<>();
    private static ShaderInstance shader;

    /**
     * Updated at the end of every completed custom draw: number of draws, plus the width, height
     * and kind of the latest one.
     */
    public static int renders;
    public static float lastWidth;
    public static float lastHeight;
    public static int lastKind;

    private TrialBossHud() {}

    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void register(RegisterShadersEvent event) throws IOException {
            // Emptying the set whenever shaders are registered makes draw apply m_117960_ again to
            // each texture on its next use.
            FILTERED.clear();
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(), new ResourceLocation("belnerix", "trial_boss_health"), DefaultVertexFormat.f_85819_),
                    loaded -> shader = loaded
            );
        }
    }

    /**
     * Returns null when there is no entry, the client level field is null, the dimension differs
     * or the state is 8 s old or older; unlike draw it leaves stale entries in the map.
     */
    public static TrialBossBars.State compactState(UUID bossId) {
        Received received = STATES.get(bossId);
        Minecraft minecraft = Minecraft.m_91087_();
        return received == null || minecraft.f_91073_ == null || !received.state().dimension().equals(minecraft.f_91073_.m_46472_().m_135782_()) || System.nanoTime() - received.time() >= 8_000_000_000L ? null : received.state();
    }

    public static void receive(TrialBossBars.State state) {
        // The map is wiped once it holds more than 256 entries, so it never exceeds 257, and every
        // other boss loses its state until another one arrives for it.
        if (STATES.size() > 256) {
            STATES.clear();
        }
        STATES.put(state.id(), new Received(state, System.nanoTime()));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        STATES.clear();
    }

    @SubscribeEvent
    public static void draw(CustomizeGuiOverlayEvent.BossEventProgress event) {
        Minecraft minecraft = Minecraft.m_91087_();
        Received received = STATES.get(event.getBossEvent().m_18860_());
        // Returning here leaves the event uncancelled, so the vanilla bar draws instead.
        if (shader == null || minecraft.f_91073_ == null || received == null) {
            return;
        }
        TrialBossBars.State state = received.state();
        // A state from another dimension or older than 8 s is removed, and the vanilla bar is
        // shown.
        if (!state.dimension().equals(minecraft.f_91073_.m_46472_().m_135782_()) || System.nanoTime() - received.time() > 8_000_000_000L) {
            STATES.remove(state.id());
            return;
        }

        int kind = state.kind();
        // Source size and the crop rows top..bottom depend on kind; every kind other than 2 uses a
        // 2172x724 image.
        float sourceWidth = kind == 2 ? 1539.0f : 2172.0f;
        float sourceHeight = kind == 2 ? 340.0f : 724.0f;
        float top = kind == 0 ? 30.0f : kind == 1 ? 9.0f : 14.0f;
        float bottom = kind == 0 ? 548.0f : kind == 1 ? 713.0f : 320.0f;
        // Width is capped at 420, at m_85445_() minus 16, and at the width whose cropped height is
        // 23% of m_85446_(). For kind 0 with 480 and 270: 420, 464 and 270*0.23*2172/518 ≈ 260.4,
        // giving height ≈ 62.1 and x ≈ 109.8.
        float width = Math.min(420.0f, minecraft.m_91268_().m_85445_() - 16.0f);
        width = Math.min(width, minecraft.m_91268_().m_85446_() * 0.23f * sourceWidth / (bottom - top));
        // Stops before any render state changes when no positive width fits.
        if (width <= 0.0f) {
            return;
        }
        float height = width * (bottom - top) / sourceWidth;
        float x = (minecraft.m_91268_().m_85445_() - width) / 2.0f;
        // The art starts 10 units above the bar's own y, clamped to 2 at the top.
        float y = Math.max(2, event.getY() - 10);

        GuiGraphics graphics = event.getGuiGraphics();
        graphics.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        if (FILTERED.add(TEXTURES[kind])) {
            minecraft.m_91097_().m_118506_(TEXTURES[kind]).m_117960_(true, false);
        }
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, TEXTURES[kind]);
        shader.m_173348_("Kind").m_5985_((float) kind);
        shader.m_173348_("Drowsy").m_5985_(state.drowsy() ? 1.0f : 0.0f);
        // Uploads 16 ratios as four vec4 uniforms: Slots0 holds ratio(0..3), Slots1 ratio(4..7),
        // up to Slots3 with ratio(12..15).
        for (int batch = 0; batch < 4; batch++) {
            shader.m_173348_("Slots" + batch).m_5805_(
                    state.ratio(batch * 4),
                    state.ratio(batch * 4 + 1),
                    state.ratio(batch * 4 + 2),
                    state.ratio(batch * 4 + 3)
            );
        }

        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        // v is cropped to rows top..bottom (kind 0: 30/724 ≈ 0.041 to 548/724 ≈ 0.757) while u
        // spans the full width.
        float v0 = top / sourceHeight;
        float v1 = bottom / sourceHeight;
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        buffer.m_252986_(matrix, x, y + height, 0.0f).m_7421_(0.0f, v1).m_85950_(1.0f, 1.0f, 1.0f, 1.0f).m_5752_();
        buffer.m_252986_(matrix, x + width, y + height, 0.0f).m_7421_(1.0f, v1).m_85950_(1.0f, 1.0f, 1.0f, 1.0f).m_5752_();
        buffer.m_252986_(matrix, x + width, y, 0.0f).m_7421_(1.0f, v0).m_85950_(1.0f, 1.0f, 1.0f, 1.0f).m_5752_();
        buffer.m_252986_(matrix, x, y, 0.0f).m_7421_(0.0f, v0).m_85950_(1.0f, 1.0f, 1.0f, 1.0f).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
        // Restores the m_172817_ shader, colour and blend so later overlay drawing is unaffected.
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.disableBlend();

        // Cancelling hides the vanilla bar; the increment spaces the next bar by the art height
        // plus 6, rounded up (62.1 gives 69).
        event.setCanceled(true);
        event.setIncrement((int) Math.ceil(height + 6.0f));
        renders++;
        lastWidth = width;
        lastHeight = height;
        lastKind = kind;
    }

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("belnerix", "textures/gui/trials/" + name + ".png");
    }
}
