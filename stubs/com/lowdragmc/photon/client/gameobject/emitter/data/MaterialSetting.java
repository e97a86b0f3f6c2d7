// Stand-in for Photon's com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting: material and blend state of an emitter.
package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.photon.client.gameobject.emitter.data.material.BlendMode;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class MaterialSetting {
    private final Object material;
    private final BlendMode blendMode;

    public MaterialSetting(Object material, BlendMode blendMode) { this.material = material; this.blendMode = blendMode; }
    /** Reads {material: {_type, texture}, blendMode: {...}}; only TextureMaterial keeps its texture. */
    public static MaterialSetting fromNBT(CompoundTag tag) {
        CompoundTag m = tag.m_128469_("material");
        Object material = "TextureMaterial".equals(m.m_128461_("_type")) && m.m_128441_("texture")
                ? new TextureMaterial(new ResourceLocation(m.m_128461_("texture"))) : null;
        return new MaterialSetting(material, BlendMode.fromNBT(tag.m_128469_("blendMode")));
    }
    public Object getMaterial() { return material; }
    public BlendMode getBlendMode() { return blendMode; }
}
