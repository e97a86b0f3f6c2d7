// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: per-frame camera setup and the level/hand passes (which draw nothing).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;

public class GameRenderer implements AutoCloseable {
    // Core shaders; vanilla loads them from its resources on reload, which are absent here, so they stay null.
    private static ShaderInstance positionShader, positionColorShader, positionTexShader, positionTexColorShader, rendertypeEntityTranslucentShader, rendertypeEntityCutoutNoCullShader;

    final Minecraft f_109059_;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    private final ItemInHandRenderer itemInHandRenderer;
    /** Night-vision strength used for the last frame's lightmap (observable). */
    public float lastNightVision;
    public int frames;
    /** What the last frame's GUI pass drew (observable: strings, fills, blits, items). */
    public GuiGraphics lastGuiGraphics;

    public GameRenderer(Minecraft minecraft) {
        this.f_109059_ = minecraft;
        this.itemInHandRenderer = new ItemInHandRenderer(minecraft);
    }

    /** getMainCamera */
    public Camera m_109153_() { return mainCamera; }
    /** getItemInHandRenderer */
    public ItemInHandRenderer m_109151_() { return itemInHandRenderer; }

    /** getPositionShader, getPositionColorShader, getPositionTexShader, getPositionTexColorShader, getRendertypeEntityTranslucentShader, getRendertypeEntityCutoutNoCullShader, getRendertypeLightningShader */
    public static ShaderInstance m_172646_() { return positionShader; }
    public static ShaderInstance m_172811_() { return positionColorShader; }
    public static ShaderInstance m_172817_() { return positionTexShader; }
    public static ShaderInstance m_172820_() { return positionTexColorShader; }
    public static ShaderInstance m_172700_() { return rendertypeEntityTranslucentShader; }
    public static ShaderInstance m_172829_() { return rendertypeEntityCutoutNoCullShader; }

    /** getNightVisionScale (mixin target) */
    public static float getNightVisionScale(LivingEntity entity, float partialTick) {
        MobEffectInstance effect = entity.m_21124_(MobEffects.f_19611_);
        if (effect == null) return 0f;
        int duration = effect.m_19557_();
        return duration > 200 ? 1f : 0.7f + Mth.m_14031_((duration - partialTick) * (float) Math.PI * 0.2f) * 0.3f;
    }

    /** render (mixin target): one frame: camera, lightmap, level, hand, then the HUD and screen. The host calls it. */
    public void render(float partialTick, long nanoTime, boolean renderLevel) {
        frames++;
        com.mojang.blaze3d.vertex.BufferUploader.frameDraws.clear();
        Minecraft mc = f_109059_;
        if (renderLevel && mc.f_91073_ != null) {
            Entity view = mc.m_91288_();
            if (view != null) {
                boolean detached = !mc.f_91066_.m_92176_().m_90612_();
                mainCamera.m_90575_(mc.f_91073_, view, detached, mc.f_91066_.m_92176_() == net.minecraft.client.CameraType.THIRD_PERSON_FRONT, partialTick);
                ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(mainCamera, partialTick, mainCamera.m_90590_(), mainCamera.m_90589_(), 0f);
                MinecraftForge.EVENT_BUS.post(angles);
                mainCamera.setAngles(angles.getYaw(), angles.getPitch(), angles.getRoll());
                lastNightVision = mc.f_91074_ != null && mc.f_91074_.m_21023_(MobEffects.f_19611_) ? getNightVisionScale(mc.f_91074_, partialTick) : 0f;
                mc.f_91060_.renderLevel(partialTick, mainCamera, lightTexture);
                if (!detached && mc.f_91074_ != null)
                    itemInHandRenderer.renderHandsWithItems(partialTick, new PoseStack(), mc.m_91269_().m_110104_(), mc.f_91074_, LightTexture.f_173040_);
            }
        }
        // The GUI pass: the HUD (unless hidden with no screen open), then the screen over it, in one GuiGraphics.
        GuiGraphics graphics = new GuiGraphics(mc, mc.m_91269_().m_110104_());
        lastGuiGraphics = graphics;
        Screen screen = mc.f_91080_;
        if (renderLevel && mc.f_91073_ != null && mc.f_91074_ != null && (!mc.f_91066_.f_92062_ || screen != null))
            mc.f_91065_.m_280421_(graphics, partialTick);
        if (screen != null) {
            int mx = (int) mc.mouseX, my = (int) mc.mouseY;
            if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, mx, my, partialTick)))
                screen.m_88315_(graphics, mx, my, partialTick);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mx, my, partialTick));
        }
        graphics.m_280262_();
    }

    @Override public void close() {}
}
