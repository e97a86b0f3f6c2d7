// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.sync.AnimationTargetKey: identifies an animated target (dimension + entity UUID).
package org.lytharalab.gfbs.gltf.api.sync;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record AnimationTargetKey(ResourceLocation dimension, UUID entity) {
    public static AnimationTargetKey entity(Level level, UUID entity) { return new AnimationTargetKey(level.m_46472_().m_135782_(), entity); }
}
