/*
 * Loads sacred asset meshes from JSON under models/sacred, caches them by id and draws them in the
 * world or in the GUI. Each asset has a base mesh, a height, emissive mask frames and optional
 * flow frames. Drawing in the world adds a slowly pulsing glow from the first mask and, for
 * flowing assets, cross-fades between consecutive flow frames. Cached meshes stay until clear
 * closes them all, after which the next get reloads from resources.
 */
package dev.belnerix.client.statue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

final class SacredAssetMesh {
    private static final Map<String, SacredAssetMesh> CACHE = new HashMap<>();
    private final ArtemisTriangleMesh mesh; final float height;
    private final ResourceLocation[] masks;
    private final ResourceLocation[] flow;

    private SacredAssetMesh(JsonObject json) throws IOException {
        mesh = ArtemisTriangleMesh.load(json);
        height = json.get("height").getAsFloat();
        JsonArray frames = json.getAsJsonArray("emissive_frames");
        masks = new ResourceLocation[frames.size()];
        for (int i = 0; i < masks.length; i++) masks[i] = new ResourceLocation(frames.get(i).getAsString());
        // flow_frames is optional and becomes an empty array. A missing height or emissive_frames
        // fails the load instead.
        JsonArray flowFrames = json.has("flow_frames") ? json.getAsJsonArray("flow_frames") : new JsonArray();
        flow = new ResourceLocation[flowFrames.size()];
        for (int i = 0; i < flow.length; i++) flow[i] = new ResourceLocation(flowFrames.get(i).getAsString());
    }

    static SacredAssetMesh get(String id) {
        // If loading throws, computeIfAbsent records nothing, so the next get for the same id
        // tries to load again.
        return CACHE.computeIfAbsent(id, key -> {
            try (InputStreamReader reader = new InputStreamReader(Minecraft.m_91087_().m_91098_()
                    .m_215593_(new ResourceLocation("belnerix", "models/sacred/" + key + ".json"))
                    .m_215507_(), StandardCharsets.UTF_8)) {
                return new SacredAssetMesh(JsonParser.parseReader(reader).getAsJsonObject());
            } catch (Exception e) {
                throw new IllegalStateException("Cannot load sacred asset " + key, e);
            }
        });
    }

    void render(PoseStack pose, MultiBufferSource buffers, int light, int overlay, boolean emissive,
                double time, boolean flowFrames) {
        render(pose, buffers, light, overlay, emissive, time, flowFrames, 0.0F);
    }

    void render(PoseStack pose, MultiBufferSource buffers, int light, int overlay, boolean emissive,
                double time, boolean flowFrames, float emissiveBoost) {
        if (buffers instanceof MultiBufferSource.BufferSource source) source.m_109911_();
        // Flowing assets are drawn at full brightness
        mesh.render(pose, buffers, flowFrames ? 15728880 : light, overlay, 0.0D);
        // An asset with no mask frames returns here even when flowFrames is set, so its flow
        // frames are never drawn in the world.
        if (!emissive || masks.length == 0) return;
        if (flowFrames) renderFlow(pose, buffers, time, false);
        // Pulses between 0.87 and 0.99, with a period of about 251 ticks (2π / 0.025).
        float artemis = (float) (0.93D + 0.06D * Math.sin(time * 0.025D));
        // The boost lifts the pulse and is capped at 1: a pulse of 0.93 plus a boost of 0.3 draws
        // at 1.0.
        mesh.renderEmissive(pose, buffers, masks[0], Math.min(1.0F, artemis + emissiveBoost));
        if (emissiveBoost > 0.0F) mesh.renderEmissive(pose, buffers, masks[0], emissiveBoost, 5.0F, 1.65F, 1.0F);
    }

    private void renderFlow(PoseStack pose, MultiBufferSource buffers, double time, boolean gui) {
        if (flow.length == 0) return;
        // Spreads the frame list over each 160-tick window: with 4 frames at time 100, cycle is
        // 100 * 4 / 160 = 2.5, so frames 2 and 3 each draw at 0.5, and after the last frame the
        // next index wraps to 0.
        double cycle = time % 160.0D * flow.length / 160.0D;
        // floorMod keeps the index in range for negative time, where % stays negative: time -10
        // gives cycle -0.25, frame 3 and blend 0.75.
        int current = Math.floorMod((int) Math.floor(cycle), flow.length);
        float blend = (float) (cycle - Math.floor(cycle));
        if (gui) {
            mesh.renderGuiEmissive(pose, buffers, flow[current], 1.0F - blend);
            mesh.renderGuiEmissive(pose, buffers, flow[(current + 1) % flow.length], blend);
        } else {
            mesh.renderEmissive(pose, buffers, flow[current], 1.0F - blend);
            mesh.renderEmissive(pose, buffers, flow[(current + 1) % flow.length], blend);
        }
    }

    void renderGui(PoseStack pose, MultiBufferSource buffers, double time, boolean emissive, boolean flowFrames) {
        mesh.renderGui(pose, buffers);
        if (flowFrames) renderFlow(pose, buffers, time, true);
        // Unlike render, this path draws flow frames even when there are no masks, and it uses a
        // fixed mask strength of 0.94 with no pulse.
        if (emissive && masks.length > 0) mesh.renderGuiEmissive(pose, buffers, masks[0], 0.94F);
    }

    static void clear() {
        CACHE.values().forEach(m -> m.mesh.close());
        CACHE.clear();
    }
}
