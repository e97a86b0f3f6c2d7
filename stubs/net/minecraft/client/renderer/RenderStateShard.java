// Stand-in for Minecraft's net.minecraft.client.renderer.RenderStateShard: named pieces of GL render state; their setup/clear actions are only kept, never run on a GPU.
package net.minecraft.client.renderer;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    /** name */
    protected final String f_110133_;
    protected final Runnable f_110131_, f_110132_;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) { this.f_110133_ = name; this.f_110131_ = setupState; this.f_110132_ = clearState; }

    /** setupRenderState, clearRenderState */
    public void m_110185_() { f_110131_.run(); }
    public void m_110188_() { f_110132_.run(); }
    @Override public String toString() { return f_110133_; }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }
    public static class ShaderStateShard extends RenderStateShard {
        private final Optional<Supplier<net.minecraft.client.renderer.ShaderInstance>> shader;
        public ShaderStateShard(Supplier<net.minecraft.client.renderer.ShaderInstance> shader) { super("shader", () -> {}, () -> {}); this.shader = Optional.of(shader); }
        public ShaderStateShard() { super("shader", () -> {}, () -> {}); this.shader = Optional.empty(); }
        @Override public String toString() { return f_110133_ + "[" + shader.isPresent() + "]"; }
    }
    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setup, Runnable clear) { super("texture", setup, clear); }
        EmptyTextureStateShard() { this(() -> {}, () -> {}); }
    }
    public static class TextureStateShard extends EmptyTextureStateShard {
        private final Optional<ResourceLocation> texture;
        private final boolean blur, mipmap;
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super(() -> com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, texture), () -> {});
            this.texture = Optional.of(texture); this.blur = blur; this.mipmap = mipmap;
        }
        @Override public String toString() { return f_110133_ + "[" + texture + "(blur=" + blur + ", mipmap=" + mipmap + ")]"; }
    }
    public static class BooleanStateShard extends RenderStateShard {
        private final boolean enabled;
        public BooleanStateShard(String name, Runnable setup, Runnable clear, boolean enabled) { super(name, setup, clear); this.enabled = enabled; }
        @Override public String toString() { return f_110133_ + "[" + enabled + "]"; }
    }
    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean cull) { super("cull", () -> {}, () -> {}, cull); }
    }
    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean lightmap) { super("lightmap", () -> {}, () -> {}, lightmap); }
    }
    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean overlay) { super("overlay", () -> {}, () -> {}, overlay); }
    }
    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String function, int glFunction) { super("depth_test", () -> {}, () -> {}); }
    }
    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean color, boolean depth) { super("write_mask_state", () -> {}, () -> {}); }
    }
    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }

    /** NO_TRANSPARENCY, ADDITIVE, LIGHTNING, TRANSLUCENT */
    protected static final TransparencyStateShard f_110134_ = new TransparencyStateShard("no_transparency", () -> {}, () -> {});
    protected static final TransparencyStateShard f_110135_ = new TransparencyStateShard("additive_transparency", () -> {}, () -> {});
    protected static final TransparencyStateShard f_110136_ = new TransparencyStateShard("lightning_transparency", () -> {}, () -> {});
    protected static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency", () -> {}, () -> {});
    /** NO_TEXTURE */
    protected static final EmptyTextureStateShard f_110147_ = new EmptyTextureStateShard();
    /** LIGHTMAP, NO_LIGHTMAP, OVERLAY, NO_OVERLAY */
    protected static final LightmapStateShard f_110152_ = new LightmapStateShard(true);
    protected static final LightmapStateShard f_110153_ = new LightmapStateShard(false);
    protected static final OverlayStateShard f_110154_ = new OverlayStateShard(true);
    protected static final OverlayStateShard f_110155_ = new OverlayStateShard(false);
    /** NO_CULL, CULL */
    protected static final CullStateShard f_110110_ = new CullStateShard(false);
    protected static final CullStateShard f_110158_ = new CullStateShard(true);
    /** NO_DEPTH_TEST, LEQUAL_DEPTH_TEST */
    protected static final DepthTestStateShard f_110111_ = new DepthTestStateShard("always", 519);
    protected static final DepthTestStateShard f_110113_ = new DepthTestStateShard("<=", 515);
    /** COLOR_DEPTH_WRITE, COLOR_WRITE, DEPTH_WRITE */
    protected static final WriteMaskStateShard f_110114_ = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);
    protected static final WriteMaskStateShard f_110116_ = new WriteMaskStateShard(false, true);
    /** MAIN_TARGET, PARTICLES_TARGET, WEATHER_TARGET, ITEM_ENTITY_TARGET */
    protected static final OutputStateShard f_110123_ = new OutputStateShard("main_target", () -> {}, () -> {});
    protected static final OutputStateShard f_110126_ = new OutputStateShard("particles_target", () -> {}, () -> {});
    protected static final OutputStateShard f_110127_ = new OutputStateShard("weather_target", () -> {}, () -> {});
    protected static final OutputStateShard f_110129_ = new OutputStateShard("item_entity_target", () -> {}, () -> {});
}
