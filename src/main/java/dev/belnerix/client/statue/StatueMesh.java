/*
 * Loads and renders statue models for the client, caching one mesh per statue kind. get reads the
 * kind's geometry JSON and picks one of three forms: a triangle mesh, a sculpted parts model, or
 * cuboid boxes. The cuboid form also reads a material file for its texture, per-face UVs and
 * optional emissive faces. render sends drawing to whichever form was loaded. Cuboids are drawn in
 * a stone pass, then in a glow pass limited to flagged faces when an emissive texture exists and
 * the opacity is above a small threshold. clear closes any triangle meshes and empties the cache,
 * so the next get reloads from resources.
 */
package dev.belnerix.client.statue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.belnerix.statue.StatueKind;
import dev.belnerix.statue.StatueRegistry;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

final class StatueMesh {
   /**
    * Shared by all callers of get and clear; entries stay until clear runs.
    */
   private static final Map<StatueKind, StatueMesh> CACHE = new EnumMap<>(StatueKind.class);
   /**
    * Raw box objects; their min, max, pivot and rotation vectors are parsed again on every draw.
    */
   private final List<JsonObject> boxes = new ArrayList<>();
   /**
    * One entry per box, in the same order as boxes, each holding six faces of four UV values
    * already divided by the texture size.
    */
   private final List<float[][]> faceUvs = new ArrayList<>();
   /**
    * Filled only when an emissive texture is set, with one six-flag entry per box in box order.
    */
   private final List<boolean[]> emissiveFaces = new ArrayList<>();
   private ResourceLocation texture;
   private ResourceLocation emissive;
   private SculptedStatueMesh sculpture;
   private ArtemisTriangleMesh triangleMesh;

   /**
    * Triangle meshes are closed before the cache is emptied; sculptures are not closed here.
    */
   static void clear() {
      for (StatueMesh mesh : CACHE.values()) if (mesh.triangleMesh != null) mesh.triangleMesh.close();
      CACHE.clear();
   }

   static StatueMesh get(StatueKind kind) {
      // If loading throws, computeIfAbsent stores no entry, so a later call for the same kind
      // tries again.
      return CACHE.computeIfAbsent(kind, key -> {
         try {
            try (var geometry = new InputStreamReader(Minecraft.m_91087_().m_91098_()
                  .m_215593_(StatueRegistry.id("models/statue/" + key.id() + ".json"))
                  .m_215507_(), StandardCharsets.UTF_8)) {
               var model = JsonParser.parseReader(geometry).getAsJsonObject();
               var mesh = new StatueMesh();
               // A triangle_mesh key wins over parts, and either one returns before boxes or the
               // material file are read.
               if (model.has("triangle_mesh")) { mesh.triangleMesh = ArtemisTriangleMesh.load(model); return mesh; }
               if (model.has("parts")) { mesh.sculpture = SculptedStatueMesh.load(key, model); return mesh; }
               for (var box : model.getAsJsonArray("boxes")) mesh.boxes.add(box.getAsJsonObject());
               // Cuboid models take their texture layout from a separate material file
               try (var materialReader = new InputStreamReader(Minecraft.m_91087_().m_91098_()
                     .m_215593_(StatueRegistry.id("materials/statue/" + key.id() + ".json"))
                     .m_215507_(), StandardCharsets.UTF_8)) {
                  var material = JsonParser.parseReader(materialReader).getAsJsonObject();
                  mesh.texture = StatueTextures.resolve(Minecraft.m_91087_().m_91098_(), material);
                  if (material.has("emissive")) {
                     mesh.emissive = new ResourceLocation(material.get("emissive").getAsString());
                  }
                  // Example of the division below: with size [64, 32], face values [16, 8, 32, 24]
                  // become [0.25, 0.25, 0.5, 0.75], because even indices are divided by the width
                  // and odd ones by the height.
                  var size = material.getAsJsonArray("size");
                  float w = size.get(0).getAsFloat();
                  float h = size.get(1).getAsFloat();
                  for (var face : material.getAsJsonArray("faces")) {
                     var row = face.getAsJsonArray();
                     var uv = new float[6][4];
                     if (row.size() != 6) throw new IllegalArgumentException("Statue material must have six faces per cuboid");
                     for (int i = 0; i < 6; i++) {
                        var values = row.get(i).getAsJsonArray();
                        for (int j = 0; j < 4; j++) uv[i][j] = values.get(j).getAsFloat() / (j % 2 == 0 ? w : h);
                     }
                     mesh.faceUvs.add(uv);
                  }
                  // draw reads faceUvs by box index, so the counts must match; a mismatch fails
                  // here instead of at render time.
                  if (mesh.faceUvs.size() != mesh.boxes.size()) throw new IllegalArgumentException("Statue material/geometry cuboid count mismatch");
                  if (mesh.emissive != null) {
                     // The emissive_faces array is read only when an emissive texture was given;
                     // without one the flags list stays empty and is never indexed.
                     for (var row : material.getAsJsonArray("emissive_faces")) {
                        var source = row.getAsJsonArray();
                        var flags = new boolean[6];
                        if (source.size() != 6) throw new IllegalArgumentException("Statue emissive selection requires six faces");
                        for (int i = 0; i < 6; i++) flags[i] = source.get(i).getAsBoolean();
                        mesh.emissiveFaces.add(flags);
                     }
                     if (mesh.emissiveFaces.size() != mesh.boxes.size()) throw new IllegalArgumentException("Statue emissive/geometry cuboid count mismatch");
                  }
               }
               return mesh;
            }
         } catch (Exception exception) {
            // Every failure, including a missing resource or malformed JSON, is wrapped with the
            // kind in the message.
            throw new IllegalStateException("Cannot load statue " + key, exception);
         }
      });
   }

