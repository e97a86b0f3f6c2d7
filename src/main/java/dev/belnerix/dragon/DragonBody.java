/*
 * Gives world positions for the dragon's body points, which serve as a chain of segments and for
 * swept box tests. Per-frame point offsets come from named clips in a bundled JSON resource. local
 * picks a frame from the current action's clip, and point rotates that offset by yaw and adds the
 * entity position. While the beam pose is active, the first 11 points come from DragonBeamPose
 * instead.
 */
package dev.belnerix.dragon;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DragonBody {
    private static final Map<String, Vec3[][]> CLIPS = new HashMap<>();

    static {
        // Any read or parse failure, including a missing resource rejected by requireNonNull,
        // becomes ExceptionInInitializerError, which leaves the class unusable.
        try (InputStream input = DragonBody.class.getResourceAsStream(
                "/data/belnerix/dragon/body_poses.json")) {
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(Objects.requireNonNull(input), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (var clip : root.getAsJsonObject("clips").entrySet()) {
                var rows = clip.getValue().getAsJsonArray();
                Vec3[][] frames = new Vec3[rows.size()][];
                for (int i = 0; i < frames.length; i++) {
                    var points = rows.get(i).getAsJsonArray();
                    frames[i] = new Vec3[points.size()];
                    for (int p = 0; p < points.size(); p++) {
                        var xyz = points.get(p).getAsJsonArray();
                        frames[i][p] = new Vec3(
                                xyz.get(0).getAsDouble(), xyz.get(1).getAsDouble(), xyz.get(2).getAsDouble());
                    }
                }
                CLIPS.put(clip.getKey(), frames);
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static Vec3 local(ColchianDragon d, int index) {
        Vec3[][] clip = CLIPS.get(d.action().animation);
        int age = d.actionAge();
        // While the beam fires, the body stays on frame 6 or earlier.
        if (d.action() == DragonAction.BEAM_ACTIVE) age = Math.min(6, age);
        // Looping clips cycle through every frame but the last, so 9 frames at age 10 give frame
        // 2; other clips hold on their last frame.
        int frame = d.action().loop ? age % (clip.length - 1) : Math.min(age, clip.length - 1);
        return clip[Math.max(0, frame)][index];
    }

    public static Vec3 point(ColchianDragon d, int index) {
        if (DragonBeamPose.active(d) && index <= 10) return DragonBeamPose.sample(d, 1.0F).points()[index];
        Vec3 v = local(d, index);
        float yaw = d.m_146908_();
        // From index 11 on, bodyYaw gets 2 per index past 11, capped at 24: index 11 gives 0, 15
        // gives 8, and 23 or later give 24.
        if (index >= 11) yaw = d.bodyYaw(Math.min(24, (index - 11) * 2));
        double radians = Math.toRadians(yaw);
        return d.m_20182_().m_82520_(-v.f_82479_ * Math.cos(radians) + v.f_82481_ * Math.sin(radians),
                v.f_82480_, -v.f_82479_ * Math.sin(radians) - v.f_82481_ * Math.cos(radians));
    }

    public static Vec3 mouth(ColchianDragon d) {
        return DragonBeamPose.active(d) ? DragonBeamPose.sample(d, 1.0F).mouth() : point(d, 0);
    }

    public static List<Vec3> segments(ColchianDragon d) {
        ArrayList<Vec3> out = new ArrayList<>(34);
        out.add(point(d, 0));
        // The order is mouth, points 4 to 35, then the neck base at index 3, 34 points in all.
        for (int i = 4; i < 36; i++) out.add(point(d, i));
        out.add(point(d, 3));
        return out;
    }

    public static boolean swept(AABB box, Vec3 previous, Vec3 current, double radius) {
        // Growing the box by radius lets a sphere's path be tested as a point's path: either
        // endpoint inside, or the segment between them meeting the grown box.
        AABB grown = box.m_82400_(radius);
        return grown.m_82390_(previous) || grown.m_82390_(current)
                || grown.m_82371_(previous, current).isPresent();
    }

    private DragonBody() {}
}
