// Stand-in for LWJGL's org.lwjgl.opengl.GL11: the GL constants and state queries the code calls, answered from the state RenderSystem and GlStateManager record (there is no GL context here).
package org.lwjgl.opengl;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

public class GL11 {
    public static final int GL_DEPTH_BUFFER_BIT = 0x100, GL_COLOR_BUFFER_BIT = 0x4000, GL_TRIANGLES = 0x4, GL_UNSIGNED_INT = 0x1405,
            GL_CULL_FACE = 0xB44, GL_DEPTH_TEST = 0xB71, GL_DEPTH_WRITEMASK = 0xB72, GL_VIEWPORT = 0xBA2, GL_BLEND = 0xBE2,
            GL_SCISSOR_BOX = 0xC10, GL_SCISSOR_TEST = 0xC11, GL_COLOR_CLEAR_VALUE = 0xC22, GL_NEAREST = 0x2600,
            GL_TEXTURE_BINDING_2D = 0x8069;

    public static boolean glIsEnabled(int cap) {
        return switch (cap) {
            case GL_BLEND -> RenderSystem.blend;
            case GL_DEPTH_TEST -> RenderSystem.depthTest;
            case GL_CULL_FACE -> RenderSystem.cull;
            case GL_SCISSOR_TEST -> RenderSystem.scissor;
            default -> false;
        };
    }
    public static boolean glGetBoolean(int name) { return name == GL_DEPTH_WRITEMASK && RenderSystem.depthMask; }
    public static int glGetInteger(int name) {
        return switch (name) {
            case GL_TEXTURE_BINDING_2D -> RenderSystem.boundTexture();
            case GL13.GL_ACTIVE_TEXTURE -> RenderSystem.activeTexture();
            case GL14.GL_BLEND_SRC_RGB -> RenderSystem.blendFunc[0];
            case GL14.GL_BLEND_DST_RGB -> RenderSystem.blendFunc[1];
            case GL14.GL_BLEND_SRC_ALPHA -> RenderSystem.blendFunc[2];
            case GL14.GL_BLEND_DST_ALPHA -> RenderSystem.blendFunc[3];
            case GL30.GL_DRAW_FRAMEBUFFER_BINDING -> GlStateManager.drawFramebuffer;
            case GL30.GL_READ_FRAMEBUFFER_BINDING -> GlStateManager.readFramebuffer;
            // Any other name gives 0 here, where real GL returns the queried state or raises
            // GL_INVALID_ENUM.
            default -> 0;
        };
    }
    /**
     * Only the viewport and scissor box are answered; any other name leaves out untouched, unlike
     * real GL.
     */
    public static void glGetIntegerv(int name, int[] out) {
        if (name == GL_VIEWPORT) System.arraycopy(GlStateManager.viewport, 0, out, 0, 4);
        if (name == GL_SCISSOR_BOX) System.arraycopy(RenderSystem.scissorBox, 0, out, 0, 4);
    }
    public static void glGetFloatv(int name, float[] out) {
        if (name == GL_COLOR_CLEAR_VALUE) System.arraycopy(RenderSystem.clearColor, 0, out, 0, 4);
    }
}
