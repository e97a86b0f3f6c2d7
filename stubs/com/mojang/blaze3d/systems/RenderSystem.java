// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem: render-state calls; records shader/colour/texture/matrix state, draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

/**
 * Holds render state in static fields that setters overwrite and getters return, for hosts and
 * tests to read; draw, viewport and default-blend calls do nothing, unlike the game, which issues
 * the OpenGL calls.
 */
public final class RenderSystem {
    private RenderSystem() {}

    private static Supplier<ShaderInstance> shader = () -> null;
    private static final float[] shaderColor = {1f, 1f, 1f, 1f};
    private static final int[] shaderTextures = new int[12];
    private static final ResourceLocation[] shaderTextureNames = new ResourceLocation[12];
    private static Matrix4f projection = new Matrix4f(), savedProjection = new Matrix4f();
    private static VertexSorting sorting, savedSorting;
    private static final PoseStack modelViewStack = new PoseStack();
    private static Matrix4f modelView = new Matrix4f();
    private static final List<Runnable> queued = new ArrayList<>();
    private static Thread renderThread;
    private static int activeTexture;
    private static final int[] boundTextures = new int[12];
    /** Recorded GL switches (blend, depth, cull, depthMask, scissor) for observation. */
    public static boolean blend, depthTest, cull = true, depthMask = true, scissor;

    /** The host calls this from the thread that acts as the render thread. */
    public static void initRenderThread() { renderThread = Thread.currentThread(); }
    /**
     * With no render thread registered, every thread counts as the render thread; the game
     * compares only against its recorded thread.
     */
    public static boolean isOnRenderThread() { return renderThread == null || Thread.currentThread() == renderThread; }
    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) throw new IllegalStateException("Rendersystem called from wrong thread");
    }
    public static void recordRenderCall(Runnable call) { synchronized (queued) { queued.add(call); } }
    /** Runs queued render calls (the host calls this once per frame). */
    public static void replayQueue() {
        List<Runnable> calls;
        synchronized (queued) { calls = new ArrayList<>(queued); queued.clear(); }
        calls.forEach(Runnable::run);
    }

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier; }
    public static ShaderInstance getShader() { return shader.get(); }
    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r; shaderColor[1] = g; shaderColor[2] = b; shaderColor[3] = a;
    }
    public static float[] getShaderColor() { return shaderColor; }
    public static void setShaderTexture(int slot, ResourceLocation texture) {
        shaderTextureNames[slot] = texture;
        // The stored texture id is the location's hash code, not the id of a texture loaded and
        // bound as in the game; a null location stores 0.
        shaderTextures[slot] = texture == null ? 0 : texture.hashCode();
    }
    public static void setShaderTexture(int slot, int texture) { shaderTextures[slot] = texture; shaderTextureNames[slot] = null; }
    public static int getShaderTexture(int slot) { return shaderTextures[slot]; }
    public static void activeTexture(int unit) { activeTexture = unit; }
    public static void bindTexture(int texture) { boundTextures[unit()] = texture; }
    /** Host (GL11's state queries): the active unit and the texture bound on it. */
    public static int activeTexture() { return activeTexture; }
    public static int boundTexture() { return boundTextures[unit()]; }
    /** The active texture unit's index into the bound textures. */
    private static int unit() { return Math.max(0, activeTexture - 0x84C0) % boundTextures.length; }

    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    public static void defaultBlendFunc() {}
    /** Recorded blend factors (src rgb, dst rgb, src alpha, dst alpha) and scissor box. */
    public static final int[] blendFunc = new int[4], scissorBox = new int[4];
    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) { blendFunc[0] = srcRgb; blendFunc[1] = dstRgb; blendFunc[2] = srcAlpha; blendFunc[3] = dstAlpha; }
    public static void enableDepthTest() { depthTest = true; }
    public static void disableDepthTest() { depthTest = false; }
    public static void depthMask(boolean mask) { depthMask = mask; }
    public static void enableCull() { cull = true; }
    public static void disableCull() { cull = false; }
    public static void enableScissor(int x, int y, int w, int h) { scissor = true; scissorBox[0] = x; scissorBox[1] = y; scissorBox[2] = w; scissorBox[3] = h; }
    public static void disableScissor() { scissor = false; }
    public static void viewport(int x, int y, int w, int h) {}
    /** Recorded clear and fog state (observable). */
    public static final float[] clearColor = new float[4], fogColor = new float[3];
    public static float fogStart, fogEnd = 1f;
    public static void clearColor(float r, float g, float b, float a) { clearColor[0] = r; clearColor[1] = g; clearColor[2] = b; clearColor[3] = a; }
    public static void setShaderFogColor(float r, float g, float b) { fogColor[0] = r; fogColor[1] = g; fogColor[2] = b; }
    public static void setShaderFogStart(float start) { fogStart = start; }
    public static void setShaderFogEnd(float end) { fogEnd = end; }
    public static void drawElements(int mode, int count, int type) {}

    /**
     * The matrix is stored at once, unlike the game, which defers the change through the
     * render-call queue when called off the render thread.
     */
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting vertexSorting) { projection = new Matrix4f(matrix); sorting = vertexSorting; }
    public static Matrix4f getProjectionMatrix() { return projection; }
    public static void backupProjectionMatrix() { savedProjection = projection; savedSorting = sorting; }
    public static void restoreProjectionMatrix() { projection = savedProjection; sorting = savedSorting; }
    public static VertexSorting getVertexSorting() { return sorting; }
    public static PoseStack getModelViewStack() { return modelViewStack; }
    public static void applyModelViewMatrix() { modelView = new Matrix4f(modelViewStack.m_85850_().m_252922_()); }
    public static Matrix4f getModelViewMatrix() { return modelView; }
}
