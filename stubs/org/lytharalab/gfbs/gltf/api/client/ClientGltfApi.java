// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.client.ClientGltfApi: client entry point: the shared model manager.
package org.lytharalab.gfbs.gltf.api.client;

public final class ClientGltfApi {
    private static final GltfModelManager MODELS = new GltfModelManager();
    private ClientGltfApi() {}
    public static GltfModelManager models() { return MODELS; }
}
