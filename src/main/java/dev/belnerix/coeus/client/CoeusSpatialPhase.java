/*
 * Fades living entities that a CoeusEntity in its SWORD state lists as targets, from 22 to 84
 * ticks after StateStart and within 64 blocks. refresh rebuilds the WATCHED map from target id to
 * state starts at most once per game tick. opacity turns that map into an alpha, and draw runs a
 * render callback through buffers that apply it. SCOPE marks a faded draw on the current thread.
 */
package dev.belnerix.coeus.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.coeus.CoeusEntity;
import dev.belnerix.hermes.client.HermesAlphaVertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class CoeusSpatialPhase {
    private static final ThreadLocal<Float> SCOPE = new ThreadLocal<>();
    private static ClientLevel world;
    private static long stamp = Long.MIN_VALUE;
    private static final Map<Integer, List<Long>> WATCHED = new HashMap<>();

    private CoeusSpatialPhase() {}
    public static void clear() { WATCHED.clear(); world = null; stamp = Long.MIN_VALUE; SCOPE.remove(); }

    // Rebuilds the set of entities targeted by an active sword phase, at most once per game tick.
    private static void refresh() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The same level and game time means the cache is current. clear resets the stamp to force
        // a rebuild.
        if (level == world && level != null && level.m_46467_() == stamp) return;
        WATCHED.clear(); world = level; stamp = level == null ? Long.MIN_VALUE : level.m_46467_();
        if (level == null) return;
        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof CoeusEntity boss) || boss.m_213877_()) continue;
            CompoundTag n = boss.visual(); if (!n.m_128461_("State").equals("SWORD")) continue;
            long start = n.m_128454_("StateStart"), age = stamp - start; if (age < 22 || age >= 84) continue;
            ListTag rows = n.m_128437_("SwordTargets", 10);
            for (int i = 0; i < rows.size(); i++) {
                int id = rows.m_128728_(i).m_128451_("Id"); Entity target = level.m_6815_(id);
                // The squared distance limit 4096 is 64 blocks. One target can collect starts from
                // several bosses.
                if (target instanceof LivingEntity living && living.m_6084_() && boss.m_20280_(target) <= 64 * 64.0) WATCHED.computeIfAbsent(id, k -> new ArrayList<>()).add(start);
            }
        }
    }

    public static float opacity(LivingEntity e, float partial) {
        refresh(); List<Long> starts = WATCHED.get(e.m_19879_());
        if (world == null || e.m_9236_() != world || starts == null) return 1f;
        double opacity = 1;
        for (long start : starts) {
            double age = (world.m_46467_() - start) + (double) partial;
            // Fades in over ticks 22–27 and out over 79–84. The wave has a 32-tick period and is
            // smoothstepped, so alpha bottoms at 0.18. For example, at age 38 fade is 1 and the
            // wave is 0. The lowest value across bosses wins.
            double fade = Math.max(0, Math.min(1, Math.min((age - 22) / 5.0, (84 - age) / 5.0)));
            double wave = 0.5 + 0.5 * Math.cos((age - 22) * Math.PI * 2 / 32); wave = wave * wave * (3 - 2 * wave);
            opacity = Math.min(opacity, 1 - fade * (1 - (0.18 + 0.82 * wave)));
        }
        return (float) opacity;
    }

    public static boolean drawing() { return SCOPE.get() != null; }
    public static void draw(LivingEntity e, float partial, MultiBufferSource buffers, Consumer<MultiBufferSource> render) {
        float alpha = opacity(e, partial);
        if (alpha >= 0.999f) { render.accept(buffers); return; }
        // The previous value is restored in finally, so nested draws unwind. Only render types
        // with the f_85812_ format get the alpha wrapper.
        Float previous = SCOPE.get(); SCOPE.set(alpha);
        try { render.accept(type -> { VertexConsumer out = buffers.m_6299_(type); return type.m_110508_() == DefaultVertexFormat.f_85812_ ? new HermesAlphaVertexConsumer(out, alpha) : out; }); }
        finally { if (previous == null) SCOPE.remove(); else SCOPE.set(previous); }
    }
}
