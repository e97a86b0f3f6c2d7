// Stand-in for Better Combat's net.bettercombat.client.animation.CustomAnimationPlayer (mixin target): a player attack animation.
package net.bettercombat.client.animation;

import java.util.HashMap;
import java.util.Map;

public class CustomAnimationPlayer {
    /** Animation data: extra string data of the playing animation (e.g. its name). */
    public static final class Data {
        public final Map<String, Object> extraData = new HashMap<>();
    }
    private final Data data = new Data();
    private final Object defaultMode;

    public CustomAnimationPlayer(Object defaultMode) { this.defaultMode = defaultMode; }
    public Data getData() { return data; }
    /** The first person mode while this animation plays. */
    public Object getFirstPersonMode(float partialTick) { return defaultMode; }
}
