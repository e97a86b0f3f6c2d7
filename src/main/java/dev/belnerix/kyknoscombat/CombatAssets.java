/*
 * Loads kyknos.glb through GltfLoader on the first get() and caches it in a static field;
 * synchronization keeps concurrent first calls from loading twice. The resolver reads /assets/
 * plus the location's two parts from the classpath and throws FileNotFoundException when one is
 * missing. Any IOException becomes IllegalStateException and leaves asset null, so a later call
 * tries again.
 */
package dev.belnerix.kyknoscombat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;

import org.lytharalab.gfbs.gltf.api.io.GltfLoader;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;

/** Shared immutable combat rig, loaded once from the mod's own resources. */
public final class CombatAssets {
    public static final ResourceLocation MODEL = new ResourceLocation("belnerix", "models/entity/kyknos.glb");
    private static GltfAsset asset;

    public static synchronized GltfAsset get() {
        if (asset == null) {
            try {
                asset = GltfLoader.load(MODEL, location -> {
                    InputStream stream = CombatAssets.class.getResourceAsStream("/assets/"
                            + location.m_135827_() + "/" + location.m_135815_());
                    if (stream == null) throw new FileNotFoundException(location.toString());
                    return stream;
                });
            } catch (IOException e) { throw new IllegalStateException("Cannot load immutable combat rig", e); }
        }
        return asset;
    }
}
