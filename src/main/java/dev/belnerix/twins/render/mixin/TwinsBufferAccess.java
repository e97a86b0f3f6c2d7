/*
 * Mixin accessor that exposes BufferBuilder's private vertex format and draw mode fields, read by
 * casting a builder to this interface.
 */
package dev.belnerix.twins.render.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BufferBuilder.class)
public interface TwinsBufferAccess {
    @Accessor("format")
    VertexFormat twins$format();

    @Accessor("mode")
    VertexFormat.Mode twins$mode();
}
