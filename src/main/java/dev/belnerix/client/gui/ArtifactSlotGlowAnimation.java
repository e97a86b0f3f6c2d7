/*
 * Keeps a client-side animation clock that advances at the start of each render tick, and supplies
 * pure helper functions that shape that time into glow curves. The tick handler updates seconds
 * and frame before calling ArtifactSlotGlowRenderer.beginFrame, so that call sees the current
 * frame's values.
 */
package dev.belnerix.client.gui;

import net.minecraft.Util;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class ArtifactSlotGlowAnimation {
    public static final double TAU = Math.PI * 2.0;

    private static final long ORIGIN = Util.m_137569_();
    private static double seconds;
    private static long frame;

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        // Render ticks fire in both START and END phases, so filtering to START counts each
        // rendered frame once.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }

        // Elapsed time since class load, converted from nanoseconds.
        seconds = (Util.m_137569_() - ORIGIN) * 1e-09;
        frame++;
        ArtifactSlotGlowRenderer.beginFrame();
    }

    public static double seconds() {
        return seconds;
    }

    public static long frame() {
        return frame;
    }

    // Hashes slot and theme into a stable phase offset in [0, TAU).
    public static double phase(int slot, int theme) {
        int value = (slot + 17) * 0x45D9F3B;
        value ^= (theme + 1) * 0x27D4EB2D;
        value ^= value >>> 16;
        value *= 0x45D9F3B;
        value ^= value >>> 16;
        return (value & 0xFFFF) * 9.587379924285257e-05;
    }

    public static double fract(double value) {
        return value - Math.floor(value);
    }

    /**
     * A smoothstep polynomial: 0 and 1 map to themselves with zero slope, and 0.5 gives 0.25 * (3
     * - 1) = 0.5.
     */
    public static double smooth(double value) {
        return value * value * (3.0 - 2.0 * value);
    }

    public static double breathing(double seconds, double phase, double tempo) {
        // At tempo 1 one full cycle takes 2.4 seconds, and the output spans 0 to 1.
        return 0.5 + 0.5 * Math.sin(seconds * TAU / 2.4 * tempo + phase);
    }

    public static double wave(double value) {
        double sine = Math.sin(Math.PI * value);
        return sine * sine * (1.0 - 0.5 * value);
    }

    private ArtifactSlotGlowAnimation() {
    }
}
