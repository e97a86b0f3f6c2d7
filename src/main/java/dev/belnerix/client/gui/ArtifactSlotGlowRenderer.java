/*
 * Draws an animated glow behind artifact items in hotbar and container slots by writing textured,
 * coloured quads into one buffer and flushing it. draw checks the config, a draw and vertex budget
 * and the item's profile. It then saves colour, shader, texture and blend, depth and cull state
 * and layers discs, ripples, one of six motif patterns and drifting star fragments through the
 * shared Writer MESH. The Writer builds each shape as quads around the slot centre and counts
 * vertices, which draw adds to the running totals. beginFrame clears those totals, and the drawing
 * flag blocks reentry while MESH is bound.
 */
package dev.belnerix.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

/**
 * Permanent per-artifact slot glow drawn behind hotbar and container items. All colour,
 * GL state and buffers used here are captured and restored afterwards.
 */
public final class ArtifactSlotGlowRenderer {
    /**
     * Circle resolution: ring and annulus emit 32 quads each, giving 128 and 256 vertices.
     */
    private static final int SEGMENTS = 32;
    /**
     * Cap on hud plus container draws counted since beginFrame; once 256 are reached, draw returns
     * early.
     */
    private static final int MAX_DRAWS = 256;
    /**
     * Vertex budget since beginFrame; draw refuses to start once fewer than 1536 remain. The
     * heaviest path (ORDER motif with runes and five fragments) writes 864 vertices, so one
     * accepted draw cannot go past the cap.
     */
    private static final int MAX_VERTICES = 98_304;
    // Lookup tables at twice the segment resolution; ring and annulus step over every other entry.
    private static final double[] COS = new double[SEGMENTS * 2 + 1];
    /**
     * Index 64 holds the full-turn angle, so the last segment (i = 31, b = 64) closes the circle
     * without wrapping the index.
     */
    private static final double[] SIN = new double[SEGMENTS * 2 + 1];
    /**
     * Single shared writer; it is not reentrant, which is why draw refuses to run while drawing is
     * set.
     */
    private static final Writer MESH = new Writer();
    /**
     * Counters accumulate across calls and are cleared only by beginFrame; if it is never called,
     * draws stop for good after 256.
     */
    private static int hudDraws;
    private static int containerDraws;
    private static int vertices;
    private static boolean drawing;

    static {
        for (int i = 0; i <= SEGMENTS * 2; i++) {
            // Entry i is the angle i·2π/64, so entry 16 is a quarter turn.
            COS[i] = Math.cos(i * Math.PI * 2.0 / (SEGMENTS * 2));
            SIN[i] = Math.sin(i * Math.PI * 2.0 / (SEGMENTS * 2));
        }
    }

    /**
     * Holds the render type that draw writes into and flushes in its finally block.
     */
    private static final class Material extends RenderType {
        Material() {
            super("unused", DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS, 0,
                    false, false, () -> { }, () -> { });
        }

