/*
 * Exposes the private list of passes inside a PostChain, so mod code can read or walk the chain's
 * individual passes.
 */
package dev.belnerix.orpheus.mixin;

import java.util.List;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PostChain.class)
public interface PostChainAccessor {
    @Accessor("passes")
    List<PostPass> orpheus$passes();
}
