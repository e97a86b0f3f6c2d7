/*
 * Copies the bound main framebuffer into an offscreen texture target and gives it to the
 * refraction shader's Scene sampler. A frame counter advanced by beginFrame keys two caches, one
 * for world and one for hand capture, so repeat calls within one frame return the stored outcome
 * without another blit. A runtime failure sets failed, which disables capture until clear()
 * releases the target and resets every flag.
 */
package dev.belnerix.client.vfx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.LoggerFactory;

/**
 * Local screen-space refraction. The main framebuffer is copied at most once
 * per frame for the world and once for the hand; later calls reuse the result.
 */
public final class ExRefraction {

  /**
   * Created lazily and resized to match the main target; released only by clear().
   */
  private static TextureTarget copy;
  private static long frame;
  private static long worldFrame = -1;
  private static long handFrame = -1;
  private static boolean worldReady;
  private static boolean handReady;
  private static boolean failed;
  public static long copies;

  private ExRefraction() {}

  /**
   * Must run once per frame, or the outcome cached for the current count is returned again.
   */
  public static void beginFrame() {
    frame++;
  }

  /** Copies the scene into the refraction shader's sampler and reports whether it is available. */
  public static boolean capture(boolean hand) {
    // These early returns record nothing, so a later call in the same frame tries again.
    if (failed || WeaponVfxManager.quality() <= 0.25F
        || ExRenderTypes.refraction() == null) return false;
    if ((hand ? handFrame : worldFrame) == frame) return hand ? handReady : worldReady;

    Minecraft mc = Minecraft.m_91087_();
    RenderTarget main = mc.m_91385_();
    int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    // Only copy while the main framebuffer is bound, never from offscreen passes,
    // and not with shader-based transparency.
    if (draw != main.f_83920_ || Minecraft.m_91085_()) return false;

    // Read framebuffer, texture and viewport are saved so the finally block restores them whether
    // or not the blit succeeds.
    int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    int[] viewport = new int[4];
    GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
    boolean ready = false;
    try {
      // A size change resizes the existing target rather than replacing it, keeping the blit one
      // to one.
      if (copy == null) copy = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
      else if (copy.f_83915_ != main.f_83915_ || copy.f_83916_ != main.f_83916_)
        copy.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
      // The blit reads from whatever was bound for drawing, which the check above confirmed is the
      // main target.
      GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, draw);
      GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copy.f_83920_);
      GlStateManager._glBlitFrameBuffer(0, 0, main.f_83915_, main.f_83916_,
        0, 0, copy.f_83915_, copy.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
      ExRenderTypes.refraction().m_173350_("Scene", copy.m_83975_());
      copies++;
      ready = true;
    } catch (RuntimeException failure) {
      failed = true;
      LoggerFactory.getLogger("belnerix/EX")
        .warn("Local refraction unavailable; split-edge geometry retained", failure);
    } finally {
      GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
      GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
      GlStateManager._bindTexture(texture);
      GlStateManager._viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
    }
    // Only an attempt that reached the blit, successful or not, fills the cache for this frame and
    // kind.
    if (hand) {
      handFrame = frame;
      handReady = ready;
    } else {
      worldFrame = frame;
      worldReady = ready;
    }
    return ready;
  }

  /**
   * After this the next capture builds a new target and retries even after an earlier failure.
   */
  public static void clear() {
    if (copy != null) {
      copy.m_83930_();
      copy = null;
    }
    worldFrame = handFrame = -1L;
    worldReady = handReady = failed = false;
  }
}
