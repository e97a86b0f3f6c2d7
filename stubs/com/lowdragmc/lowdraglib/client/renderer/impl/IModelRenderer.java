// Stand-in for LDLib's com.lowdragmc.lowdraglib.client.renderer.impl.IModelRenderer: renders a baked model looked up by id.
package com.lowdragmc.lowdraglib.client.renderer.impl;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class IModelRenderer {
    protected final ResourceLocation modelLocation;

    public IModelRenderer(ResourceLocation modelLocation) { this.modelLocation = modelLocation; }

    /** All quads (unculled and every face) of the model registered under this id; none when it is not loaded. */
    public List<BakedQuad> getQuads(RandomSource random) {
        List<BakedQuad> quads = new ArrayList<>();
        BakedModel model = Minecraft.m_91087_().m_91304_().getModel(modelLocation);
        if (model == null) return quads;
        quads.addAll(model.m_213637_(null, null, random));
        for (Direction d : Direction.values()) quads.addAll(model.m_213637_(null, d, random));
        return quads;
    }
}
