// Stand-in for Minecraft's net.minecraft.client.renderer.PostPass: one pass of a post chain (its effect program and targets); processing draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class PostPass implements AutoCloseable {
    private final EffectInstance effect;
    public final RenderTarget f_110053_, f_110054_;
    /** Times this pass was processed (observable). */
    public int processed;

    public PostPass(EffectInstance effect, RenderTarget inTarget, RenderTarget outTarget) { this.effect = effect; this.f_110053_ = inTarget; this.f_110054_ = outTarget; }

    /** getEffect */
    public EffectInstance m_110074_() { return effect; }
    /** process */
    public void m_110065_(float partialTick) { processed++; }
    @Override public void close() { effect.close(); }
}
