/*
 * Draws a mesh with pulsing transparency over the master block of each forge. The mesh is loaded
 * once per resource manager from a JSON array of triangles, each holding three vertices of eight
 * floats: position, texture coordinates and normal. Rendering rotates the mesh to the forge's
 * axis, pulses its alpha over time and emits every triangle as a quad at full brightness. clear
 * resets the cache so the next render reloads the mesh.
 */
package dev.belnerix.forge.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import dev.belnerix.forge.HephaestusBlock;
import dev.belnerix.forge.HephaestusBlockEntity;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** Draws the translucent ember overlay mesh over the master block of a Hephaestus forge. */
public final class HephaestusEmbersRenderer implements BlockEntityRenderer<HephaestusBlockEntity> {
  static final ResourceLocation MESH = new ResourceLocation("belnerix", "forge/ember_overlay.json");
  static final ResourceLocation COLOR =
      new ResourceLocation("belnerix", "textures/block/hephaestus_forge/base_color.png");
  /**
   * Identity of the resource manager the current triangles came from, where null forces a reload.
   */
  private static ResourceManager loadedFrom;
  private static List<float[]> triangles = List.of();

  public HephaestusEmbersRenderer(BlockEntityRendererProvider.Context ignored) {
  }

  private static void load() {
    ResourceManager current = Minecraft.m_91087_().m_91098_();
    if (loadedFrom == current) {
      return;
    }
    // Set before reading, so a failed load is not retried until the manager changes or clear runs.
    loadedFrom = current;
    try (Reader reader = current.m_215597_(MESH)) {
      List<float[]> list = new ArrayList<>();
      for (JsonElement face : JsonParser.parseReader(reader).getAsJsonArray()) {
        JsonArray array = face.getAsJsonArray();
        // Keeps each face at whatever length the file gives, while rendering reads up to 24 floats
        // per face.
        float[] data = new float[array.size()];
        for (int i = 0; i < data.length; i++) {
          data[i] = array.get(i).getAsFloat();
        }
        list.add(data);
      }
      triangles = List.copyOf(list);
    } catch (IOException | RuntimeException exception) {
      triangles = List.of();
      LogUtils.getLogger().error("Cannot load Hephaestus ember overlay", exception);
    }
  }

  public static void clear() {
    loadedFrom = null;
    triangles = List.of();
  }

  @Override
  public void m_6922_(
      HephaestusBlockEntity be,
      float partialTick,
      PoseStack pose,
      MultiBufferSource buffers,
      int ignoredLight,
      int overlay) {
    // Only the master block of the forge draws the overlay.
    if (!HephaestusBlock.master(be.m_58900_())) {
      return;
    }
    load();
    Direction axis = HephaestusBlock.axis(be.m_58900_());
    // Turns the mesh toward the forge's axis, and WEST or any other value falls to -90 degrees.
    float rotation = switch (axis) {
      case SOUTH -> 0.0F;
      case EAST -> 90.0F;
      case NORTH -> 180.0F;
      default -> -90.0F;
    };
    // Alpha swings between 0.44 and 0.62. The block position, reduced modulo 97, shifts the phase
    // so nearby forges do not pulse in step.
    float alpha = 0.53F + 0.09F * (float) Math.sin(((double) be.m_58904_().m_46467_() + partialTick+be.m_58899_().m_121878_()%97) * 0.055);
    pose.m_85836_();
    // Moves to the block centre and then half a block along the axis, before the rotation, scale
    // and mesh offset apply in that order.
    pose.m_85837_(0.5 + axis.m_122429_() * 0.5, 0.0, 0.5 + axis.m_122431_() * 0.5);
    pose.m_252781_(Axis.f_252436_.m_252977_(rotation));
    pose.m_85841_(0.90046364F, 0.90046364F, 0.90046364F);
    pose.m_85837_(0.000642, 0.555929, 0.000032);
    VertexConsumer vertex = buffers.m_6299_(RenderType.m_234338_(COLOR));
    PoseStack.Pose matrix = pose.m_85850_();
    // Each triangle is emitted as a quad whose last vertex repeats the third one.
    for (float[] triangle : triangles) {
      for (int i = 0; i < 4; i++) {
        // Vertex offsets run 0, 8, 16, 16. Within a vertex, floats 0 to 2 are the position, 3 and
        // 4 the UV and 5 to 7 the normal.
        int offset = Math.min(i, 2) * 8;
        // Each position is nudged a thousandth of a block along its normal, V is flipped, and the
        // supplied light is ignored in favour of full brightness.
        vertex.m_252986_(
                matrix.m_252922_(),
                triangle[offset] + triangle[offset + 5] * 0.001F,
                triangle[offset + 1] + triangle[offset + 6] * 0.001F,
                triangle[offset + 2] + triangle[offset + 7] * 0.001F)
            .m_85950_(1.0F, 1.0F, 1.0F, alpha)
            .m_7421_(triangle[offset + 3], 1.0F - triangle[offset + 4])
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(
                matrix.m_252943_(),
                triangle[offset + 5],
                triangle[offset + 6],
                triangle[offset + 7])
            .m_5752_();
      }
    }
    pose.m_85849_();
  }

  @Override
  public boolean m_5932_(HephaestusBlockEntity be) {
    // Keeps drawing when the block entity's bounds are off screen.
    return true;
  }

  @Override
  public int m_142163_() {
    // The overlay renders up to 48 blocks away.
    return 48;
  }
}
