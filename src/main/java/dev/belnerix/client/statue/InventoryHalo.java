/*
 * Renders an item once into an offscreen framebuffer, turns its silhouette into an animated
 * 32-frame halo sprite sheet, and caches it as a registered texture keyed by item and model. draw
 * looks up or builds the halo, then blits the frame for the current time around the slot. create
 * runs capture, a two-pass distance transform and per-pixel shading driven by motion; capture
 * saves and restores GL and RenderSystem state around its private render. The capturing flag,
 * cache, failure set and texture serial are shared static state, and clear empties the cache from
 * any thread by deferring to the render thread.
 */
package dev.belnerix.client.statue;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

public final class InventoryHalo {
    /**
     * Each halo covers the 16-unit item plus PAD 4 units on each side, so SIZE is 24 GUI units and
     * a frame is 24 * 8 = 192 pixels square; 32 frames in an 8 by 4 grid make a 1536 by 768 sheet.
     */
    private static final int SCALE = 8, PAD = 4;
    private static final int SIZE = 16 + PAD * 2;
    private static final int PIXELS = SIZE * SCALE;
    private static final int MAX_CACHE = 16;
    private static final int FRAMES = 32, COLUMNS = 8, ROWS = 4;

    /**
     * Keyed by model as well as item, so stacks of one item that resolve to different models get
     * separate halos.
     */
    private record Key(Item item, BakedModel model) {}
    private record Halo(ResourceLocation texture) {}

    private static final Map<Key, Halo> CACHE = new LinkedHashMap<>();
    /**
     * Keys whose build threw; draw skips them until clearNow empties this set along with the
     * cache.
     */
    private static final Set<Key> FAILED = new HashSet<>();
    /**
     * True only while capture renders into its own target; InventoryDivinity reads it to avoid
     * drawing a halo inside that render.
     */
    private static boolean capturing;
    /**
     * serial names each registered texture and is never reset, so a rebuilt halo never reuses an
     * old location; captures counts successful builds.
     */
    private static int serial, captures;

    public static boolean capturing() {
        return capturing;
    }

    public static int captureCount() {
        return captures;
    }

    public static int cacheSize() {
        return CACHE.size();
    }

