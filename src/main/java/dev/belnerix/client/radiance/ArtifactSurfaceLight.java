/*
 * Redraws the baked quads of the golden fleece, and of a core item whose CoreData level is 5,
 * through a separately registered shader. Shader registration clears both static caches and stores
 * the shader, and render does nothing until that shader exists. For each model pass, render takes
 * vertex arrays that read builds once per model and caches in MESHES, grouped by texture and tint.
 * It picks a RenderType per texture and surface kind from TYPES, and submit writes the vertices
 * either as packed bytes into a BufferBuilder or through the generic VertexConsumer chain. Core
 * items outside the GUI also get a three-plane halo.
 */
package dev.belnerix.client.radiance;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.belnerix.ModItems;
import dev.belnerix.brazen.BrazenModule;
import dev.belnerix.brazen.CoreData;
import dev.belnerix.client.relicmodel.RelicRadiance;
import dev.belnerix.twins.render.mixin.TwinsBufferAccess;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Redraws the relic's own baked quads through a dedicated surface shader,
 * keeping Minecraft's baked UVs and textures, grouped by texture and tint.
 */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ArtifactSurfaceLight {
    /**
     * Stays null until the registration callback runs; render and ready check it, while the
     * shader-state lambda in Type.make dereferences it only when a batch is drawn.
     */
    private static ShaderInstance shader;
    /**
     * Tint holds the quad's tint index, or -1 when the quad has none, so quads sharing both
     * texture and tint merge into one Layer.
     */
    private record Skin(ResourceLocation texture, int tint) {}
    /**
     * Twelve floats per vertex: position xyz, normal xyz, colour rgb, sprite-local uv and heat;
     * every four consecutive vertices form one quad.
     */
    private record Layer(Skin skin, float[] vertices) {}
    private record Key(ResourceLocation texture, int kind) {}
    /**
     * Entries go when a model becomes unreachable, when render sees more than 16 entries, or on
     * shader registration.
     */
    private static final Map<BakedModel, List<Layer>> MESHES = new WeakHashMap<>();
    private static final Map<Key, RenderType> TYPES = new HashMap<>();
    /**
     * One direct buffer reused across submits and replaced only when too small; packed is an int
     * view over it and is replaced with it.
     */
    private static ByteBuffer upload; private static IntBuffer packed;
    private static final ResourceLocation WHITE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");
    public static long draws, submittedVertices, halos;
    public static boolean ready() { return shader != null; }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // Clearing here makes meshes be re-read and render types rebuilt after shaders are
        // registered again.
        MESHES.clear(); TYPES.clear();
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("belnerix", "artifact_surface_light"),
                DefaultVertexFormat.f_85812_), s -> shader = s);
    }
    /**
     * Repeated calls with the same texture and kind return the same RenderType instance.
     */
    private static RenderType material(ResourceLocation texture, int kind) {
        return TYPES.computeIfAbsent(new Key(texture, kind), Type::make);
    }

    private static final class Type extends RenderType {
        Type() { super("unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                256, false, false, () -> {}, () -> {}); }
        static RenderType make(Key key) {
            // TYPES.size() is read inside computeIfAbsent before the new entry is added, so types
            // are named _0, _1 and so on, restarting after a clear.
            return RenderType.m_173215_("artifact_surface_light_" + TYPES.size(),
                    DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 8192, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(() -> {
                                // Uniforms are set each time this shader state is applied, so one
                                // shader serves every kind, told apart only by SurfaceKind.
                                shader.m_173356_("DivineTime").m_5985_(RelicRadiance.time());
                                shader.m_173356_("SurfaceKind").m_5985_(key.kind());
                                return shader;
                            }))
                            .m_173290_(new RenderStateShard.TextureStateShard(key.texture(), true, false))
                            .m_110685_(RenderType.f_110136_).m_110661_(RenderType.f_110110_)
                            .m_110663_(RenderType.f_110113_).m_110687_(RenderType.f_110115_)
                            .m_110691_(false));
        }
    }

    public static void render(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                              MultiBufferSource buffers, BakedModel model) {
        // Only the fleece, or a core at level 5, is drawn; NONE contexts are skipped as well.
        boolean fleece = stack.m_150930_(ModItems.GOLDEN_FLEECE.get());
        boolean core = stack.m_150930_(BrazenModule.CORE.get()) && CoreData.level(stack) == 5;
        if (!RelicRadiance.enabled() || shader == null || !(fleece || core)
                || context == ItemDisplayContext.NONE) return;
        // On a BufferSource, each of the model's own render types is passed to m_109912_ before
        // any overlay layer is queued.
        if (buffers instanceof MultiBufferSource.BufferSource source) for (BakedModel pass : model.getRenderPasses(stack, true))
            for (RenderType type : pass.getRenderTypes(stack, true)) source.m_109912_(type);
        // Fleece uses kind 3 in every context; a core uses 5 in the GUI and 4 elsewhere; the halo
        // uses 6.
        int kind = fleece ? 3 : context == ItemDisplayContext.GUI ? 5 : 4;
        // A crude bound: once 17 models are cached, the whole cache is dropped and the current
        // passes are read again.
        if (MESHES.size() > 16) MESHES.clear();
        // A pass's mesh is built from the stack that first rendered that pass model and is reused
        // for later stacks.
        for (BakedModel pass : model.getRenderPasses(stack, true)) for (Layer layer : MESHES.computeIfAbsent(pass, m -> read(m, stack))) {
            RenderType type = material(layer.skin().texture(), kind);
            VertexConsumer out = buffers.m_6299_(type);
            // Untinted layers use -1, whose three colour bytes are all 255, so submit multiplies
            // by 1.0.
            int tint = layer.skin().tint() < 0 ? -1 : Minecraft.m_91087_().getItemColors().m_92676_(stack, layer.skin().tint());
            submit(layer.vertices(), pose.m_85850_(), out, tint);
            if (buffers instanceof MultiBufferSource.BufferSource source) source.m_109912_(type);
        }
        // Only a core gets the halo, and never in the GUI.
        if (core && context != ItemDisplayContext.GUI) halo(pose, buffers);
        draws++;
    }

    /**
     * Quads from every render type and every side are gathered once each and grouped in the order
     * first met.
     */
    private static List<Layer> read(BakedModel model, ItemStack stack) {
        Map<Skin, List<float[]>> groups = new LinkedHashMap<>();
        Set<BakedQuad> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // The null entry picks up quads that have no cull face.
        List<Direction> sides = new ArrayList<>(List.of(Direction.values())); sides.add(null);
        for (RenderType type : model.getRenderTypes(stack, true)) for (Direction side : sides)
            for (BakedQuad q : model.getQuads(null, side, RandomSource.m_216335_(0L), ModelData.EMPTY, type)) {
            if (!seen.add(q)) continue;
            TextureAtlasSprite sprite = q.m_173410_();
            ResourceLocation id = sprite.m_245424_().m_246162_();
            // For example, sprite id minecraft:item/x becomes minecraft:textures/item/x.png.
            Skin skin = new Skin(new ResourceLocation(id.m_135827_(), "textures/" + id.m_135815_() + ".png"), q.m_111304_() ? q.m_111305_() : -1);
            List<float[]> list = groups.computeIfAbsent(skin, s -> new ArrayList<>());
            // Indices up to p+7 are read, so a stride under 8 skips the quad; its group is already
            // created and can end up as an empty layer, for which submit writes nothing.
            int[] data = q.m_111303_(); int stride = data.length / 4; if (stride < 8) continue;
            for (int i = 0; i < 4; i++) { int p = i * stride;
                float x = Float.intBitsToFloat(data[p]), y = Float.intBitsToFloat(data[p + 1]), z = Float.intBitsToFloat(data[p + 2]);
                int packedNormal = data[p + 7]; int rgba = data[p + 3];
                // Each normal byte is signed: 0x7f gives 1.0 and 0x81 gives about -0.99.
                float nx = (byte)(packedNormal & 255) / 127f, ny = (byte)((packedNormal >> 8) & 255) / 127f,
                        nz = (byte)((packedNormal >> 16) & 255) / 127f, len = (float)Math.sqrt(nx*nx+ny*ny+nz*nz);
                // A normal too short to trust falls back to the quad's face direction.
                if (len < .1) { nx = q.m_111306_().m_122429_(); ny = q.m_111306_().m_122430_(); nz = q.m_111306_().m_122431_(); } else { nx/=len; ny/=len; nz/=len; }
                // For a corner at the origin, d² is about 0.755, so heat is at most exp(-6.8),
                // about 0.0011; a point 0.1 from the centre keeps 0.914 of it.
                float dx=.5f-x, dy=.505f-y, dz=.5f-z, d=(float)Math.sqrt(dx*dx+dy*dy+dz*dz);
                float toLight = d < .001f ? 1f : Math.max(0f, (nx*dx+ny*dy+nz*dz)/d);
                // A base of 0.2 plus the part facing the model's center, fading with distance from it.
                float heat = (.20f + .80f * toLight) * (float)Math.exp(-d*d*9.0f);
                // Atlas UVs are remapped to 0..1 inside the sprite: with u0 .25 and u1 .5, an
                // atlas u of .375 gives .5. The max guards against a zero-width sprite.
                float u = (Float.intBitsToFloat(data[p + 4]) - sprite.m_118409_()) / Math.max(1e-6f, sprite.m_118410_() - sprite.m_118409_());
                float v = (Float.intBitsToFloat(data[p + 5]) - sprite.m_118411_()) / Math.max(1e-6f, sprite.m_118412_() - sprite.m_118411_());
                // Colour is taken from the low three bytes, red lowest; the packed alpha is
                // dropped, and heat later becomes alpha.
                list.add(new float[]{x,y,z,nx,ny,nz,(rgba&255)/255f,((rgba>>8)&255)/255f,((rgba>>16)&255)/255f,u,v,heat});
            }
        }
        List<Layer> out = new ArrayList<>();
        for (var e : groups.entrySet()) { float[] v = new float[e.getValue().size()*12]; int p=0; for (float[] x : e.getValue()) { System.arraycopy(x,0,v,p,12); p+=12; } out.add(new Layer(e.getKey(), v)); }
        return List.copyOf(out);
    }
    // Model coordinate in 1/8192 block steps, packed into 16 bits.
    private static int coordinate(float value) { return Math.round(value * 8192.0f) & 0xffff; }
    /**
     * Both paths shift each vertex 0.00035 along its normal, scale colour by the tint and send
     * heat as alpha.
     */
    private static void submit(float[] vertices, PoseStack.Pose pose, VertexConsumer out, int tint) {
        float tr=((tint>>16)&255)/255f, tg=((tint>>8)&255)/255f, tb=(tint&255)/255f;
        // The byte path is taken only when the builder is building and its format matches the one
        // this packing writes.
        if (out instanceof BufferBuilder b && b.m_85732_() && ((TwinsBufferAccess) b).twins$format() == DefaultVertexFormat.f_85812_) {
            // Nine ints (36 bytes) per vertex: position 3, colour 1, uv 2, two packed coordinate
            // ints and a normal.
            int bytes=(vertices.length/12)*36; if (upload == null || upload.capacity()<bytes) { upload=ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder()); packed=upload.asIntBuffer(); } packed.clear();
            Matrix4f matrix=pose.m_252922_(); Matrix3f normalMatrix=pose.m_252943_(); final float outset=.00035f;
            for (int i=0;i<vertices.length;i+=12) { float x=vertices[i]+vertices[i+3]*outset,y=vertices[i+1]+vertices[i+4]*outset,z=vertices[i+2]+vertices[i+5]*outset;
                // Positions go through the pose matrix by hand; colour alpha is heat times 255, so
                // heat .5 rounds to 128.
                packed.put(Float.floatToRawIntBits(matrix.m00()*x+matrix.m10()*y+matrix.m20()*z+matrix.m30()))
                      .put(Float.floatToRawIntBits(matrix.m01()*x+matrix.m11()*y+matrix.m21()*z+matrix.m31()))
                      .put(Float.floatToRawIntBits(matrix.m02()*x+matrix.m12()*y+matrix.m22()*z+matrix.m32()))
                      .put(Math.round(vertices[i+6]*tr*255f)|(Math.round(vertices[i+7]*tg*255f)<<8)|(Math.round(vertices[i+8]*tb*255f)<<16)|(Math.round(vertices[i+11]*255f)<<24))
                      .put(Float.floatToRawIntBits(vertices[i+9])).put(Float.floatToRawIntBits(vertices[i+10]))
                      .put(coordinate(vertices[i])|(coordinate(vertices[i+1])<<16)).put(coordinate(vertices[i+2]));
                // The normal is transformed and renormalised; a zero result stays zero.
                float nx=normalMatrix.m00()*vertices[i+3]+normalMatrix.m10()*vertices[i+4]+normalMatrix.m20()*vertices[i+5],
                      ny=normalMatrix.m01()*vertices[i+3]+normalMatrix.m11()*vertices[i+4]+normalMatrix.m21()*vertices[i+5],
                      nz=normalMatrix.m02()*vertices[i+3]+normalMatrix.m12()*vertices[i+4]+normalMatrix.m22()*vertices[i+5], n=(float)Math.sqrt(nx*nx+ny*ny+nz*nz);
                if (n>0f) { nx/=n; ny/=n; nz/=n; }
                // Casting truncates toward zero, then &255 keeps the signed byte: -1 becomes -127,
                // stored as 0x81.
                packed.put(((int)(nx*127f)&255)|(((int)(ny*127f)&255)<<8)|(((int)(nz*127f)&255)<<16));
            }
            // Writes through the int view leave upload's position unchanged, so position and limit
            // are set to cover exactly the written bytes.
            upload.position(0); upload.limit(bytes); b.putBulkData(upload);
        } else
            for (int i=0;i<vertices.length;i+=12) out.m_252986_(pose.m_252922_(), vertices[i]+vertices[i+3]*.00035f, vertices[i+1]+vertices[i+4]*.00035f, vertices[i+2]+vertices[i+5]*.00035f)
                    .m_85950_(vertices[i+6]*tr,vertices[i+7]*tg,vertices[i+8]*tb,vertices[i+11]).m_7421_(vertices[i+9],vertices[i+10])
                    .m_7122_(coordinate(vertices[i]),coordinate(vertices[i+1])).m_7120_(coordinate(vertices[i+2]),0)
                    .m_252939_(pose.m_252943_(), vertices[i+3],vertices[i+4],vertices[i+5]).m_5752_();
        submittedVertices += vertices.length/12;
    }
    /** Three crossed quads through the Core's center, drawn with the plain white texture. */
    private static void halo(PoseStack pose, MultiBufferSource buffers) {
        // Kind 6 with the white texture gives the halo its own render type.
        RenderType t = material(WHITE, 6); VertexConsumer out = buffers.m_6299_(t);
        // Corners run (0,0), (1,0), (1,1), (0,1) in uv; size .365 makes each plane .73 wide.
        float size=.365f; for (int plane=0; plane<3; plane++) for (int c=0;c<4;c++) {
            float u=c==1||c==2?1:0, v=c<2?0:1, x=(u-.5f)*size*2, y=(v-.5f)*size*2;
            // Plane 0 lies in XY at z .5, plane 1 in XZ at y .505, and plane 2 in YZ at x .5.
            float px=.5f+(plane==2?0:x), py=.505f+(plane==1?0:y), pz=.5f+(plane==0?0:plane==1?y:x);
            // Every halo vertex has the same orange-red colour and the fixed normal (0,0,1).
            out.m_252986_(pose.m_85850_().m_252922_(), px, py, pz).m_85950_(1f,.07f,.015f,1f).m_7421_(u,v).m_86008_(0).m_85969_(0).m_5601_(0f,0f,1f).m_5752_();
        }
        if (buffers instanceof MultiBufferSource.BufferSource p) p.m_109912_(t); halos++;
    }
    private ArtifactSurfaceLight() {}
}
