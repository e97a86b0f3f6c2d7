// Stand-in for GeckoLib's software.bernie.geckolib.core.animation.AnimatableManager: the controllers of one animatable instance.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    /** Collects the controllers an animatable registers. */
    public record ControllerRegistrar(List<AnimationController<?>> controllers) {
        public ControllerRegistrar add(AnimationController<?>... added) { controllers.addAll(List.of(added)); return this; }
    }
    private final Map<String, AnimationController<?>> controllers = new LinkedHashMap<>();

    public AnimatableManager(GeoAnimatable animatable) {
        List<AnimationController<?>> list = new ArrayList<>();
        animatable.registerControllers(new ControllerRegistrar(list));
        for (AnimationController<?> c : list) controllers.put(c.getName(), c);
    }
    public Map<String, AnimationController<?>> getAnimationControllers() { return controllers; }
}
