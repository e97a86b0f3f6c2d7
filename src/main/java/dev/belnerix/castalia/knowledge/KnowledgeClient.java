/*
 * Handles the client side of knowledge packets and draws spring ripple particles. receive sorts
 * packets by kind: catalog data goes to KnowledgeView, a screen request waits in pending with a
 * delay, and a ripple is queued with its start tick. tick advances the local clock, opens the
 * pending screen once its time and conditions are met, acknowledges it, and animates the ripples.
 * logout clears all of this state.
 */
package dev.belnerix.castalia.knowledge;

import dev.belnerix.apollo.SolarLaurelClient;
import dev.belnerix.castalia.CastalianSpringDetector;
import dev.belnerix.castalia.CastalianSpringNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class KnowledgeClient {

    /**
     * start is the clock value when the ripple arrived.
     */
    private record Ripple(Vec3 center, long start) {
    }

    private static final List<Ripple> effects = new ArrayList<>();
    /**
     * Tokens already shown this session; a repeat of one is acknowledged again without reopening
     * the screen.
     */
    private static final Set<UUID> seen = new HashSet<>();
    /**
     * At most one queued screen request; a request with a different token replaces it.
     */
    private static CompoundTag pending;
    /**
     * Counts completed client ticks; openAt is the clock value from which pending may open.
     */
    private static long clock;
    private static long openAt;
    /**
     * The last level seen, compared by reference to detect a world change.
     */
    private static Object world;

    /**
     * Returns true when the packet kind was handled here, so false leaves it to other handlers.
     */
    public static boolean receive(CastalianSpringNetwork.Message packet) {
        if (SolarLaurelClient.receive(packet)) {
            return true;
        }
        if (packet.kind() == 4) {
            KnowledgeView.accept(packet.data());
            return true;
        }
        if (packet.kind() == 5) {
            CompoundTag n = packet.data();
            // A request without an owner or token is consumed and dropped.
            if (!n.m_128403_("owner") || !n.m_128403_("token")) {
                return true;
            }
            UUID token = n.m_128342_("token");
            // already shown: just confirm again
            if (seen.contains(token)) {
                CastalianSpringNetwork.acknowledge(token);
                return true;
            }
            // A repeat of the pending token keeps its original openAt, so duplicates do not push
            // the delay back. Resumed requests open after 2 ticks, new ones after 35.
            if (pending == null || !pending.m_128342_("token").equals(token)) {
                pending = n.m_6426_();
                openAt = clock + (n.m_128471_("resume") ? 2 : 35);
            }
            return true;
        }
        if (packet.kind() == 6) {
            Minecraft mc = Minecraft.m_91087_();
            CompoundTag n = packet.data();
            // Ripples from another dimension are ignored, and the list is capped at 16 by dropping
            // the oldest.
            if (mc.f_91073_ != null && mc.f_91073_.m_46472_().m_135782_().toString().equals(n.m_128461_("dimension"))) {
                if (effects.size() >= 16) {
                    effects.remove(0);
                }
                effects.add(new Ripple(CastalianSpringDetector.center(BlockPos.m_122022_(n.m_128454_("anchor")), n.m_128451_("rotation")), clock));
            }
            return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        clock++;
        Minecraft mc = Minecraft.m_91087_();
        // A new or absent level clears the ripples left from the previous one.
        if (world != mc.f_91073_) {
            world = mc.f_91073_;
            effects.clear();
        }
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        // Opens only after the delay, with no other screen showing, while the local player is
        // alive and is the request's owner; otherwise the request keeps waiting.
        if (pending != null && clock >= openAt && mc.f_91080_ == null && mc.f_91074_.m_6084_()
                && pending.m_128342_("owner").equals(mc.f_91074_.m_20148_())) {
            CompoundTag n = pending;
            // pending is cleared before the screen is set. The token is then marked seen and
            // acknowledged, so a resend only gets a confirmation.
            pending = null;
            mc.m_91152_(new KnowledgeScreen(null, n));
            seen.add(n.m_128342_("token"));
            CastalianSpringNetwork.acknowledge(n.m_128342_("token"));
        }
        // Each ripple lasts 36 ticks.
        effects.removeIf(ripple -> clock - ripple.start > 36);
        for (Ripple f : effects) {
            double age = clock - f.start;
            // 3136 is 56 squared, so ripples farther than 56 blocks are skipped this tick but
            // kept.
            if (mc.f_91074_.m_20182_().m_82557_(f.center) > 3136.0) {
                continue;
            }
            // Every 5 ticks an outer ring of 16 points spaced pi/8 apart is drawn. Its radius
            // grows from 0.18 to 1.43 at age 35, and z is stretched by 1.35 into an ellipse.
            if (age % 5 == 0.0) {
                for (int i = 0; i < 16; i++) {
                    double a = i * Math.PI / 8.0;
                    double r = 0.18 + age / 28.0;
                    mc.f_91073_.m_7106_(new DustParticleOptions(new Vector3f(0.55F, 0.88F, 0.98F), 0.45F),
                            f.center.f_82479_ + Math.cos(a) * r, f.center.f_82480_ + 0.03, f.center.f_82481_ + Math.sin(a) * r * 1.35,
                            0, 0, 0);
                }
            }
            // Every 3 ticks 4 inner points are drawn, rotating slowly while their radius shrinks
            // from 1.2 toward 0, for example 0.6 at age 18.
            if (age % 3 == 0.0) {
                for (int i = 0; i < 4; i++) {
                    double a = i * Math.PI / 2.0 + age * 0.02;
                    double r = 1.2 * (1.0 - age / 36.0);
                    mc.f_91073_.m_7106_(new DustParticleOptions(new Vector3f(0.78F, 0.96F, 1.0F), 0.55F),
                            f.center.f_82479_ + Math.cos(a) * r, f.center.f_82480_ + 0.12, f.center.f_82481_ + Math.sin(a) * r * 1.35,
                            0, 0, 0);
                }
            }
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        KnowledgeView.clear();
        pending = null;
        seen.clear();
        effects.clear();
        world = null;
    }

    private KnowledgeClient() {
    }
}