    static void draw(GuiGraphics graphics, ItemStack stack, BakedModel model,
                     InventoryDivinity.Style style, int x, int y, float alpha) {
        Key key = new Key(stack.m_41720_(), model);
        // A failed key is not retried every frame, which would repeat the costly capture and the
        // warning.
        if (FAILED.contains(key)) return;
        Halo halo = CACHE.get(key);
        if (halo == null) {
            graphics.m_280262_();
            // A capture failure must not break the inventory frame.
            try {
                // Eviction is all at once, not per entry: on reaching 16 halos every texture is
                // released and the failure set is cleared too, then halos are rebuilt as slots are
                // drawn.
                if (CACHE.size() >= MAX_CACHE) clearNow();
                halo = create(stack, model, style);
                CACHE.put(key, halo);
            } catch (RuntimeException e) {
                FAILED.add(key);
                LogUtils.getLogger().warn(
                        "Inventory silhouette unavailable for {}", stack.m_41720_(), e);
                return;
            }
        }
        graphics.m_280262_();
        // Shader color and blend state are saved so the halo's alpha and blending do not leak into
        // the item drawn next.
        float[] color = RenderSystem.getShaderColor().clone();
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        try {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1, 1, 1, alpha);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0, 0, 100);
            try {
                // The frame advances 32 steps per style period and wraps; with period 88 at time
                // 44 it is 16, giving column 16 % 8 = 0 and row 16 / 8 = 2, so the source offset
                // is (0, 384).
                int frame = (int) ((Util.m_137550_() / 50.0)
                        / style.period() * FRAMES) % FRAMES;
                // The 192-pixel frame is drawn as a 24-unit square starting PAD units up and left
                // of the slot, so its item area lines up with the centered item in the capture.
                graphics.m_280411_(halo.texture(), x - PAD, y - PAD, SIZE, SIZE,
                        frame % COLUMNS * PIXELS, frame / COLUMNS * PIXELS,
                        PIXELS, PIXELS, COLUMNS * PIXELS, ROWS * PIXELS);
            } finally {
                // Popped in finally so the pose stack stays balanced even if the blit throws.
                graphics.m_280168_().m_85849_();
            }
        } finally {
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            if (!blend) RenderSystem.disableBlend();
        }
    }

    private static Halo create(ItemStack stack, BakedModel model,
                               InventoryDivinity.Style style) {
        // body is closed when this block ends, which is after the optional dump that still reads
        // it.
        try (NativeImage body = capture(stack, model)) {
            int total = PIXELS * PIXELS;
            float[] distance = new float[total];
            boolean[] solid = new boolean[total];
            int alpha = 0;
            for (int y = 0; y < PIXELS; y++) for (int x = 0; x < PIXELS; x++) {
                int index = y * PIXELS + x;
                // Any pixel with nonzero alpha counts as body; its distance starts at 0, and every
                // other pixel starts at 10000, above any distance reachable in a 192-pixel grid.
                solid[index] = body.m_84985_(x, y) >>> 24 != 0;
                distance[index] = solid[index] ? 0 : 10000;
                if (solid[index]) alpha++;
            }
            // A blank capture has no outline, and one covering more than 80% of the 36864 pixels
            // (over 29491) leaves too little room outside for a halo; both throw, so draw records
            // the key as failed.
            if (alpha == 0 || alpha > total * .8)
                throw new IllegalStateException("Invalid transparent silhouette: " + alpha);
            // Chamfer distance transform: this forward pass from the top-left takes each pixel's
            // minimum over its already-visited left, upper and two upper diagonal neighbours,
            // costing 1 per straight step and about √2 per diagonal step.
            final float square = 1, diagonal = 1.414214F;
            for (int y = 0; y < PIXELS; y++) for (int x = 0; x < PIXELS; x++) {
                int index = y * PIXELS + x;
                if (x > 0) distance[index] = Math.min(distance[index], distance[index - 1] + square);
                if (y > 0) {
                    distance[index] = Math.min(distance[index], distance[index - PIXELS] + square);
                    if (x > 0) distance[index] = Math.min(distance[index], distance[index - PIXELS - 1] + diagonal);
                    if (x + 1 < PIXELS) distance[index] = Math.min(distance[index], distance[index - PIXELS + 1] + diagonal);
                }
            }
            // The backward pass from the bottom-right covers the other four neighbours, so each
            // pixel ends with an approximate distance in pixels to the nearest solid pixel; two
            // right and one down from the body gives 1 + 1.414 = 2.414 against the exact 2.236.
            for (int y = PIXELS - 1; y >= 0; y--) for (int x = PIXELS - 1; x >= 0; x--) {
                int index = y * PIXELS + x;
                if (x + 1 < PIXELS) distance[index] = Math.min(distance[index], distance[index + 1] + square);
                if (y + 1 < PIXELS) {
                    distance[index] = Math.min(distance[index], distance[index + PIXELS] + square);
                    if (x > 0) distance[index] = Math.min(distance[index], distance[index + PIXELS - 1] + diagonal);
                    if (x + 1 < PIXELS) distance[index] = Math.min(distance[index], distance[index + PIXELS + 1] + diagonal);
                }
            }
            NativeImage image = new NativeImage(PIXELS * COLUMNS, PIXELS * ROWS, true);
            int written = 0;
            for (int frame = 0; frame < FRAMES; frame++) for (int y = 0; y < PIXELS; y++)
                for (int x = 0; x < PIXELS; x++) {
                int index = y * PIXELS + x;
                // Body pixels are never written, so the halo appears only outside the silhouette.
                if (solid[index]) continue;
                // d is in GUI units, and the centered coordinates put the 16-unit item square at 0
                // to 16; the first pixel column maps to 0.5/8 - 4 = -3.9375, while angle and
                // radius are measured from the item's centre (8, 8).
                double d = distance[index] / SCALE;
                double centeredX = (x + .5) / SCALE - PAD;
                double centeredY = (y + .5) / SCALE - PAD;
                double time = frame * Math.PI * 2 / FRAMES;
                double angle = Math.atan2(centeredY - 8, centeredX - 8);
                double radius = Math.hypot(centeredX - 8, centeredY - 8);
                // One continuous ribbon rather than several additive auras.
                double inner = Math.max(0, 1 - d / 1.10);
                // inner falls linearly to zero at 1.1 units, anatomical and plume are Gaussian
                // falloffs with plume the wider one, and the animated phase scales only these two
                // terms.
                double anatomical = Math.exp(-(d * d) / 3.2);
                double plume = Math.exp(-(d * d) / 24);
                double phase = motion(style.motion(), centeredX, centeredY,
                        angle, radius, time);
                // tip fades linearly to zero one unit outside the item square, so nothing is
                // written in the outer 3 of the 4 padding units.
                double tip = Math.max(0, Math.min(1, Math.min(Math.min(
                        centeredX + 1, 17 - centeredX),
                        Math.min(centeredY + 1, 17 - centeredY))));
                double sustain = 0.96D * inner + anatomical
                        * (0.24D + 0.24D * phase) + plume * (0.10D + 0.16D * phase);
                // The 7 - d clamp also cuts the halo off 7 units from the body; at d = 0.55 with
                // phase 0, sustain is 0.48 + 0.218 + 0.099 = 0.797, so alpha is 203 where tip is
                // 1.
                sustain = Math.min(1, sustain) * (tip * Math.max(0, Math.min(1, 7 - d)));
                int pixelAlpha = (int) Math.round(sustain * 255);
                // Pixels that round to zero alpha are not written and do not count toward written.
                if (pixelAlpha == 0) continue;
                written++;
                // core blends the tint toward white near the body; with inner 0.5 and phase 0 it
                // is 0.725, so a channel of 100 becomes 100 * 0.275 + 255 * 0.725 ≈ 212.
                float core = (float) Math.min(1, inner * 1.45D + 0.10D * phase);
                int tone = style.color();
                int red = (int) ((tone >> 16 & 255) * (1 - core) + 255 * core);
                int green = (int) ((tone >> 8 & 255) * (1 - core) + 255 * core);
                int blue = (int) ((tone & 255) * (1 - core) + 255 * core);
                // Packed with alpha in the top byte and red in the low byte, the reverse channel
                // order of the 0xRRGGBB style color.
                image.m_84988_(frame % COLUMNS * PIXELS + x, frame / COLUMNS * PIXELS + y,
                        pixelAlpha << 24 | blue << 16 | green << 8 | red);
            }
            if (written == 0) {
                // Closed here because the image has not yet been handed to a texture.
                image.close();
                throw new IllegalStateException("Empty exterior halo");
            }
            // Setting this property to a directory writes the body and the finished sheet as PNGs
            // named after the item's registry path; a write failure is only logged and the halo is
            // still built.
            String dumpDirectory = System.getProperty("belnerix.inventoryHalo.dump");
            if (dumpDirectory != null) try {
                Path directory = Path.of(dumpDirectory);
                Files.createDirectories(directory);
                var key = ForgeRegistries.ITEMS.getKey(stack.m_41720_()).m_135815_();
                body.m_85066_(directory.resolve(key + "-body.png"));
                image.m_85066_(directory.resolve(key + "-halo.png"));
            } catch (IOException error) {
                LogUtils.getLogger().warn("Cannot save requested halo diagnostic", error);
            }
            DynamicTexture texture = new DynamicTexture(image);
            // Linear filtering, no mipmaps.
            texture.m_117960_(true, false);
            ResourceLocation location = new ResourceLocation(
                    "belnerix", "dynamic/inventory_halo/" + serial++);
            // A fresh location per build lets clearNow release each texture by its own location.
            Minecraft.m_91087_().m_91097_().m_118495_(location, texture);
            captures++;
            return new Halo(location);
        }
    }

    /**
     * Returns a phase between 0 and 1 in every case, since each factor is 0.5 + 0.5 cos or sin, a
     * power of one, or a term bounded in 0.1 to 1; higher powers give narrower bands. Every time
     * coefficient is 1 or 2 and time spans 0 to 2π over 32 frames, so the loop repeats without a
     * seam. Motion values outside 0 to 6 use the default.
     */
    private static double motion(int style, double x, double y,
                                 double angle, double radius, double time) {
        return switch (style) {
            case 0 -> Math.pow(.5 + .5 * Math.cos((x + y) * .72 - time * 2), 5);
            case 1 -> Math.pow(.5 + .5 * Math.cos(angle * 3 - time * 2 + radius * .65), 7);
            case 2 -> Math.pow(.5 + .5 * Math.cos((y - x) * .80 + time * 2), 10)
                    * (.65 + .35 * Math.cos(angle * 2));
            case 3 -> Math.pow(.5 + .5 * Math.cos(angle * 5 - time), 12)
                    * Math.pow(.5 + .5 * Math.cos(radius * 1.2 - time * 2), 2);
            case 4 -> Math.pow(.5 + .5 * Math.cos(y * .95 + time * 2 + Math.sin(x * .9)), 7);
            case 5 -> (.5 + .5 * Math.sin(x * .42 + time + Math.sin(y * .55 - time)))
                    * (.55 + .45 * Math.cos(radius * .55 - time));
            case 6 -> Math.pow(.5 + .5 * Math.cos(angle * 6 - time), 5)
                    * (.65 + .35 * Math.cos(radius * .9 + time * 2));
            default -> Math.pow(.5 + .5 * Math.cos(y * 1.1 - time * 2 + Math.sin(x * 1.3)), 14);
        };
    }

    /**
     * Every piece of GL and RenderSystem state the render touches is read first and written back
     * in finally, so the GUI frame continues unchanged whether the render succeeds or throws.
     */
    private static NativeImage capture(ItemStack stack, BakedModel model) {
        Minecraft client = Minecraft.m_91087_();
        int drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4], scissor = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissor);
        boolean usesScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        float[] color = RenderSystem.getShaderColor().clone();
        ShaderInstance previousShader = RenderSystem.getShader();
        int primaryTexture = RenderSystem.getShaderTexture(0);
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // Raw bindings of texture units 0 to 2 and the 12 shader texture slots are recorded
        // separately; the active unit is restored right after probing.
        int[] boundTextures = new int[3], shaderTextures = new int[12];
        for (int slot = 0; slot < boundTextures.length; slot++) {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + slot);
            boundTextures[slot] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        }
        RenderSystem.activeTexture(activeTexture);
        for (int slot = 0; slot < shaderTextures.length; slot++)
            shaderTextures[slot] = RenderSystem.getShaderTexture(slot);
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        TextureTarget target = null;
        NativeImage image = null;
        // Cleared last in finally, so it stays set through the whole restore of state.
        capturing = true;
        modelView.m_85836_();
        try {
            // A scissor left on by the GUI must not clip the private framebuffer.
            RenderSystem.disableScissor();
            // One 192 by 192 target with a depth buffer, matching the frame size create expects.
            target = new TextureTarget(PIXELS, PIXELS, true, Minecraft.f_91002_);
            target.m_83931_(0, 0, 0, 0);
            target.m_83954_(Minecraft.f_91002_);
            target.m_83947_(true);
            // Orthographic projection over the padded slot area.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(
                    0, SIZE, SIZE, 0, 1000, 21000), VertexSorting.f_276633_);
            modelView.m_166856_();
            modelView.m_252880_(0, 0, -2000);
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderColor(1, 1, 1, 1);
            MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(
                    new BufferBuilder(1 << 14));
            PoseStack pose = new PoseStack();
            // Centered at (12, 12), flipped on y and scaled by 16, the item spans 4 to 20 units,
            // which is pixels 32 to 160, leaving exactly PAD on each side as draw and create
            // assume.
            pose.m_252880_(SIZE / 2F, SIZE / 2F, 150);
            pose.m_252931_(new Matrix4f().scaling(1, -1, 1));
            pose.m_85841_(16, 16, 16);
            // The lighting setup depends on the model's m_7547_ flag; finally always applies the
            // m_84931_ setup afterwards.
            if (!model.m_7547_()) Lighting.m_84930_();
            else Lighting.m_84931_();
            client.m_91291_().m_115143_(stack, ItemDisplayContext.GUI,
                    false, pose, buffers, 0xf000f0, OverlayTexture.f_118083_, model);
            buffers.m_109911_();
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(target.m_83975_());
            image = new NativeImage(PIXELS, PIXELS, false);
            // Read the target's color texture back into the CPU image.
            image.m_85045_(0, false);
            image.m_85122_();
            return image;
        } catch (RuntimeException error) {
            // Closed before rethrowing so a failed readback does not leak it; draw then records
            // the key as failed.
            if (image != null) image.close();
            throw error;
        } finally {
            if (target != null) target.m_83930_();
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            RenderSystem.setProjectionMatrix(projection, sorting);
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShader(() -> previousShader);
            RenderSystem.setShaderTexture(0, primaryTexture);
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            for (int slot = 0; slot < shaderTextures.length; slot++)
                RenderSystem.setShaderTexture(slot, shaderTextures[slot]);
            for (int slot = 0; slot < boundTextures.length; slot++) {
                RenderSystem.activeTexture(GL13.GL_TEXTURE0 + slot);
                RenderSystem.bindTexture(boundTextures[slot]);
            }
            RenderSystem.activeTexture(activeTexture);
            Lighting.m_84931_();
            RenderSystem.defaultBlendFunc();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            if (usesScissor) RenderSystem.enableScissor(
                    scissor[0], scissor[1], scissor[2], scissor[3]);
            capturing = false;
        }
    }

    /**
     * Releases every cached texture through the texture manager, then empties the cache and the
     * failure set so failed items are tried again.
     */
    private static void clearNow() {
        TextureManager manager = Minecraft.m_91087_().m_91097_();
        CACHE.values().forEach(halo -> manager.m_118513_(halo.texture()));
        CACHE.clear();
        FAILED.clear();
    }

    /**
     * Texture work has to run on the render thread, so a call from elsewhere, as the reload
     * listener may be, is queued with recordRenderCall.
     */
    static void clear() {
        if (RenderSystem.isOnRenderThread()) clearNow();
        else RenderSystem.recordRenderCall(InventoryHalo::clearNow);
    }

    private InventoryHalo() {}
}
