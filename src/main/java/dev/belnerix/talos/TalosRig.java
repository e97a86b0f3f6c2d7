/*
 * Reads socket transforms from a JSON resource while the class initialises. Each clip has a length
 * in seconds and, for each socket name, frames of 16 numbers indexed at 20 per second. matrix
 * blends two neighbouring frames at the entity's clip time. point turns that frame's translation
 * into world space using the entity's position and yaw. coreHit uses these transforms to decide
 * whether a projectile or direct player attack enters a box around the back furnace core from
 * behind with no block between. Any read error is thrown while the class initialises.
 */
package dev.belnerix.talos;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

/** Socket transforms per animation clip, read from the baked Talos socket resource. */
public final class TalosRig {
    private record Clip(double seconds, Map<String, double[][]> sockets) {}
    /**
     * An exception here fails class initialisation, so every later use of the class fails too.
     */
    private static final Map<String, Clip> CLIPS = load();

    private static Map<String, Clip> load() {
        try (var input = TalosRig.class.getResourceAsStream(
                "/assets/belnerix/models/entity/talos/talos_sockets.json")) {
            if (input == null) {
                throw new IllegalStateException("Talos socket bake missing");
            }
            HashMap<String, Clip> result = new HashMap<>();
            var root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (var entry : root.entrySet()) {
                var c = entry.getValue().getAsJsonObject();
                HashMap<String, double[][]> sockets = new HashMap<>();
                for (var s : c.getAsJsonObject("sockets").entrySet()) {
                    JsonArray a = s.getValue().getAsJsonArray();
                    // Each frame must hold at least 16 numbers. Extra numbers are ignored, and too
                    // few throw, which is wrapped below.
                    double[][] frames = new double[a.size()][16];
                    for (int i = 0; i < a.size(); i++) {
                        for (int k = 0; k < 16; k++) {
                            frames[i][k] = a.get(i).getAsJsonArray().get(k).getAsDouble();
                        }
                    }
                    sockets.put(s.getKey(), frames);
                }
                result.put(entry.getKey(), new Clip(c.get("seconds").getAsDouble(), sockets));
            }
            // The stored map is immutable.
            return Map.copyOf(result);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load Talos authoritative GLB sockets", e);
        }
    }

    public static double[] matrix(TalosEntity owner, String socket) {
        // An unknown clip name falls back to the idle clip.
        Clip clip = CLIPS.getOrDefault(owner.currentClip(), CLIPS.get("idle"));
        double t = owner.clipSeconds();
        // Looping clips wrap and others hold at the end. With a 2.0 s clip and t = 2.5, a looping
        // clip gives 0.5 and a non-looping one gives 2.0.
        if (owner.clipLoop()) {
            t %= clip.seconds;
        } else {
            t = Math.min(t, clip.seconds);
        }
        double[][] frames = clip.sockets.get(socket);
        // For t = 0.37, sample is 7.4, so i = 7, j = 8, u = 0.4, and the result is 0.6 of frame 7
        // plus 0.4 of frame 8. Past the last frame, i and j are equal, so the result is that
        // frame.
        double sample = Math.max(0.0, t * 20.0);
        int i = Math.min(frames.length - 1, (int) sample);
        int j = Math.min(frames.length - 1, i + 1);
        double u = sample - i;
        double[] m = new double[16];
        for (int k = 0; k < 16; k++) {
            m[k] = frames[i][k] * (1.0 - u) + frames[j][k] * u;
        }
        return m;
    }

    public static Vec3 world(TalosEntity owner, Vec3 local) {
        // Turns by the negated yaw. coreLocal turns by the positive yaw to undo this.
        return owner.m_20182_().m_82549_(local.m_82524_((float) -Math.toRadians(owner.m_146908_())));
    }

    public static Vec3 point(TalosEntity owner, String socket) {
        double[] m = matrix(owner, socket);
        // Elements 3, 7 and 11 are read as the translation, so each frame is laid out row by row.
        return world(owner, new Vec3(m[3], m[7], m[11]));
    }

