/*
 * Gives the refraction shader a copy of the scene behind each rift and draws the sheet it is
 * applied to. beforeComposition can snapshot the main target's depth into worldDepth. capture then
 * copies the bound target's colour and depth into copy, may blit worldDepth back into that target,
 * binds both as Scene and SceneDepth, and sets ScreenCenter and RiftTime. finish restores the
 * depth held in copy and resets the per-frame flags. Each method reads the framebuffer bindings it
 * changes and puts them back in a finally block; capture and beforeComposition also restore the
 * texture binding and viewport.
 */
package dev.belnerix.rift.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.rift.RiftNetwork;
import dev.belnerix.rift.RiftShape;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class RiftRefraction {
    private static TextureTarget copy;
    private static TextureTarget worldDepth;
    private static boolean worldDepthReady;
    private static boolean restoredDepth;
    /**
     * Set by any runtime error in capture and cleared only by clear. While it is set, capture
     * returns false at once.
     */
    private static boolean failed;
    /**
     * Scratch storage reused by capture and beforeComposition for the saved viewport, as CENTER is
     * for projecting the rift centre.
     */
    private static final int[] VIEWPORT = new int[4];
    private static final Vector4f CENTER = new Vector4f();
    /**
     * copies counts captures that reached the ScreenCenter upload. skipped counts captures refused
     * at the target check below.
     */
    public static long copies;
    public static long skipped;
    public static boolean enabled = true;

    // Copies the current scene into an off-screen target and feeds it to the refraction shader.
    static boolean capture(Matrix4f pose, Matrix4f projection, RiftNetwork.State s, Vec3 camera, float age) {
        if (failed || RiftMaterial.refraction == null) return false;
        // The limit is 48 × 48 = 2304, compared with m_82557_ of centre and camera. When
        // refraction is off or out of range, the copy and depth restore still run if
        // Minecraft.m_91085_() is true, but the method then returns false.
        boolean refract = enabled && s.center().m_82557_(camera) <= 48.0 * 48.0;
        if (!refract && !Minecraft.m_91085_()) return false;
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        // Only the main target is copied, and only while main.m_83980_() is non-negative. Anything
        // else is counted in skipped and left untouched.
        if (draw != main.f_83920_ || main.m_83980_() < 0) {
            skipped++;
            return false;
        }
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, VIEWPORT);
        try {
            // Created on first use and rebuilt through m_83941_ whenever main's f_83915_/f_83916_
            // differ, so the blit copies matching extents.
            if (copy == null)
                copy = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            else if (copy.f_83915_ != main.f_83915_ || copy.f_83916_ != main.f_83916_)
                copy.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
            // The blit takes both colour and depth from the bound draw target, so copy holds the
            // depth that finish later puts back.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, draw);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copy.f_83920_);
            GlStateManager._glBlitFrameBuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0,
                    copy.f_83915_, copy.f_83916_, GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            // When beforeComposition stored a snapshot, that depth replaces the draw target's own.
            // restoredDepth then tells both the SceneDepth choice below and finish that the swap
            // happened.
            if (Minecraft.m_91085_() && worldDepthReady) {
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, worldDepth.f_83920_);
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
                GlStateManager._glBlitFrameBuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0,
                        main.f_83915_, main.f_83916_, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
                restoredDepth = true;
            }

            ShaderInstance shader = RiftMaterial.refraction;
            shader.m_173350_("Scene", copy.m_83975_());
            shader.m_173350_("SceneDepth", restoredDepth ? worldDepth.m_83980_() : copy.m_83980_());
            CENTER.set((float) (s.center().f_82479_ - camera.f_82479_),
                    (float) (s.center().f_82480_ - camera.f_82480_),
                    (float) (s.center().f_82481_ - camera.f_82481_), 1f);
            // The camera-relative centre goes through pose and then projection. A w of zero or
            // less would break the perspective divide, so such rifts return false after the copy,
            // with restoredDepth left for finish.
            pose.transform(CENTER);
            projection.transform(CENTER);
            if (CENTER.w <= 0f) return false;
            // Clip space −1..1 maps to 0..1 per axis: x / w = −0.5 gives 0.25.
            shader.m_173356_("ScreenCenter").m_7971_(CENTER.x / CENTER.w * .5f + .5f, CENTER.y / CENTER.w * .5f + .5f);
            shader.m_173356_("RiftTime").m_5985_(age * 0.05f);
            copies++;
            // Returns true only when refraction was wanted and every step succeeded.
            return refract;
        } catch (RuntimeException ex) {
            // Any runtime error latches failed, so later frames skip refraction until clear runs.
            // The finally block still restores the saved state.
            failed = true;
            org.slf4j.LoggerFactory.getLogger("belnerix/EX").warn("Rift scene refraction unavailable; procedural geometry remains active", ex);
            return false;
        } finally {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            GlStateManager._bindTexture(texture);
            GlStateManager._viewport(VIEWPORT[0], VIEWPORT[1], VIEWPORT[2], VIEWPORT[3]);
        }
    }

    static void draw(VertexConsumer o, Matrix4f m, RiftNetwork.State s, Vec3 c, float age) {
        float e = RiftShape.envelope(age, s.life());
        float sx = (float) (0.1 + 0.9 * Math.sqrt(e)) * s.width() / 4.30f;
        float sy = e * s.height() / 0.90f;
        // side is the sign of c.m_82546_(center).m_82526_(normal). It picks the face on which the
        // whole sheet is offset by z = ±0.290 × sqrt(e), for example ±0.145 at e = 0.25.
        float side = c.m_82546_(s.center()).m_82526_(s.normal()) >= 0 ? 1 : -1;
        for (int i = 0; i < RiftMesh.POINTS; i++) {
            int k = (i + 1) % RiftMesh.POINTS;
            float z = side * 0.290f * (float) Math.sqrt(e);
            // Each quad joins the outline to a copy widened 13% and stretched 70% vertically,
            // giving 130 × 4 = 520 vertices per draw. Inner corners pass e and outer ones 0 as the
            // last argument to RiftLines.v.
            v(o, m, s, c, RiftMesh.X[i] * sx, RiftMesh.Y[i] * sy, z, e);
            v(o, m, s, c, RiftMesh.X[k] * sx, RiftMesh.Y[k] * sy, z, e);
            v(o, m, s, c, RiftMesh.X[k] * sx * 1.13f, RiftMesh.Y[k] * sy * 1.70f, z, 0f);
            v(o, m, s, c, RiftMesh.X[i] * sx * 1.13f, RiftMesh.Y[i] * sy * 1.70f, z, 0f);
        }
    }

    private static void v(VertexConsumer o, Matrix4f m, RiftNetwork.State s, Vec3 c, float x, float y, float z, float a) {
        // The three values before the last argument are always 1f; only the last one varies.
        RiftLines.v(o, m, s, c, x, y, z, 1f, 1f, 1f, a);
    }

    // Keeps a copy of the main target's depth so capture can put it back later.
    static void beforeComposition() {
        // Cleared before any work, so a thrown blit leaves capture using the draw target's own
        // depth.
        worldDepthReady = false;
        if (!Minecraft.m_91085_()) return;
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, VIEWPORT);
        try {
            if (worldDepth == null)
                worldDepth = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            else if (worldDepth.f_83915_ != main.f_83915_ || worldDepth.f_83916_ != main.f_83916_)
                worldDepth.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, worldDepth.f_83920_);
            GlStateManager._glBlitFrameBuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0,
                    main.f_83915_, main.f_83916_, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            worldDepthReady = true;
        } finally {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            GlStateManager._bindTexture(texture);
            GlStateManager._viewport(VIEWPORT[0], VIEWPORT[1], VIEWPORT[2], VIEWPORT[3]);
        }
    }


    // Puts back the depth that was in the main target before capture replaced it.
    static void finish() {
        // Runs only after capture swapped in worldDepth. copy then still holds the depth blitted
        // from the main target before the swap, and that depth goes back into main.
        if (restoredDepth && copy != null) {
            int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            RenderTarget main = Minecraft.m_91087_().m_91385_();
            try {
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, copy.f_83920_);
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, main.f_83920_);
                GlStateManager._glBlitFrameBuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0,
                        main.f_83915_, main.f_83916_, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            } finally {
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            }
        }
        // Both flags are reset even without a restore, so capture cannot swap depth again until
        // beforeComposition takes a fresh snapshot.
        restoredDepth = false;
        worldDepthReady = false;
    }

    public static void clear() {
        // Resetting failed lets capture retry once shaders are registered again; both targets are
        // recreated lazily on next use.
        if (worldDepth != null) {
            worldDepth.m_83930_();
            worldDepth = null;
        }
        restoredDepth = false;
        worldDepthReady = false;
        if (copy != null) {
            copy.m_83930_();
            copy = null;
        }
        failed = false;
    }

    private RiftRefraction() {
    }
}
