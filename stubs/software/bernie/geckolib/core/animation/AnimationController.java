// Stand-in for GeckoLib's software.bernie.geckolib.core.animation.AnimationController: picks an animation each frame via its handler and plays its stages.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationController<T extends GeoAnimatable> {
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    private final T animatable;
    private final String name;
    private final int transitionTicks;
    private final AnimationStateHandler<T> handler;
    private RawAnimation current;
    private double startSeconds = Double.NaN;

    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.animatable = animatable; this.name = name; this.transitionTicks = transitionTicks; this.handler = handler;
    }
    public String getName() { return name; }
    public RawAnimation getCurrentRawAnimation() { return current; }
    /** A different animation restarts from its first stage. */
    public void setAnimation(RawAnimation animation) {
        if (animation == null || !animation.equals(current)) { current = animation; startSeconds = Double.NaN; }
    }
    /** Runs the handler; on CONTINUE returns the seconds since the current animation started, else NaN (nothing to apply). */
    public double processFrame(AnimationState<T> state, double nowSeconds) {
        state.withController(this);
        if (handler.handle(state) != PlayState.CONTINUE || current == null) return Double.NaN;
        if (Double.isNaN(startSeconds)) startSeconds = nowSeconds;
        return nowSeconds - startSeconds;
    }
}
