/*
 * Receives forge cues on the client, drops those for another dimension or already seen, counts
 * them by kind and passes each accepted one to TalosPhoton.relic. Cues of kind 8 also start an
 * animation kept in RITES, which tick expires after 40 ticks and render draws as a spinning core
 * with a ring spiralling into it. Entry points call context first, so both collections empty when
 * the client's level object changes.
 */
package dev.belnerix.brazen;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.belnerix.talos.TalosPhoton;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterItemDecorationsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-side rendering of forge cues and the core tier decoration. */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class BrazenVisuals {
    /**
     * One forge animation: where it plays, the level time it was created at, and the tier shown on
     * the drawn core.
     */
    private record Rite(Vec3 point, long born, int level) {}
    private static final List<Rite> RITES = new ArrayList<>();
    /**
     * Cue sequence numbers already handled, in arrival order, so the oldest can be evicted first.
     */
    private static final LinkedHashSet<Long> SEEN = new LinkedHashSet<>();
    private static Object world;

    /** Counters of received cues, by kind. */
    public static long received, heats, pulses, forges;

    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // Exposes the core's CoreData level as the brazen_tier item property.
            event.enqueueWork(() -> ItemProperties.register(BrazenModule.CORE.get(),
                    new ResourceLocation("belnerix", "brazen_tier"), (stack, level, entity, seed) -> CoreData.level(stack)));
        }

        @SubscribeEvent
        public static void decorations(RegisterItemDecorationsEvent event) {
            event.register(BrazenModule.CORE.get(), (graphics, font, stack, x, y) -> {
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(0.0F, 0.0F, 220.0F);
                String text = BrazenTooltip.roman(CoreData.level(stack));
                // Right-aligns the numeral against the slot's 16-pixel width, so text 10 pixels
                // wide starts at x + 6; level 4 and above uses 0xFFFF9258.
                int colour = CoreData.level(stack) >= 4 ? 0xFFFF9258 : 0xFFE6C88F;
                graphics.m_280056_(font, text, x + 16 - font.m_92895_(text), y, colour, true);
                graphics.m_280168_().m_85849_();
                return false;
            });
        }
    }

    /**
     * Compares by identity, so any new level object resets state.
     */
    private static void context() { Object next = Minecraft.m_91087_().f_91073_; if (world != next) { world = next; RITES.clear(); SEEN.clear(); } }

    public static void receive(BrazenNetwork.Cue cue) {
        context(); Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().m_135782_().equals(cue.dimension())) return;
        // Duplicate sequences return before any counting; after an insert the set is trimmed from
        // its oldest end down to 256 entries.
        if (!SEEN.add(cue.sequence())) return; while (SEEN.size() > 256) SEEN.remove(SEEN.iterator().next()); ++received;
        if (cue.kind() == 6) ++heats; if (cue.kind() == 7) ++pulses; if (cue.kind() == 8) ++forges;
        // At most 16 animations run at once; further forge cues are still counted and forwarded
        // but draw nothing.
        if (cue.kind() == 8 && RITES.size() < 16) RITES.add(new Rite(cue.point(), mc.f_91073_.m_46467_(), cue.level()));
        TalosPhoton.relic(cue.owner(), cue.kind(), cue.point(), cue.radius());
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return; context(); Minecraft mc = Minecraft.m_91087_();
        // Age uses the same level time stored in born, so an animation lives for 40 ticks.
        if (mc.f_91073_ != null) RITES.removeIf(rite -> mc.f_91073_.m_46467_() - rite.born() > 40);
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || RITES.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_(); if (mc.f_91073_ == null) return; PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_(); Vec3 camera = event.getCamera().m_90583_();
        for (Rite rite : RITES) {
            // Age adds the partial tick for smooth motion; t is age over 40 clamped to 0..1 and
            // shrinks the ring's orbit by 1 - t³, so at age 20 the radius is 0.63 × 0.875 ≈ 0.55,
            // reaching 0 at age 40.
            double age = (double) mc.f_91073_.m_46467_() + event.getPartialTick() - rite.born(); double t = Math.max(0, Math.min(1, age / 40.0));
            double theta = age * 0.19; Vec3 at = rite.point().m_82546_(camera);
            pose.m_85836_(); pose.m_85837_(at.f_82479_, at.f_82480_ + Math.sin(age * 0.13) * 0.05, at.f_82481_); pose.m_252781_(Axis.f_252436_.m_252977_((float) (age * 3.0)));
            // A new core stack is built each frame with the rite's level so the drawn core shows
            // the cued tier.
            pose.m_85841_(0.65f, 0.65f, 0.65f); ItemStack core = BrazenModule.coreReward(); CoreData.write(core, rite.level(), 0, 0, false);
            mc.m_91291_().m_269128_(core, ItemDisplayContext.FIXED, 15728880, OverlayTexture.f_118083_, pose, buffers, mc.f_91073_, 117); pose.m_85849_();
            pose.m_85836_(); double radius = 0.63 * (1 - Math.pow(t, 3)); pose.m_85837_(at.f_82479_ + Math.cos(theta) * radius, at.f_82480_ + 0.12 * Math.sin(theta), at.f_82481_ + Math.sin(theta) * radius);
            pose.m_252781_(Axis.f_252436_.m_252977_((float) (-age * 6.0))); pose.m_252781_(Axis.f_252529_.m_252977_(25f)); pose.m_85841_(0.46f, 0.46f, 0.46f);
            mc.m_91291_().m_269128_(BrazenModule.ringReward(), ItemDisplayContext.FIXED, 15728880, OverlayTexture.f_118083_, pose, buffers, mc.f_91073_, 118); pose.m_85849_();
        }
        buffers.m_109911_();
    }

    private BrazenVisuals() {}
}
