// Stand-in for GeckoLib's software.bernie.geckolib.cache.object.GeoCube: a baked cube: faces, pivot and rotation.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoCube(GeoQuad[] quads, Vector3f pivot, Vector3f rotation) {}
