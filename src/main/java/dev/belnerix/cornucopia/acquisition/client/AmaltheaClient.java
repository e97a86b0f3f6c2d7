/*
 * Holds server-sent goat states on the client and draws them. receive stores each state by goat
 * UUID together with the client tick it arrived on; tick advances that clock, clears everything
 * when the level changes and prunes stale entries. goat replaces the normal goat render with a
 * tinted, glowing copy that fades once started, and beam draws a beacon column at the state's
 * origin between ages 100 and 200. Setup registers the gift renderer on the mod bus.
 */
package dev.belnerix.cornucopia.acquisition.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.belnerix.cornucopia.acquisition.AbundanceRegistry;
import dev.belnerix.cornucopia.acquisition.AmaltheaNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class AmaltheaClient {
    private record Visual(AmaltheaNetwork.State state, int received) {}
    /**
     * Emptied whenever the client level object changes, a check made in both receive and tick.
     */
    private static final Map<UUID, Visual> STATES = new HashMap<>();
    private static Object world;
    /**
     * Client ticks counted in tick; age measures elapsed time against it.
     */
    private static int clock;

    public static void receive(AmaltheaNetwork.State message) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != world) { STATES.clear(); world = level; }
        STATES.put(message.uuid(), new Visual(message, clock));
    }
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        clock++;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != world) { STATES.clear(); world = level; }
        if (level == null) return;
        // An entry lasts 120 ticks after its last message, or up to 160 while its entity is still
        // in the level.
        STATES.values().removeIf(v -> clock - v.received() > 120 && (
                level.m_6815_(v.state().entity()) == null || clock - v.received() > 160));
    }
    /**
     * Extrapolates the server age by the ticks since arrival, capped at 5. Example: age 100
     * received 3 ticks ago at partial .5 gives 103.5; received 20 ticks ago it gives 105.
     */
    private static float age(Visual v, float partial) {
        return v.state().age() + Math.min(5.0F, Math.max(0F, clock - v.received() + partial));
    }
    @SubscribeEvent
    public static void goat(RenderLivingEvent.Pre event) {
        if (!(event.getEntity() instanceof Goat goat)) return;
        Visual v = STATES.get(goat.m_20148_());
        // Goats without a state, or with count below 1, render normally, as do goats for which
        // m_20145_ holds until their state has started.
        if (v == null || v.state().count() < 1 || (goat.m_20145_() && !v.state().started())) return;
        // The render is canceled before the opacity check, so a started goat that has faded to
        // zero is not drawn at all.
        event.setCanceled(true);
        float partial = event.getPartialTick();
        float time = age(v, partial);
        // A started goat fades over ages 100 to 160: age 130 gives (160-130)/60 = .5.
        float opacity = v.state().started() ? Mth.m_14036_((160F - time) / 60F, 0F, 1F) : 1F;
        if (opacity <= 0F) return;
        LivingEntityRenderer renderer = event.getRenderer();
        EntityModel model = renderer.m_7200_();
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        float yaw = Mth.m_14189_(partial, goat.f_20884_, goat.f_20883_);
        pose.m_252781_(Axis.f_252436_.m_252977_(180F - yaw));
        pose.m_85841_(-1F, -1F, 1F);
        pose.m_85837_(0D, -1.501D, 0D);
        model.f_102610_ = goat.m_6162_();
        model.f_102609_ = goat.m_20159_();
        model.f_102608_ = 0F;
        // A started goat freezes its limbs and holds its head pitch at -18.
        float swing = v.state().started() ? 0F : goat.f_267362_.m_267590_(partial);
        float speed = v.state().started() ? 0F : goat.f_267362_.m_267711_(partial);
        float head = v.state().started() ? -18F : Mth.m_14179_(partial, goat.f_19860_, goat.m_146909_());
        model.m_6839_(goat, swing, speed, partial);
        model.m_6973_(goat, swing, speed, goat.f_19797_ + partial,
                Mth.m_14177_(Mth.m_14189_(partial, goat.f_20886_, goat.f_20885_) - yaw), head);
        ResourceLocation texture = renderer.m_5478_(goat);
        // Count lowers green and blue: count 10 gives colour 1, .945, .8.
        float warmth = v.state().count() / 10F;
        int light = v.state().started() ? 0x00F0_00F0 : event.getPackedLight();
        model.m_7695_(pose, event.getMultiBufferSource().m_6299_(RenderType.m_110473_(texture)),
                light, OverlayTexture.f_118083_, 1F, 1F - warmth * .055F, 1F - warmth * .2F, opacity);
        // The glow pass is .24 once started and otherwise grows with count (count 5 gives .065);
        // both are scaled by opacity.
        float glow = (v.state().started() ? .24F : .015F + warmth * .1F) * opacity;
        model.m_7695_(pose, event.getMultiBufferSource().m_6299_(RenderType.m_234338_(texture)),
                0x00F0_00F0, OverlayTexture.f_118083_, 1F, .78F, .3F, glow);
        pose.m_85849_();
    }
    @SubscribeEvent
    public static void beam(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || STATES.isEmpty()) return;
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Vec3 camera = event.getCamera().m_90583_();
        boolean drew = false;
        for (Visual v : STATES.values()) {
            AmaltheaNetwork.State s = v.state();
            float age = age(v, event.getPartialTick());
            // Only started states aged 100 to 200 whose origin gives camera.m_82557_ at most 16384
            // draw a beam.
            if (!s.started() || age < 100F || age >= 200F || camera.m_82557_(s.origin()) > 16_384D) continue;
            Entity goat = mc.f_91073_.m_6815_(s.entity());
            // The entity found by id must carry the state's UUID, so an id now held by another
            // entity draws nothing.
            if (goat == null || !goat.m_20148_().equals(s.uuid())) continue;
            // Width ramps up over ages 100 to 116, holds at 1 until 160, then shrinks to 0 at 200:
            // ages 108 and 180 both give .5.
            float width = age < 116F ? (age - 100F) / 16F : age > 160F ? (200F - age) / 40F : 1F;
            if (width <= 0F) continue;
            PoseStack pose = event.getPoseStack();
            pose.m_85836_();
            pose.m_85837_(s.origin().f_82479_ - camera.f_82479_ - .5D, s.origin().f_82480_ - camera.f_82480_,
                    s.origin().f_82481_ - camera.f_82481_ - .5D);
            BeaconRenderer.m_112184_(pose, buffers, BeaconRenderer.f_112102_, event.getPartialTick(),
                    .7F, mc.f_91073_.m_46467_(), 0, 32, new float[] { 1F, .76F, .27F },
                    .16F * width, .48F * width);
            pose.m_85849_();
            drew = true;
        }
        // Both beam render types are ended only when a beam was queued, which draws them in this
        // pass.
        if (drew) {
            buffers.m_109912_(RenderType.m_110460_(BeaconRenderer.f_112102_, false));
            buffers.m_109912_(RenderType.m_110460_(BeaconRenderer.f_112102_, true));
        }
    }
    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        /**
         * Runs on the mod bus, apart from the per-frame handlers above.
         */
        @SubscribeEvent
        public static void renderer(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(AbundanceRegistry.GIFT, AbundanceGiftRenderer::new);
        }
    }
    private AmaltheaClient() {}
}
