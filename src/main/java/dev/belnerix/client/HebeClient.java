/*
 * Turns Hebe network cues into delayed sounds and photon effects, keeps collection progress for a
 * tooltip, and registers an item model property. At client setup, Registration gives HebeNetwork
 * two callbacks: one stores collected and total, and the other passes each cue to accept, which
 * filters it and queues Scheduled entries. The end-of-tick handler counts entries down and plays
 * them. The pending list, the photon backend and the bound world are shared static state, emptied
 * by clear when the level object changes, on logout and on resource reload.
 */
package dev.belnerix.client;

import dev.belnerix.ModItems;
import dev.belnerix.artifact.Artifacts;
import dev.belnerix.client.vfx.PhotonVfxBackend;
import dev.belnerix.hebe.HebeNetwork;
import dev.belnerix.narrative.ArtifactKnowledgeRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-side Hebe feedback: model property, tooltip progress and scheduled photon effects with sounds. */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class HebeClient {
    /**
     * delay counts the remaining ticks spent in the cue's dimension; expires is an absolute tick
     * value after which the entry is dropped, whether it has played or not.
     */
    private record Scheduled(ResourceLocation dimension, Vec3 position, String effect, int delay, long expires, int color) {}

    private static final List<Scheduled> pending = new ArrayList<>();
    private static PhotonVfxBackend photon;
    /**
     * Never reset here, so PhotonVfxBackend.create runs at most once even if it returns null;
     * every use of photon checks for null.
     */
    private static boolean attempted;
    private static int collected;
    private static int total;
    private static long tick;
    /**
     * Compared by reference, so any new ClientLevel instance, or null, counts as a world switch.
     */
    private static Object world;

    private static void queue(HebeNetwork.Cue c, String fx, int delay) {
        Vec3 position = c.origin();
        // Idle and drink cues are moved in front of the holder, to the side of the hand holding the chalice.
        Minecraft mc = Minecraft.m_91087_();
        // The point lies 0.32 ahead along the flattened look vector and 0.32 to one side; right is
        // forward rotated a quarter turn, so forward (0, 0, 1) gives right (-1, 0, 0). A right
        // main arm on the main hand gives sign 1; the off hand or a left arm flips it, and both
        // together give 1 again.
        if ((fx.equals("true_idle") || fx.equals("fake_drink")) && mc.f_91073_ != null
                && mc.f_91073_.m_6815_(c.player()) instanceof LivingEntity holder) {
            // For true_idle, the chalice counts as off-hand whenever the main-hand item is not the
            // HEBE artifact.
            boolean off = fx.equals("fake_drink") ? holder.m_7655_() == InteractionHand.OFF_HAND
                    : !Artifacts.HEBE.matches(holder.m_21205_());
            double sign = (holder.m_5737_() == HumanoidArm.RIGHT ? 1 : -1) * (off ? -1 : 1);
            Vec3 forward = holder.m_20252_(1).m_82542_(1, 0, 1).m_82541_();
            Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
            position = holder.m_20182_().m_82549_(forward.m_82490_(0.32))
                    .m_82549_(right.m_82490_(sign * 0.32));
        }
        // Beyond 64 entries, cues are dropped silently, which can cut a sequence short; expiry is
        // 120 ticks after queuing, above the largest delay of 10.
        if (pending.size() < 64) pending.add(new Scheduled(c.dimension(), position, fx, delay, tick + 120, c.color()));
    }

    private static void bindWorld() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (world != current) {
            clear();
            world = current;
        }
    }

    private static void accept(HebeNetwork.Cue c) {
        bindWorld();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Nothing is queued without a level, for another dimension, or with a non-finite
        // coordinate.
        if (level == null || !level.m_46472_().m_135782_().equals(c.dimension())
                || !Double.isFinite(c.origin().f_82479_) || !Double.isFinite(c.origin().f_82480_)
                || !Double.isFinite(c.origin().f_82481_)) return;
        switch (c.effect()) {
            // All four share origin and color and fire after 0, 4, 6 and 10 countdown steps.
            case "true_death_proc" -> {
                queue(c, "true_death_proc", 0);
                queue(c, "true_rise", 4);
                queue(c, "true_wings", 6);
                queue(c, "true_halo", 10);
            }
            case "fake_eternal_youth_proc" -> {
                queue(c, c.effect(), 0);
                queue(c, "fake_ring", 4);
                queue(c, "fake_rise", 8);
            }
            case "fake_drink", "fake_blessing", "fake_new_blessing", "fake_all_blessings",
                 "ascension_armed", "ascension_teleport_arrive" -> queue(c, c.effect(), 0);
            // No effect is queued for these cues.
            case "ascension_void", "true_idle" -> {}
            default -> {}
        }
    }

    /** Shows collection progress on the fake chalice once its details are known. */
    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        if (!ArtifactKnowledgeRegistry.detailsKnown(event.getEntity(), event.getItemStack())) return;
        if (event.getItemStack().m_150930_(ModItems.HEBE_CHALICE_FAKE.get()) && total > 0)
            event.getToolTip().add(Component.m_237110_("tooltip.belnerix.hebe.progress", collected, total));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resetting progress keeps the tooltip line hidden in the next session until a progress
        // callback sets total above 0.
        clear();
        total = 0;
        collected = 0;
    }

    private static void clear() {
        pending.clear();
        if (photon != null) photon.clear();
        world = null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Returning before tick++ freezes the counter, so delays and expiry stop along with it.
        if (mc.m_91104_()) return;
        tick++;
        bindWorld();
        if (mc.f_91073_ == null) return;
        if (!attempted) {
            photon = PhotonVfxBackend.create();
            attempted = true;
        }
        if (photon != null) photon.tick(tick);
        // Delayed cues count down only while in their dimension and are dropped once expired.
        for (int i = pending.size() - 1; i >= 0; i--) {
            Scheduled s = pending.get(i);
            if (tick > s.expires) {
                pending.remove(i);
            } else if (mc.f_91073_.m_46472_().m_135782_().equals(s.dimension)) {
                // Records are immutable, so the countdown replaces the entry; an entry with delay
                // 4 plays on its fifth visit in its dimension.
                if (s.delay > 0) pending.set(i, new Scheduled(s.dimension, s.position, s.effect, s.delay - 1, s.expires, s.color));
                else {
                    pending.remove(i);
                    SoundEvent sound = switch (s.effect) {
                        case "ascension_burst", "true_death_proc" -> SoundEvents.f_11736_;
                        case "ascension_flash" -> SoundEvents.f_11852_;
                        case "ascension_void" -> SoundEvents.f_12288_;
                        case "true_halo", "ascension_rings" -> SoundEvents.f_11700_;
                        default -> null;
                    };
                    if (sound != null) mc.f_91073_.m_7785_(s.position.f_82479_, s.position.f_82480_, s.position.f_82481_,
                            sound, SoundSource.PLAYERS, 0.35F, 1.2F, false);
                    // Effects spawn as belnerix:hebe/<effect> only within 64 blocks of the local
                    // player (squared distance under 4096), while the sound above ignores
                    // distance.
                    if (photon != null && mc.f_91074_ != null && mc.f_91074_.m_20182_().m_82557_(s.position) < 64 * 64)
                        photon.play(new ResourceLocation("belnerix", "hebe/" + s.effect), s.position, new Vec3(0, 1, 0), tick, 65,
                                s.color);
                }
            }
        }
    }

    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent e) {
            // enqueueWork runs this on the main thread after parallel mod setup.
            e.enqueueWork(() -> {
                HebeNetwork.client(p -> {
                    collected = p.collected();
                    total = p.total();
                }, HebeClient::accept);
                ItemProperties.register(ModItems.HEBE_CHALICE_FAKE.get(), new ResourceLocation("belnerix", "hebe_armed"),
                        (stack, level, entity, seed) -> stack.m_41782_() && stack.m_41783_().m_128471_("hebe_ascension_armed")
                                ? 1F : 0F);
            });
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent e) {
            e.registerReloadListener((ResourceManagerReloadListener) manager -> {
                // photon stays null until the first tick with a level has created it.
                clear();
                if (photon != null) photon.reload();
            });
        }
    }
}