   /**
    * Reads the first three numbers of the named array; extra entries are ignored and fewer throw.
    */
   private static float[] vector(JsonObject box, String name) {
      var a = box.getAsJsonArray(name);
      return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
   }

   /**
    * Passes a distance of zero, which only the triangle-mesh form uses.
    */
   void render(PoseStack pose, MultiBufferSource buffers, int light, int overlay, float emissiveOpacity) {
      render(pose, buffers, light, overlay, emissiveOpacity, 0.0);
   }

   void render(PoseStack pose, MultiBufferSource buffers, int light, int overlay, float emissiveOpacity, double distanceSquared) {
      // Only one form is set per mesh, so the first non-null one decides the path; the distance
      // goes only to the triangle mesh and the emissive opacity only to the sculpture or cuboids.
      if (triangleMesh != null) { triangleMesh.render(pose, buffers, light, overlay, distanceSquared); return; }
      if (sculpture != null) { sculpture.render(pose, buffers, light, emissiveOpacity); return; }
      RenderType stone = StatueMaterialRenderTypes.stone(texture);
      draw(pose, buffers.m_6299_(stone), light, false, 1.0f);
      // An opacity at or below 0.001 skips the glow pass entirely; values above 1 are clamped when
      // drawing.
      if (emissive != null && emissiveOpacity > 0.001f) {
         // With a batching buffer source, the stone batch is ended before the glow type is
         // requested and the glow batch right after drawing, so the two passes are submitted in
         // that order.
         if (buffers instanceof MultiBufferSource.BufferSource source) source.m_109912_(stone);
         RenderType glowType = StatueMaterialRenderTypes.emissive(emissive);
         // The glow pass uses a fixed light value instead of the sampled one.
         draw(pose, buffers.m_6299_(glowType), 15728880, true, Math.min(1f, emissiveOpacity));
         if (buffers instanceof MultiBufferSource.BufferSource source) source.m_109912_(glowType);
      }
   }