        /**
         * Quad buffer of 8192 bytes using the glow texture; every shape the Writer emits goes
         * through this one type.
         */
        static final RenderType BACKGROUND = m_173215_("belnerix_artifact_slot_background",
                DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS, 8192, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172820_))
                        .m_173290_(new RenderStateShard.TextureStateShard(
                                new ResourceLocation("belnerix",
                                        "textures/gui/artifact_slot_glow.png"),
                                true, false))
                        .m_110685_(Material.f_110139_)
                        .m_110661_(Material.f_110110_)
                        .m_110663_(Material.f_110111_)
                        .m_110687_(Material.f_110115_)
                        .m_110691_(false));
    }

    /**
     * Resets the per-frame budgets; call once per frame before any draw, or the MAX_DRAWS and
     * MAX_VERTICES checks keep counting earlier frames.
     */
    static void beginFrame() {
        vertices = 0;
        containerDraws = 0;
        hudDraws = 0;
    }

    /**
     * Report totals since the last beginFrame, and whether a draw is in progress.
     */
    public static int hudDraws() { return hudDraws; }
    public static int containerDraws() { return containerDraws; }
    public static int vertices() { return vertices; }
    public static boolean drawing() { return drawing; }

    public static void draw(GuiGraphics graphics, ItemStack stack, int x, int y, int slot, boolean hud) {
        // Bails out before touching GL state: on reentry, when the feature is off, for the
        // m_41619_ stack case, or when either budget is spent.
        if (drawing
                || !ArtifactSlotGlowConfig.enableArtifactSlotGlow
                || stack.m_41619_()
                || hudDraws + containerDraws >= MAX_DRAWS
                || vertices > MAX_VERTICES - 1536) {
            return;
        }
        ArtifactSlotGlowProfiles.Profile profile = ArtifactSlotGlowProfiles.of(stack);
        if (profile == null) {
            return;
        }
        ArtifactSlotGlowProfiles.Theme theme = profile.theme();
        // Strength is the configured intensity (limits 0.0 to 2.0) times the theme's own; with 1.5
        // and 0.8 this is 1.2, and a replica with multiplier 0.5 drops it to 0.6. A zero result
        // skips all drawing.
        double scale = ArtifactSlotGlowConfig.bounded(ArtifactSlotGlowConfig.glowIntensity, 0.0, 2.0)
                * theme.intensity();
        if (profile.replica()) {
            scale *= ArtifactSlotGlowConfig.bounded(
                    ArtifactSlotGlowConfig.fakeArtifactGlowMultiplier, 0.0, 1.0);
        }
        if (scale == 0.0) {
            return;
        }
        // Outer glow raises the radius limit from 8 to 11 pixels.
        double radius = ArtifactSlotGlowConfig.bounded(ArtifactSlotGlowConfig.glowRadius, 4.0,
                ArtifactSlotGlowConfig.allowOuterGlow ? 11.0 : 8.0);
        double time = ArtifactSlotGlowAnimation.seconds()
                * ArtifactSlotGlowConfig.bounded(ArtifactSlotGlowConfig.pulseSpeed, 0.1, 3.0);
        double phase = ArtifactSlotGlowAnimation.phase(slot, theme.key());
        double breathing = ArtifactSlotGlowAnimation.breathing(time, phase, theme.tempo());

        // Everything the draw changes is read here first so the finally block can put it back
        // exactly.
        float r = RenderSystem.getShaderColor()[0];
        float g = RenderSystem.getShaderColor()[1];
        float b = RenderSystem.getShaderColor()[2];
        float a = RenderSystem.getShaderColor()[3];
        ShaderInstance shader = RenderSystem.getShader();
        int texture = RenderSystem.getShaderTexture(0);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int sfr = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int dfr = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int sfa = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int dfa = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int activeUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // Unit 0 is made active only to read its bound texture, then the caller's active unit is
        // restored.
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        int boundTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        RenderSystem.activeTexture(activeUnit);

        // Set before the try so the inner finally always clears it, even on an exception.
        drawing = true;
        try {
            graphics.m_280262_();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            // Shapes are built around the origin and shifted by x + 8, y + 8 inside the Writer, so
            // every helper works in slot-centred coordinates.
            MESH.bind(graphics.m_280091_().m_6299_(Material.BACKGROUND),
                    graphics.m_280168_().m_85850_().m_252922_(), x + 8, y + 8);
            // With breathing 1.0 and scale 1.0 the outer disc alpha is 0.33 and the inner one
            // 0.205; WAR tints the outer disc with the core colour instead of the outer one.
            double softAlpha = 0.15 + 0.055 * breathing;
            MESH.disc(0, 0, radius, theme.motif() == ArtifactSlotGlowProfiles.Motif.WAR
                    ? theme.core() : theme.outer(), (0.25 + 0.08 * breathing) * scale);
            MESH.disc(0, 0, radius * 0.64, theme.core(), softAlpha * scale);
            // Replicas get only the two discs and a single fragment; ripple and motif layers are
            // for real artifacts.
            if (!profile.replica()) {
                double ripple = ArtifactSlotGlowAnimation.fract(time / theme.rippleSeconds() + phase / (Math.PI * 2));
                // The ripple grows outward over each cycle: with radius 8 and a smooth value of
                // 0.5 it sits at 1.3 + 6.4·0.5 = 4.5.
                double ripR = 1.3 + (radius - 1.6) * ArtifactSlotGlowAnimation.smooth(ripple);
                double ripA = 0.19 * ArtifactSlotGlowAnimation.wave(ripple) * scale;
                if (theme.motif() == ArtifactSlotGlowProfiles.Motif.VOID) {
                    MESH.arc(ripR, 0.42, phase + time * 0.08, 1.8, theme.outer(), ripA * 0.35);
                    MESH.arc(ripR, 0.20, phase + time * 0.08 + 3.1, 2.2, theme.core(), ripA);
                } else {
                    MESH.ring(ripR, 0.55, theme.outer(), ripA * 0.25);
                    MESH.ring(ripR, 0.20, theme.core(), ripA);
                }
                switch (theme.motif()) {
                    case SUN -> solar(theme, time, phase, radius, scale);
                    case MOON -> moon(theme, time, phase, radius, scale);
                    case WAR -> war(theme, time, phase, radius, scale);
                    case LIFE -> life(theme, time, phase, radius, scale);
                    case ORDER -> order(theme, time, phase, radius, scale);
                    case VOID -> outside(theme, time, phase, radius, scale);
                    default -> { }
                }
            }
            // Replicas always ask for one fragment, others get particles times density rounded (3
            // × 1.5 = 4.5 rounds to 5). A density of zero or less overrides both to none, and five
            // is the hard cap.
            int fragments = profile.replica() ? 1
                    : (int) Math.round(theme.particles()
                    * ArtifactSlotGlowConfig.bounded(ArtifactSlotGlowConfig.particleDensity, 0.0, 1.5));
            if (ArtifactSlotGlowConfig.particleDensity <= 0.0f) {
                fragments = 0;
            }
            fragments = Math.min(5, fragments);
            for (int i = 0; i < fragments; i++) {
                // Each fragment index shifts the time and orbit angle by a fixed step, so
                // fragments drift out of step with one another.
                double t = ArtifactSlotGlowAnimation.fract(
                        time / theme.driftSeconds() + phase / (Math.PI * 2) + i * 0.38196601125);
                double orbit = phase + i * 2.39996323 + Math.sin(time * 0.19 + i) * 0.18;
                // The drift distance uses at most 8 even when radius is 11, so it is 0.8 +
                // 6.5·smooth(t) there.
                double dist = 0.8 + (Math.min(radius, 8.0) - 1.5) * ArtifactSlotGlowAnimation.smooth(t);
                // sin² fades each fragment in and out: 0 at t = 0, full at t = 0.5, where alpha is
                // 0.405·scale.
                double twinkle = Math.pow(Math.sin(Math.PI * t), 2);
                double fragmentAlpha = twinkle * (0.49 - 0.17 * t) * scale;
                // Arm length cycles 0.55, 0.71, 0.87 across fragment indices.
                double arm = 0.55 + (i % 3) * 0.16;
                MESH.star(Math.cos(orbit) * dist, Math.sin(orbit) * dist, arm, theme.outer(), fragmentAlpha);
            }
            // Counted only on success; a draw that throws adds nothing to the budgets.
            vertices += MESH.vertices;
            if (hud) hudDraws++; else containerDraws++;
        } finally {
            // Even if RenderType throws while flushing, old shader color, texture,
            // blend factors, depth/cull state and the texture binding must be restored.
            try {
                // The flush sits in its own try so a failure here still reaches the state restore
                // below.
                graphics.m_280091_().m_109912_(Material.BACKGROUND);
            } finally {
                RenderSystem.setShaderColor(r, g, b, a);
                RenderSystem.setShader(() -> shader);
                RenderSystem.setShaderTexture(0, texture);
                RenderSystem.blendFuncSeparate(sfr, dfr, sfa, dfa);
                if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
                if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
                if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
                RenderSystem.depthMask(depthMask);
                RenderSystem.activeTexture(GL13.GL_TEXTURE0);
                RenderSystem.bindTexture(boundTexture);
                RenderSystem.activeTexture(activeUnit);
                // Drops the consumer and matrix so the next bind starts fresh; drawing is cleared
                // last so reentry stays blocked until the state is back.
                MESH.release();
                drawing = false;
            }
        }
    }

    /**
     * Eight rays pulse in turn; m stays in 0..1, so with radius 7 each ray's outer end moves
     * between 5.18 and 6.51. Runes add a ring and 12 ticks.
     */
    private static void solar(ArtifactSlotGlowProfiles.Theme t, double time, double phase, double r, double scale) {
        // Every motif helper keeps its shapes at most one pixel inside the glow: radius 8 gives 7,
        // and 11 is capped at 8.5.
        double radius = Math.min(r - 1.0, 8.5);
        double turn = time * 0.065 + phase;
        if (ArtifactSlotGlowConfig.enableSlotRune) {
            MESH.ring(radius * 0.77, 0.15, t.accent(), 0.12 * scale);
        }
        for (int i = 0; i < 8; i++) {
            double a = turn + i * Math.PI * 2 / 8;
            double m = 0.5 + 0.5 * Math.sin(time * 0.85 + phase - i * 0.7);
            double inner = 1.2 + m * 0.7;
            double outer = radius * (0.74 + 0.19 * m);
            MESH.line(Math.cos(a) * inner, Math.sin(a) * inner, Math.cos(a) * outer, Math.sin(a) * outer,
                    0.25, t.core(), 0.19 * scale);
        }
        if (ArtifactSlotGlowConfig.enableSlotRune) {
            for (int i = 0; i < 12; i++) {
                double a = turn + i * Math.PI * 2 / 12;
                MESH.line(Math.cos(a) * radius * 0.72, Math.sin(a) * radius * 0.72,
                        Math.cos(a) * radius * 0.84, Math.sin(a) * radius * 0.84,
                        0.22, t.accent(), 0.17 * scale);
            }
        }
    }

    private static void moon(ArtifactSlotGlowProfiles.Theme t, double time, double phase, double r, double scale) {
        double radius = Math.min(r - 1.0, 8.5);
        double turn = time * 0.11 + phase;
        // Halo alpha swings between 0.13 and 0.21.
        double halo = 0.17 + 0.04 * Math.sin(time * 0.6 + phase);
        MESH.arc(radius * 0.77, 0.33, turn, 3.65, t.core(), halo * scale);
        MESH.arc(radius * 0.93, 0.18, turn + 2.7, 1.9, t.accent(), 0.14 * scale);
        if (ArtifactSlotGlowConfig.enableSlotRune) {
            // The rune arc turns backwards at 0.6 of the main speed.
            MESH.arc(radius * 0.59, 0.21, -turn * 0.6 + 1.1, 2.8, t.outer(), 0.13 * scale);
        }
    }

    private static void war(ArtifactSlotGlowProfiles.Theme t, double time, double phase, double r, double scale) {
        double radius = Math.min(r - 1.0, 8.5);
        // Tempo 1.18 is passed in place of the theme's; squaring the heartbeat makes the alpha
        // rise sharply near its peak.
        double heartbeat = ArtifactSlotGlowAnimation.breathing(time, phase, 1.18);
        MESH.disc(0, 0, 2.8 + 1.25 * heartbeat, t.outer(), (0.08 + 0.12 * heartbeat * heartbeat) * scale);
        if (ArtifactSlotGlowConfig.enableSlotRune) {
            for (int i = 0; i < 4; i++) {
                // The four rune arcs are spaced a quarter turn apart and offset by phase only, so
                // they do not rotate over time.
                double centre = i * Math.PI * 2 / 4 + phase * 0.12;
                MESH.arc(radius * 0.76, 0.20, centre, 0.87,
                        t.accent(), 0.15 * scale);
            }
        }
    }

    private static void life(ArtifactSlotGlowProfiles.Theme t, double time, double phase, double r, double scale) {
        // The extra +0.5 puts this pulse half a cycle apart from an item with the same phase, on a
        // fixed 3.8-second period.
        double t0 = ArtifactSlotGlowAnimation.fract(time / 3.8 + phase / (Math.PI * 2) + 0.5);
        double pulse = 1.5 + (Math.min(r, 8.0) - 2.0) * ArtifactSlotGlowAnimation.smooth(t0);
        MESH.ring(pulse, 0.28, t.accent(), ArtifactSlotGlowAnimation.wave(t0) * 0.16 * scale);
        MESH.arc(Math.min(r - 1.0, 8.5) * 0.83, 0.22, time * 0.065 + phase, 2.8,
                t.core(), 0.14 * scale);
    }

    private static void order(ArtifactSlotGlowProfiles.Theme t, double time, double phase, double r, double scale) {
        double radius = Math.min(r - 1.0, 8.5);
        double rotation = time * 0.028 + phase;
        // Soft band fading from zero at 0.43·radius to its peak at 0.74·radius and back to zero at
        // 0.97·radius.
        MESH.annulus(radius * 0.43, radius * 0.74, radius * 0.97, t.outer(), t.core(), 0.065 * scale);
        MESH.disc(0, 0, radius * 0.50, t.accent(), 0.035 * scale);
        // Without runes only the band and centre disc are drawn.
        if (!ArtifactSlotGlowConfig.enableSlotRune) {
            return;
        }
        MESH.ring(radius * 0.90, 0.15, t.core(), 0.16 * scale);
        MESH.ring(radius * 0.57, 0.16, t.outer(), 0.12 * scale);
        // Each line joins two neighbouring points a sixth of a turn apart, so the six lines form a
        // rotating hexagon of radius 0.73·radius.
        for (int i = 0; i < 6; i++) {
            double a = rotation + i * Math.PI * 2 / 6;
            double b = rotation + (i + 1) * Math.PI * 2 / 6;
            MESH.line(Math.cos(a) * radius * 0.73, Math.sin(a) * radius * 0.73,
                    Math.cos(b) * radius * 0.73, Math.sin(b) * radius * 0.73,
                    0.18, t.outer(), 0.12 * scale);
        }
    }

    private static void outside(ArtifactSlotGlowProfiles.Theme t, double time, double phase, double r, double scale) {
        double radius = Math.min(r - 1.0, 8.5);
        double rotation = time * 0.080 + phase;
        // The centre disc wanders by up to 0.7 horizontally and 0.6 vertically.
        double dx = Math.sin(time * 0.38 + phase) * 0.7;
        double dy = Math.cos(time * 0.31 + phase) * 0.6;
        MESH.disc(dx, dy, radius * 0.76, t.accent(), 0.075 * scale);
        MESH.annulus(radius * 0.35, radius * 0.68, radius * 0.95,
                t.core(), t.outer(), 0.060 * scale);
        MESH.arc(radius * (0.78 + 0.06 * Math.sin(time * 0.67 + phase)), 0.25,
                rotation, 1.6 + 0.22 * Math.sin(time * 0.41),
                t.core(), 0.23 * scale);
        // This arc turns the opposite way at 0.8 of the first arc's speed.
        MESH.arc(radius * (0.63 + 0.08 * Math.sin(time * 0.51 - phase)), 0.22,
                -rotation * 0.8 + 2.8, 1.15, t.outer(), 0.20 * scale);
        if (ArtifactSlotGlowConfig.enableSlotRune) {
            MESH.arc(radius * 0.94, 0.16, rotation + 3.9, 0.63, t.core(), 0.13 * scale);
        }
    }

    /**
     * Turns shapes into quads on the bound consumer, offsetting by the bound centre and counting
     * each vertex for the caller's budget.
     */
    private static final class Writer {
        VertexConsumer out;
        Matrix4f matrix;
        double cx;
        double cy;
        int vertices;

        /**
         * Must be called before any shape; it also zeroes the vertex count that draw reads
         * afterwards.
         */
        void bind(VertexConsumer out, Matrix4f matrix, double cx, double cy) {
            this.out = out;
            this.matrix = matrix;
            this.cx = cx;
            this.cy = cy;
            this.vertices = 0;
        }

        void release() {
            out = null;
            matrix = null;
        }

        /**
         * rgb is packed as 0xRRGGBB; alpha is clamped to 0..1 and truncated, so 0.5 gives 127 and
         * negatives give 0.
         */
        void vertex(double x, double y, double u, double v, int rgb, double alpha) {
            out.m_252986_(matrix, (float) (cx + x), (float) (cy + y), 0)
                    .m_7421_((float) u, (float) v)
                    .m_6122_((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255,
                            (int) (255.0 * Math.max(0.0, Math.min(1.0, alpha))))
                    .m_5752_();
            vertices++;
        }

        /**
         * All ring, arc, line and annulus vertices sample the texture centre, while disc spans the
         * whole texture.
         */
        void flat(double x, double y, int rgb, double alpha) {
            vertex(x, y, 0.5, 0.5, rgb, alpha);
        }

        void disc(double x, double y, double radius, int rgb, double alpha) {
            vertex(x - radius, y - radius, 0, 0, rgb, alpha);
            vertex(x - radius, y + radius, 0, 1, rgb, alpha);
            vertex(x + radius, y + radius, 1, 1, rgb, alpha);
            vertex(x + radius, y - radius, 1, 0, rgb, alpha);
        }

        /**
         * A band of width 2·half centred on radius, made of 32 quads from every other table entry.
         */
        void ring(double radius, double half, int rgb, double alpha) {
            for (int i = 0; i < SEGMENTS; i++) {
                int a = i * 2;
                int b = (i + 1) * 2;
                flat(COS[a] * (radius - half), SIN[a] * (radius - half), rgb, alpha);
                flat(COS[a] * (radius + half), SIN[a] * (radius + half), rgb, alpha);
                flat(COS[b] * (radius + half), SIN[b] * (radius + half), rgb, alpha);
                flat(COS[b] * (radius - half), SIN[b] * (radius - half), rgb, alpha);
            }
        }

        /**
         * Per segment, one quad rises from alpha 0 at inner to peakAlpha at peak, and one falls
         * back to 0 at outer. Peak vertices use innerRgb in both quads, so colour blends only
         * toward the outer edge.
         */
        void annulus(double inner, double peak, double outer,
                     int innerRgb, int outerRgb, double peakAlpha) {
            for (int i = 0; i < SEGMENTS; i++) {
                int a = i * 2;
                int b = (i + 1) * 2;
                flat(COS[a] * inner, SIN[a] * inner, innerRgb, 0);
                flat(COS[a] * peak, SIN[a] * peak, innerRgb, peakAlpha);
                flat(COS[b] * peak, SIN[b] * peak, innerRgb, peakAlpha);
                flat(COS[b] * inner, SIN[b] * inner, innerRgb, 0);

                flat(COS[a] * peak, SIN[a] * peak, innerRgb, peakAlpha);
                flat(COS[a] * outer, SIN[a] * outer, outerRgb, 0);
                flat(COS[b] * outer, SIN[b] * outer, outerRgb, 0);
                flat(COS[b] * peak, SIN[b] * peak, innerRgb, peakAlpha);
            }
        }

        /**
         * Angles are arbitrary here, so sin and cos are computed per step instead of read from the
         * tables.
         */
        void arc(double radius, double half, double start, double length, int rgb, double peakAlpha) {
            int steps = 16;
            for (int i = 0; i < steps; i++) {
                double a = start + length * i / steps;
                double b = start + length * (i + 1) / steps;
                double age = i + 0.5;
                // Alpha tapers toward both ends: the first and last steps get about 0.098 of the
                // peak, the middle ones about 0.995.
                double fade = Math.sin(Math.PI * age / steps);
                double ca = Math.cos(a);
                double sa = Math.sin(a);
                double cb = Math.cos(b);
                double sb = Math.sin(b);
                flat(ca * (radius - half), sa * (radius - half), rgb, peakAlpha * fade);
                flat(ca * (radius + half), sa * (radius + half), rgb, peakAlpha * fade);
                flat(cb * (radius + half), sb * (radius + half), rgb, peakAlpha * fade);
                flat(cb * (radius - half), sb * (radius - half), rgb, peakAlpha * fade);
            }
        }

        void line(double ax, double ay, double bx, double by, double width, int rgb, double alpha) {
            double dx = bx - ax;
            double dy = by - ay;
            double length = Math.hypot(dx, dy);
            // A zero-length segment has no direction for its normal, so it emits nothing and adds
            // no vertices.
            if (length < 1.0e-9) {
                return;
            }
            // Half-width offset perpendicular to the segment: from (0,0) to (2,0) with width 0.25
            // it is (0, 0.125).
            double nx = -dy / length * width * 0.5;
            double ny = dx / length * width * 0.5;
            flat(ax - nx, ay - ny, rgb, alpha);
            flat(ax + nx, ay + ny, rgb, alpha);
            flat(bx + nx, by + ny, rgb, alpha);
            flat(bx - nx, by - ny, rgb, alpha);
        }

        /**
         * A soft square at 55% alpha under a thin cross: 12 vertices per fragment.
         */
        void star(double x, double y, double arm, int rgb, double alpha) {
            disc(x, y, arm * 0.88, rgb, alpha * 0.55);
            line(x - arm * 0.5, y, x + arm * 0.5, y, 0.28, rgb, alpha);
            line(x, y - arm * 0.5, x, y + arm * 0.5, 0.28, rgb, alpha);
        }
    }

    /**
     * Only static members; instances are not created.
     */
    private ArtifactSlotGlowRenderer() { }
}
