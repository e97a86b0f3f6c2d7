// Stand-in for Photon's com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial: a textured particle material.
package com.lowdragmc.photon.client.gameobject.emitter.data.material;

import net.minecraft.resources.ResourceLocation;

public class TextureMaterial {
    public ResourceLocation texture;
    public TextureMaterial(ResourceLocation texture) { this.texture = texture; }
}
