// Stand-in for GeckoLib's software.bernie.geckolib.animatable.GeoEntity: a GeckoLib-animated entity.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoEntity extends GeoAnimatable {
}
