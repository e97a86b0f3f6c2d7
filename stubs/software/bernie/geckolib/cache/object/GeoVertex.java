// Stand-in for GeckoLib's software.bernie.geckolib.cache.object.GeoVertex: a vertex of a baked cube face (model units / 16).
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoVertex(Vector3f position, float texU, float texV) {}
