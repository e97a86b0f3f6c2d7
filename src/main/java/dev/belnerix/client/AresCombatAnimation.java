/*
 * Tracks gauntlet attack motions for each player, started from named Better Combat animations, and
 * turns their elapsed time into a progress fraction. Each motion stores a combo index, start time,
 * duration and upswing, and progress is computed on demand from the player's tick count plus a
 * partial value, so no state advances per frame. That progress drives the first-person pose
 * offsets, the trail window and the cancelling of use input. A start-of-tick handler prunes stale
 * motions and, when the local player starts guarding, stops the Better Combat attack animation
 * through reflection.
 */
package dev.belnerix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/** Client-side timing and first-person pose of Ares gauntlet attacks played through Better Combat. */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class AresCombatAnimation {
    /**
     * began is measured in the same units as the player's tick count plus partial; duration and
     * upswing are fractions of that span.
     */
    private record Motion(int combo, double began, float duration, float upswing) {}

    /**
     * Weak keys let player objects that are no longer referenced drop out without explicit
     * removal.
     */
    private static final Map<Player, Motion> MOTIONS = new WeakHashMap<>();
    private static boolean lastGuard;

    /**
     * If the mod is loaded but the class or field cannot be found, this throws instead of
     * returning false.
     */
    public static boolean enabled() {
        if (!ModList.get().isLoaded("bettercombat")) return false;
        try {
            return Class.forName("net.bettercombat.client.BetterCombatClient")
                    .getField("ENABLED").getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Expected Better Combat 1.9 client", e);
        }
    }

    /** Records an Ares gauntlet attack; the combo index is the last character of the animation name. */
    public static void start(Player player, String name, float duration, float windup) {
        if (name.startsWith("belnerix:ares_gauntlet_attack_") && AresArmRenderer.equipped(player)) {
            // For example "belnerix:ares_gauntlet_attack_2" gives combo 2; a last character that
            // is not a digit throws NumberFormatException.
            int combo = Integer.parseInt(name.substring(name.length() - 1));
            // The duration is clamped to at least 1, so progress never divides by zero; a duration
            // of 0.4 becomes 1.
            MOTIONS.put(player, new Motion(combo, player.f_19797_
                    + net.minecraft.client.Minecraft.m_91087_().m_91296_(), Math.max(1, duration), windup));
        }
    }

    public static void stop(Player player) { MOTIONS.remove(player); }
    /**
     * began doubles as a token that changes on every new start, and -1 means no motion is
     * recorded.
     */
    public static double visualToken(Player player) {
        Motion m = MOTIONS.get(player); return m == null ? -1 : m.began;
    }
    public static float visualProgress(Player player) {
        Motion m = MOTIONS.get(player);
        return m == null ? -1 : progress(player, m, net.minecraft.client.Minecraft.m_91087_().m_91296_());
    }
    private static float progress(Player player, Motion motion, float partial) {
        // For example, with began 100.5, tick count 105, partial 0.5 and duration 10, progress is
        // (105.5 - 100.5) / 10 = 0.5.
        return (float) ((player.f_19797_ + partial - motion.began) / motion.duration);
    }

    public static boolean active(Player player) {
        Motion m = MOTIONS.get(player);
        return m != null && AresArmRenderer.equipped(player)
                && progress(player, m, net.minecraft.client.Minecraft.m_91087_().m_91296_()) < 1f;
    }

    public static int combo(Player player) {
        Motion m = MOTIONS.get(player); return active(player) ? m.combo : 0;
    }

    public static boolean trailActive(Player player) {
        Motion m = MOTIONS.get(player);
        if (m == null || !active(player)) return false;
        float p = progress(player, m, net.minecraft.client.Minecraft.m_91087_().m_91296_());
        // With an upswing of 0.3, the trail shows for progress from 0.18 to 0.68.
        return p >= m.upswing * .6f && p <= m.upswing + .38f;
    }

    public static boolean applyFirstPerson(Player player, PoseStack pose, float partial) {
        Motion m = MOTIONS.get(player);
        if (m == null || !active(player)) return false;
        float p = Math.max(0, progress(player, m, partial));
        float w = m.upswing;
        // retract follows a half sine during the upswing and peaks at p = w/2; strike eases in
        // over 0.16 after the upswing and then eases back out to 0 at p = 1. With w = 0.3, strike
        // is 0.5 at p = 0.38 and 1 at p = 0.46.
        float retract = p < w ? (float) Math.sin(p / w * Math.PI) : 0;
        float strike = p < w ? 0 : p < w + .16f ? smooth((p - w) / .16f)
                : 1 - smooth((p - w - .16f) / (1 - w - .16f));
        // Combo 2 adds a sideways hook and extra yaw, and combo 3 adds a heavier lift and pitch;
        // other combos use only strike and retract.
        float hook = m.combo == 2 ? strike : 0;
        float heavy = m.combo == 3 ? strike : 0;
        pose.m_252880_(-.09f * strike - .14f * hook,
                .07f * strike + .035f * heavy - .035f * retract,
                -.23f * strike - .045f * heavy + .045f * retract);
        // Translating out to this point, rotating and translating back makes the three rotations
        // pivot around it rather than around the pose origin.
        pose.m_252880_(.65f, -.7f, -.72f);
        pose.m_252781_(Axis.f_252436_.m_252977_(-5 * strike + 10 * hook));
        pose.m_252781_(Axis.f_252403_.m_252977_(-4 * strike + 8 * hook));
        pose.m_252781_(Axis.f_252529_.m_252977_(4 * strike - 5 * heavy - 3 * retract));
        pose.m_252880_(-.65f, .7f, .72f);
        return true;
    }

    private static float smooth(float p) {
        p = Math.max(0, Math.min(1, p));
        // Clamped smoothstep 3p² - 2p³: for example 0.25 gives 0.15625, and anything at or beyond
        // 1 gives 1.
        return p * p * (3 - 2 * p);
    }

    /** Cancels use input while an Ares attack motion is playing. */
    @SubscribeEvent
    public static void input(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !enabled() || !AresArmRenderer.equipped(mc.f_91074_)) return;
        if (event.isUseItem() && active(mc.f_91074_)) {
            event.setCanceled(true); event.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) { MOTIONS.clear(); lastGuard = false; return; }
        // Drops motions for players in another level, players without the gauntlet, and motions
        // past 1.5 progress measured at partial 0.
        MOTIONS.entrySet().removeIf(e -> e.getKey().m_9236_() != mc.f_91073_
                || !AresArmRenderer.equipped(e.getKey())
                || progress(e.getKey(), e.getValue(), 0) > 1.5);
        if (!AresArmRenderer.equipped(mc.f_91074_) || !enabled()) { lastGuard = false; return; }
        boolean guard = mc.f_91074_.m_6117_()
                && mc.f_91074_.m_7655_() == net.minecraft.world.InteractionHand.MAIN_HAND;
        if (guard && mc.f_91080_ == null && mc.f_91066_.f_92096_.m_90857_()
                && mc.f_91072_ != null) {
            // Pressing attack while guarding releases the item in use.
            mc.f_91072_.m_105277_(mc.f_91074_);
            guard = false;
        }
        // Reacts only on the rising edge of guarding, so the Better Combat stop and the removal of
        // the motion run once each time guarding begins.
        if (guard && !lastGuard) {
            try {
                Class.forName("net.bettercombat.client.animation.PlayerAttackAnimatable")
                        .getMethod("stopAttackAnimation", float.class)
                        .invoke(mc.f_91074_, 2f);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("BC guard transition", e);
            }
            MOTIONS.remove(mc.f_91074_);
        }
        lastGuard = guard;
    }

    private AresCombatAnimation() {}
}