    private static Vec3 coreLocal(TalosEntity owner, Vec3 world) {
        Vec3 p = world.m_82546_(owner.m_20182_()).m_82524_((float) Math.toRadians(owner.m_146908_()));
        double[] m = matrix(owner, "back_furnace_core");
        // After the socket translation is removed, the point is multiplied by the transpose of the
        // upper 3×3, which undoes the socket rotation when that part is a pure rotation.
        p = p.m_82492_(m[3], m[7], m[11]);
        return new Vec3(
                p.f_82479_ * m[0] + p.f_82480_ * m[4] + p.f_82481_ * m[8],
                p.f_82479_ * m[1] + p.f_82480_ * m[5] + p.f_82481_ * m[9],
                p.f_82479_ * m[2] + p.f_82480_ * m[6] + p.f_82481_ * m[10]);
    }

    /**
     * Only a projectile or a player's direct attack can count. Anything else returns false.
     */
    public static boolean coreHit(TalosEntity owner, DamageSource source) {
        if (source.m_7639_() instanceof Player player && player.m_5833_()) return false;
        Vec3 start;
        Vec3 end;
        boolean melee = false;
        if (source.m_7640_() instanceof Projectile p) {
            Vec3 velocity = p.m_20184_();
            // A near-zero velocity gives no usable direction.
            if (velocity.m_82556_() < 1.0E-8) return false;
            // The ray starts 0.2 back along the flight direction. Its length is speed plus 3, held
            // between 6 and 12: speed 1.5 gives 6, and speed 10 gives 12.
            start = p.m_20182_().m_82546_(velocity.m_82541_().m_82490_(0.2));
            end = start.m_82549_(velocity.m_82541_().m_82490_(Math.min(12.0, Math.max(6.0, velocity.m_82553_() + 3.0))));
        } else if (source.m_7639_() instanceof Player p && source.m_7640_() == p) {
            double reach = p.m_21133_(ForgeMod.ENTITY_REACH.get());
            if (!Double.isFinite(reach) || reach <= 0.0) return false;
            // Reach must be finite and positive, and is capped at 8.
            reach = Math.min(8.0, reach);
            start = p.m_146892_();
            end = start.m_82549_(p.m_20154_().m_82490_(reach));
            melee = true;
        } else {
            return false;
        }
        Vec3 rear = start.m_82546_(owner.m_20182_()).m_82524_((float) Math.toRadians(owner.m_146908_()));
        Vec3 center = point(owner, "back_furnace_core").m_82546_(owner.m_20182_()).m_82524_((float) Math.toRadians(owner.m_146908_()));
        // In the yaw-aligned frame, the attack must start more than 0.10 behind the core's z, so
        // hits from the front or side are rejected.
        if (rear.f_82481_ > center.f_82481_ - 0.10) return false;
        // The box is 0.9 by 0.86 by 0.44 and centred on the core socket in its local space.
        var hit = new AABB(-0.45, -0.43, -0.22, 0.45, 0.43, 0.22).m_82371_(coreLocal(owner, start), coreLocal(owner, end));
        if (hit.isEmpty()) return false;
        double length = coreLocal(owner, end).m_82546_(coreLocal(owner, start)).m_82553_();
        // Because the transform keeps distances, the local fraction also places the contact point
        // on the world segment. The max avoids dividing by zero.
        double fraction = hit.get().m_82554_(coreLocal(owner, start)) / Math.max(1.0e-6, length);
        Vec3 contact = start.m_165921_(end, fraction);
        // A contact point in an unloaded block position is rejected.
        if (!owner.m_9236_().m_46805_(BlockPos.m_274446_(contact))) return false;
        BlockHitResult block = owner.m_9236_().m_45547_(new ClipContext(
                start, contact, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        // The hit counts only if no block collider lies between the start and the contact point.
        return block.m_6662_() == HitResult.Type.MISS;
    }

    private TalosRig() {
    }
}
