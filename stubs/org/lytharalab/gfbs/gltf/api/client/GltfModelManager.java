// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.client.GltfModelManager: loads and caches assets through the client resource manager.
package org.lytharalab.gfbs.gltf.api.client;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import org.lytharalab.gfbs.gltf.api.io.GltfLoader;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;

public final class GltfModelManager {
    private final Map<ResourceLocation, CompletableFuture<GltfAsset>> cache = new HashMap<>();

    /** Loads (once) and parses the model; the future fails with the load error. */
    public synchronized CompletableFuture<GltfAsset> load(ResourceLocation id) {
        return cache.computeIfAbsent(id, key -> {
            CompletableFuture<GltfAsset> future = new CompletableFuture<>();
            try {
                future.complete(GltfLoader.load(key, location -> Minecraft.m_91087_().m_91098_().m_215595_(location)));
            } catch (IOException | RuntimeException e) {
                future.completeExceptionally(e);
            }
            return future;
        });
    }
    public synchronized void clear() { cache.clear(); }
}