   private void draw(PoseStack pose, VertexConsumer out, int light, boolean emissivePass, float opacity) {
      for (int b = 0; b < boxes.size(); b++) {
         var box = boxes.get(b);
         var uv = faceUvs.get(b);
         var allowed = emissivePass ? emissiveFaces.get(b) : null;
         // In the emissive pass a box with no flagged face is skipped before any pose change.
         if (emissivePass && !allowed[0] && !allowed[1] && !allowed[2]
            && !allowed[3] && !allowed[4] && !allowed[5]) continue;
         var from = vector(box, "min");
         var to = vector(box, "max");
         var pivot = vector(box, "pivot");
         var rotation = vector(box, "rotation");
         // The matching pop comes after the six faces, so each box's translation and rotation stay
         // local to that box.
         pose.m_85836_();
         pose.m_252880_(pivot[0], pivot[1], pivot[2]);
         // Rotations are applied with component 2, then 1, then 0 of the rotation vector.
         pose.m_252781_(Axis.f_252403_.m_252977_(rotation[2]));
         pose.m_252781_(Axis.f_252436_.m_252977_(rotation[1]));
         pose.m_252781_(Axis.f_252529_.m_252977_(rotation[0]));
         // Corners become relative to the pivot the pose was moved to, so the rotation turns the
         // box about its pivot.
         for (int i = 0; i < 3; i++) { from[i] -= pivot[i]; to[i] -= pivot[i]; }
         float minX = from[0], minY = from[1], minZ = from[2];
         float maxX = to[0], maxY = to[1], maxZ = to[2];
         // Face index i uses uv[i] and emissive flag i; the normals for indices 0 to 5 are +Z, -Z,
         // +X, -X, +Y and -Y.
         if (!emissivePass || allowed[0])
         face(out, pose, light, uv[0], emissivePass, opacity, 0, 0, 1,
                  new float[][]{{minX,minY,maxZ},{maxX,minY,maxZ},{maxX,maxY,maxZ},{minX,maxY,maxZ}});
         if (!emissivePass || allowed[1])
         face(out, pose, light, uv[1], emissivePass, opacity, 0, 0, -1,
                  new float[][]{{minX,minY,minZ},{minX,maxY,minZ},{maxX,maxY,minZ},{maxX,minY,minZ}});
         if (!emissivePass || allowed[2])
         face(out, pose, light, uv[2], emissivePass, opacity, 1, 0, 0,
                  new float[][]{{maxX,minY,minZ},{maxX,maxY,minZ},{maxX,maxY,maxZ},{maxX,minY,maxZ}});
         if (!emissivePass || allowed[3])
         face(out, pose, light, uv[3], emissivePass, opacity, -1, 0, 0,
                  new float[][]{{minX,minY,maxZ},{minX,maxY,maxZ},{minX,maxY,minZ},{minX,minY,minZ}});
         if (!emissivePass || allowed[4])
         face(out, pose, light, uv[4], emissivePass, opacity, 0, 1, 0,
                  new float[][]{{minX,maxY,minZ},{minX,maxY,maxZ},{maxX,maxY,maxZ},{maxX,maxY,minZ}});
         if (!emissivePass || allowed[5])
         face(out, pose, light, uv[5], emissivePass, opacity, 0, -1, 0,
                  new float[][]{{minX,minY,maxZ},{minX,minY,minZ},{maxX,minY,minZ},{maxX,minY,maxZ}});
         pose.m_85849_();
      }
   }

   /**
    * Emits one quad of four vertices, each transformed by the current pose matrix and given white
    * colour with the given alpha.
    */
   private static void face(
      VertexConsumer out,
      PoseStack pose,
      int light,
      float[] uv,
      boolean emissive,
      float opacity,
      float nx,
      float ny,
      float nz,
      float[][] vertices
   ) {
      // Corner 0 gets (u0, v0), corner 1 (u1, v0), corner 2 (u1, v1) and corner 3 (u0, v1), so
      // each vertex list must walk its face in that order.
      var coordinates = new float[][]{{uv[0],uv[1]},{uv[2],uv[1]},{uv[2],uv[3]},{uv[0],uv[3]}};
      for (int i = 0; i < 4; i++) {
         out.m_252986_(pose.m_85850_().m_252922_(), vertices[i][0], vertices[i][1], vertices[i][2])
            .m_85950_(1f, 1f, 1f, opacity).m_7421_(coordinates[i][0], coordinates[i][1]);
         // Only the emissive pass writes an overlay value, between the UV and the light; the stone
         // pass writes none.
         if (emissive) out.m_86008_(OverlayTexture.f_118083_);
         out.m_85969_(light).m_252939_(pose.m_85850_().m_252943_(), nx, ny, nz).m_5752_();
      }
   }
}
