// Stand-in for GeckoLib's software.bernie.geckolib.util.GeckoLibUtil: factory helpers.
package software.bernie.geckolib.util;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;

public final class GeckoLibUtil {
    private GeckoLibUtil() {}
    /**
     * This stub always returns an instanced cache. GeckoLib gives entities and block entities a
     * singleton cache.
     */
    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) { return new AnimatableInstanceCache.Instanced(animatable); }
}
