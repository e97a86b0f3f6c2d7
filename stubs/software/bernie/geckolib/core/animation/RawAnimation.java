// Stand-in for GeckoLib's software.bernie.geckolib.core.animation.RawAnimation: a queue of animation names and loop types.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    public enum LoopType { PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP }
    /**
     * Stages here hold no wait length, unlike GeckoLib's Stage, which also carries additional
     * ticks.
     */
    public record Stage(String animationName, LoopType loopType) {}

    private final List<Stage> stages = new ArrayList<>();
    private RawAnimation() {}
    public static RawAnimation begin() { return new RawAnimation(); }
    public RawAnimation thenLoop(String name) { stages.add(new Stage(name, LoopType.LOOP)); return this; }
    public RawAnimation thenPlayAndHold(String name) { stages.add(new Stage(name, LoopType.HOLD_ON_LAST_FRAME)); return this; }
    public List<Stage> getAnimationStages() { return stages; }
    @Override public boolean equals(Object o) { return o instanceof RawAnimation r && r.stages.equals(stages); }
    @Override public int hashCode() { return stages.hashCode(); }
}
