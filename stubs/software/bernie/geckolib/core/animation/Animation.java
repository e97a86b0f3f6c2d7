// Stand-in for GeckoLib's software.bernie.geckolib.core.animation.Animation: one baked animation of an .animation.json file: bone keyframes, length, loop type.
package software.bernie.geckolib.core.animation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public record Animation(String name, double length, RawAnimation.LoopType loopType, Map<String, Map<String, List<float[]>>> bones) {
    /** Parses {animations: {name: {loop, animation_length, bones: {bone: {rotation|position|scale: [x,y,z] | {time: [x,y,z] | {post: [..]}}}}}}}. */
    public static Map<String, Animation> parseFile(JsonObject root) {
        Map<String, Animation> out = new HashMap<>();
        if (!root.has("animations")) return out;
        for (Map.Entry<String, JsonElement> a : root.getAsJsonObject("animations").entrySet()) {
            JsonObject o = a.getValue().getAsJsonObject();
            RawAnimation.LoopType loop = RawAnimation.LoopType.PLAY_ONCE;
            if (o.has("loop")) {
                JsonElement l = o.get("loop");
                if (l.getAsJsonPrimitive().isBoolean()) { if (l.getAsBoolean()) loop = RawAnimation.LoopType.LOOP; }
                else if ("hold_on_last_frame".equals(l.getAsString())) loop = RawAnimation.LoopType.HOLD_ON_LAST_FRAME;
            }
            Map<String, Map<String, List<float[]>>> bones = new HashMap<>();
            double length = 0;
            if (o.has("bones")) for (Map.Entry<String, JsonElement> b : o.getAsJsonObject("bones").entrySet()) {
                Map<String, List<float[]>> channels = new HashMap<>();
                for (String channel : new String[] {"rotation", "position", "scale"}) {
                    if (!b.getValue().getAsJsonObject().has(channel)) continue;
                    JsonElement c = b.getValue().getAsJsonObject().get(channel);
                    List<float[]> keys = new ArrayList<>();
                    if (c.isJsonObject()) for (Map.Entry<String, JsonElement> k : c.getAsJsonObject().entrySet()) {
                        JsonElement v = k.getValue();
                        if (v.isJsonObject()) v = v.getAsJsonObject().has("post") ? v.getAsJsonObject().get("post") : v.getAsJsonObject().get("pre");
                        float[] xyz = xyz(v);
                        keys.add(new float[] {Float.parseFloat(k.getKey()), xyz[0], xyz[1], xyz[2]});
                    }
                    else { float[] xyz = xyz(c); keys.add(new float[] {0, xyz[0], xyz[1], xyz[2]}); }
                    keys.sort((x, y) -> Float.compare(x[0], y[0]));
                    length = Math.max(length, keys.get(keys.size() - 1)[0]);
                    channels.put(channel, keys);
                }
                bones.put(b.getKey(), channels);
            }
            if (o.has("animation_length")) length = o.get("animation_length").getAsDouble();
            out.put(a.getKey(), new Animation(a.getKey(), length, loop, bones));
        }
        return out;
    }
    /** Numbers, or molang strings that are plain numbers; other expressions count as 0. */
    private static float[] xyz(JsonElement e) {
        float[] r = new float[3];
        if (e == null) return r;
        if (e.isJsonArray()) for (int i = 0; i < Math.min(3, e.getAsJsonArray().size()); i++) r[i] = number(e.getAsJsonArray().get(i));
        else { float v = number(e); r[0] = r[1] = r[2] = v; }
        return r;
    }
    private static float number(JsonElement e) {
        try { return e.getAsFloat(); } catch (RuntimeException ex) { return 0F; }
    }

    /** Applies this animation at the given time (seconds) on top of the bones' rest pose (linear keyframes). */
    public void apply(BakedGeoModel model, double time) {
        for (Map.Entry<String, Map<String, List<float[]>>> b : bones.entrySet()) {
            GeoBone bone = model.getBone(b.getKey()).orElse(null);
            if (bone == null) continue;
            for (Map.Entry<String, List<float[]>> c : b.getValue().entrySet()) {
                float[] v = sample(c.getValue(), (float) time);
                switch (c.getKey()) {
                    case "rotation" -> {
                        bone.setRotX(bone.getInitialRotX() - (float) Math.toRadians(v[0]));
                        bone.setRotY(bone.getInitialRotY() - (float) Math.toRadians(v[1]));
                        bone.setRotZ(bone.getInitialRotZ() + (float) Math.toRadians(v[2]));
                    }
                    case "position" -> { bone.setPosX(v[0]); bone.setPosY(v[1]); bone.setPosZ(v[2]); }
                    default -> { bone.setScaleX(v[0]); bone.setScaleY(v[1]); bone.setScaleZ(v[2]); }
                }
            }
        }
    }
    private static float[] sample(List<float[]> keys, float t) {
        float[] first = keys.get(0), last = keys.get(keys.size() - 1);
        if (t <= first[0]) return new float[] {first[1], first[2], first[3]};
        if (t >= last[0]) return new float[] {last[1], last[2], last[3]};
        for (int i = 0; i < keys.size() - 1; i++) {
            float[] a = keys.get(i), b = keys.get(i + 1);
            if (t < b[0]) {
                float u = (t - a[0]) / (b[0] - a[0]);
                return new float[] {a[1] + (b[1] - a[1]) * u, a[2] + (b[2] - a[2]) * u, a[3] + (b[3] - a[3]) * u};
            }
        }
        return new float[] {last[1], last[2], last[3]};
    }
}
