// Stand-in for GeckoLib's software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache: per-animatable controller managers, by instance id.
package software.bernie.geckolib.core.animatable.instance;

import java.util.HashMap;
import java.util.Map;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;

public abstract class AnimatableInstanceCache {
    protected final GeoAnimatable animatable;
    protected AnimatableInstanceCache(GeoAnimatable animatable) { this.animatable = animatable; }
    public abstract <T extends GeoAnimatable> AnimatableManager<T> getManagerForId(long uniqueId);

    /** One manager per instance id (entities: one per entity). */
    public static class Instanced extends AnimatableInstanceCache {
        private final Map<Long, AnimatableManager<?>> managers = new HashMap<>();
        public Instanced(GeoAnimatable animatable) { super(animatable); }
        @SuppressWarnings("unchecked")
        public <T extends GeoAnimatable> AnimatableManager<T> getManagerForId(long id) {
            return (AnimatableManager<T>) managers.computeIfAbsent(id, k -> new AnimatableManager<>(animatable));
        }
    }
}
