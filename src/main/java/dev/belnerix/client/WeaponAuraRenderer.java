/*
 * Draws glowing line geometry on three weapons outside GUI views: the Imagination Killer EX
 * through ExSwordSurface, Artemis bows through bow, and the Achilles spear through spear. Callers
 * wrap each item render in beginScope and endScope, which push owner, draw flex and distance flags
 * onto 32-slot arrays that render reads from the top slot. beginWorldFrame clears the per-frame
 * vertex budget at AFTER_SKY. Bow and spear shapes all reduce to ribbon, quad and vertex, and each
 * quad adds four to lastVertices, which render folds into the budget and the totals the getters
 * expose.
 */
package dev.belnerix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.ArtemisBowItem;
import dev.belnerix.ModItems;
import dev.belnerix.client.vfx.ExSwordSurface;
import dev.belnerix.client.vfx.WeaponVfxManager;
import dev.belnerix.client.vfx.artemis.BowRenderTypes;
import dev.belnerix.client.vfx.artemis.BowVfx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class WeaponAuraRenderer {

    private static final RenderType FLOW = FxRenderTypes.ITEM_FLOW;
    private static final int MAX_FRAME_VERTICES = 16384;
    private static final float TAU = (float) (Math.PI * 2.0);
    /**
     * One slot per nesting level; depths past 32 still count in scopeDepth but store nothing, and
     * render then skips the aura.
     */
    private static final LivingEntity[] SCOPE_OWNER = new LivingEntity[32];
    private static final float[] SCOPE_FLEX = new float[32];
    private static final boolean[] SCOPE_DISTANT = new boolean[32];
    private static final boolean[] SCOPE_HIDDEN = new boolean[32];
    /**
     * Render counts per kind, indexed 1 to 3; index 0 is never incremented because kind 0 returns
     * before the count.
     */
    private static final long[] PASSES = new long[4];
    /**
     * Seven profile points of one bow limb from grip to tip, x offset against height; bow
     * interpolates linearly between neighbours and mirrors them for the other limb.
     */
    private static final float[] LIMB_X = {0.0F, -0.105F, -0.185F, -0.194F, -0.138F, -0.013F, 0.143F};
    private static final float[] LIMB_Y = {0.11F, 0.29F, 0.49F, 0.70F, 0.87F, 1.05F, 1.17F};

    private static int scopeDepth;
    /**
     * Vertices emitted since the last AFTER_SKY reset; at 12300 a bow (limit 12288) is skipped
     * while a spear (limit 15360) still draws.
     */
    private static int frameVertices;
    private static int lastVertices;
    private static int lastKind;
    private static int lastModelFlushes;
    private static long renderedFrames;
    private static long totalVertices;
    private static long completedAuraFlushes;
    private static float lastPhase;
    private static float lastDrawFlex;
    private static float lastSwordFlowPhase;

    private WeaponAuraRenderer() {
    }

    /**
     * Must be paired with endScope, since render and currentDrawFlex read the top slot. Flex is
     * quantised from the pull: chargeTicks 20 and 14 ticks used give pull 0.7, which lands on
     * 0.68; any active use below 0.65 gives 0.25, and a stack not in use gives 0.
     */
    public static void beginScope(LivingEntity user, ItemStack stack) {
        int slot = scopeDepth++;
        if (slot >= SCOPE_FLEX.length) return;
        SCOPE_OWNER[slot] = user;
        float flex = 0.0F;
        if (stack.m_41720_() instanceof ArtemisBowItem && user != null && user.m_6117_() && user.m_21211_() == stack) {
            int elapsed = stack.m_41779_() - user.m_21212_();
            float pull = Math.min(1.0F, elapsed / (float) ((ArtemisBowItem) stack.m_41720_()).chargeTicks());
            flex = pull >= 0.90F ? 1.0F : pull >= 0.65F ? 0.68F : 0.25F;
        }
        SCOPE_FLEX[slot] = flex;
        Minecraft mc = Minecraft.m_91087_();
        // Distance is measured only when the level resolves the user's id to this same instance;
        // otherwise it stays 0, so such users are never reduced or hidden.
        boolean tracked = user != null && mc.f_91073_ != null && mc.f_91073_.m_6815_(user.m_19879_()) == user;
        double distance = tracked ? user.m_20238_(mc.f_91063_.m_109153_().m_90583_()) : 0.0;
        // Above 144 the aura uses fewer segments; above 1600 render skips it entirely.
        SCOPE_DISTANT[slot] = distance > 144.0;
        SCOPE_HIDDEN[slot] = distance > 1600.0;
    }

    public static void endScope() {
        // Calls at depth 0 are ignored, and the owner is cleared only for slots that were stored,
        // so overflowed depths unwind without touching the arrays.
        if (scopeDepth > 0 && --scopeDepth < SCOPE_OWNER.length) SCOPE_OWNER[scopeDepth] = null;
    }

    public static float currentDrawFlex() {
        // Gives 0 when no scope is open or when the top slot overflowed the arrays.
        return scopeDepth > 0 && scopeDepth <= SCOPE_FLEX.length ? SCOPE_FLEX[scopeDepth - 1] : 0.0F;
    }

    public static void beginWorldFrame(RenderLevelStageEvent event) {
        // Other stages leave the count alone, so the budget covers everything drawn between two
        // AFTER_SKY events.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) frameVertices = 0;
    }

    public static void render(ItemStack stack, ItemDisplayContext context, PoseStack poses, MultiBufferSource buffers, BakedModel model) {
        if (context == ItemDisplayContext.GUI || context == ItemDisplayContext.NONE) return;
        // Kinds are 1 for the sword, 2 for any Artemis bow and 3 for the spear; anything else
        // draws nothing.
        int kind = stack.m_150930_(ModItems.IMAGINATION_KILLER_EX.get()) ? 1 :
                stack.m_41720_() instanceof ArtemisBowItem ? 2 :
                        stack.m_150930_(ModItems.ACHILLES_SPEAR.get()) ? 3 : 0;
        if (kind == 0) return;
        // With no open scope, slot is -1: nothing is hidden or reduced by distance, and the owner
        // passed on is null.
        int slot = scopeDepth - 1;
        if (slot >= SCOPE_HIDDEN.length || slot >= 0 && SCOPE_HIDDEN[slot]) return;
        // Skip the aura once this frame's vertex budget cannot fit another one of this kind.
        if (frameVertices > MAX_FRAME_VERTICES - (kind == 2 ? 4096 : kind == 1 ? 3072 : 1024)) return;
        boolean reduced = slot >= 0 && SCOPE_DISTANT[slot];
        Minecraft mc = Minecraft.m_91087_();
        // The minimal particle setting forces the reduced geometry whatever the distance.
        if (mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL) reduced = true;
        float time = WeaponVfxManager.animationTime(mc.m_91296_());
        // The last-prefixed values describe only this call, so they are reset before drawing.
        lastVertices = 0;
        lastKind = kind;
        lastPhase = time;
        lastModelFlushes = 0;
        // Ordering needs a BufferSource; with any other buffer source the aura is drawn without
        // flushing the model first or the aura afterwards.
        var ordered = buffers instanceof MultiBufferSource.BufferSource source ? source : null;
        if (ordered != null) {
            // Flush the item model first so the aura is drawn over it.
            for (BakedModel pass : model.getRenderPasses(stack, true)) {
                for (RenderType type : pass.getRenderTypes(stack, true)) {
                    ordered.m_109912_(type);
                    lastModelFlushes++;
                }
            }
            // When m_41790_ holds for the stack, one more render type is flushed and counted, so
            // it also lands beneath the aura.
            if (stack.m_41790_()) {
                ordered.m_109912_(RenderType.m_110493_());
                lastModelFlushes++;
            }
        }
        RenderType auraType = kind == 2 ? BowRenderTypes.HAND : FLOW;
        // The sword gets no consumer here because ExSwordSurface takes the buffers itself and
        // returns its own vertex count, which replaces lastVertices.
        VertexConsumer vertices = kind == 1 ? null : buffers.m_6299_(auraType);
        PoseStack.Pose pose = poses.m_85850_();
        if (kind == 1) {
            lastVertices = ExSwordSurface.render(pose, buffers, time, reduced, slot >= 0 ? SCOPE_OWNER[slot] : null, stack);
            lastSwordFlowPhase = ExSwordSurface.lastPhase;
        }
        else if (kind == 2) {
            lastDrawFlex = currentDrawFlex();
            bow(vertices, pose, time, reduced, lastDrawFlex, stack, slot >= 0 ? SCOPE_OWNER[slot] : null);
        } else spear(vertices, pose, time, reduced);
        if (ordered != null) {
            // Flushing the aura type at once submits this aura before the next item's geometry is
            // added.
            ordered.m_109912_(auraType);
            completedAuraFlushes++;
        }
        // One value feeds the frame budget, the lifetime total and PASSES for this kind.
        frameVertices += lastVertices;
        totalVertices += lastVertices;
        renderedFrames++;
        PASSES[kind]++;
    }

    /**
     * Totals never reset, while the last-prefixed values describe the most recent render that
     * passed the early returns.
     */
    public static long renderedFrames() { return renderedFrames; }
    public static long totalVertices() { return totalVertices; }
    public static long renderedFrames(int kind) {
        return kind > 0 && kind < PASSES.length ? PASSES[kind] : 0L;
    }
    public static int lastVertexCount() { return lastVertices; }
    public static int lastKind() { return lastKind; }
    public static float lastPhase() { return lastPhase; }
    public static float lastDrawFlex() { return lastDrawFlex; }
    public static float lastSwordFlowPhase() { return lastSwordFlowPhase; }
    public static int lastModelFlushCount() { return lastModelFlushes; }
    public static long completedAuraFlushes() { return completedAuraFlushes; }

    private static float pulse(float time, float position) {
        // wave runs 0 to 1 along position at 16 radians per unit and drifts with time; squaring
        // and scaling give 0.50 to 0.98, so wave 0.5 yields 0.62.
        float wave = 0.5F + 0.5F * Mth.m_14031_(position * 16.0F - time * 0.19F);
        return 0.50F + 0.48F * wave * wave;
    }

    private static void bow(
            VertexConsumer out,
            PoseStack.Pose pose,
            float time,
            boolean reduced,
            float flex,
            ItemStack stack,
            LivingEntity owner
    ) {
        boolean awakened = ((ArtemisBowItem) stack.m_41720_()).isAwakened();
        boolean drawing = flex > 0.0F && owner != null;
        // With no draw, no awakening and no release light the bow shows nothing.
        if (!drawing && !awakened && BowVfx.releaseLight(owner) <= 0.0F) return;
        // Adding the partial tick lets pull advance smoothly between ticks.
        float used = drawing
                ? stack.m_41779_() - owner.m_21212_() + Minecraft.m_91087_().m_91296_()
                : 0.0F;
        float pull = Math.min(1.0F, used / ((ArtemisBowItem) stack.m_41720_()).chargeTicks());
        boolean ready = BowVfx.ready(owner, stack);
        float moon = awakened ? BowVfx.progress(owner, stack, Minecraft.m_91087_().m_91296_()) : 0.0F;
        // Drawing strength is 0.48 to 0.80 with moon when awakened, 0.25 to 0.43 with pull
        // otherwise, and a faint 0.09 at rest.
        float strength = drawing
                ? (awakened ? 0.48F + 0.32F * moon : 0.25F + 0.18F * pull)
                : 0.09F;
        int n = reduced ? 8 : 16;
        // The nock moves back from 0.643 at rest to 1.163 at full flex.
        float nockX = 0.643F + flex * 0.52F;
        // Glowing edges along both limbs, front and back face.
        for (int sign = -1; sign <= 1; sign += 2) {
            for (int face = -1; face <= 1; face += 2) {
                float ox = 0.0F;
                float oy = 0.0F;
                // n + 1 samples give n segments, each drawn as a wide dim halo and a thin bright
                // core.
                for (int i = 0; i <= n; i++) {
                    float u = (float) i / n;
                    float scaled = u * (LIMB_X.length - 1);
                    // Clamping k to 5 keeps u = 1 on the last segment at fraction 1 instead of
                    // reading past the table; n 16 and i 8 give scaled 3, k 3 and v 0.70.
                    int k = Math.min(LIMB_X.length - 2, (int) scaled);
                    float v = Mth.m_14179_(scaled - k, LIMB_Y[k], LIMB_Y[k + 1]);
                    float bend = v / 1.17F;
                    // The bend term grows with the square of height, so drawn limbs bow most near
                    // the tips.
                    float x = 0.5F + Mth.m_14179_(scaled - k, LIMB_X[k], LIMB_X[k + 1]) + flex * 0.08F * bend * bend;
                    float y = 0.5F + sign * (v - flex * 0.038F * bend * bend);
                    if (i > 0) {
                        float flow = 0.45F + 0.55F * pulse(-time * 1.5F, u);
                        ribbon(out, pose, ox, oy, 0.5F + face * 0.061F, x, y, 0.5F + face * 0.061F,
                                awakened ? 0.021F : 0.0100F, 1.0F, 0.80F, 0.40F, strength * 0.34F * flow);
                        ribbon(out, pose, ox, oy, 0.5F + face * 0.065F, x, y, 0.5F + face * 0.065F,
                                awakened ? 0.006F : 0.0035F, 1.0F, 0.95F, 0.79F, strength * flow);
                    }
                    ox = x;
                    oy = y;
                }
            }
            // This is the point the limb loop reaches at u = 1, so the string starts exactly at
            // each limb tip.
            float tipX = 0.643F + flex * 0.08F;
            float tipY = 0.5F + sign * (1.17F - flex * 0.038F);
            if (drawing) {
                ribbon(out, pose, tipX, tipY, 0.5F, nockX, 0.5F, 0.5F, awakened ? 0.004F + 0.002F * moon : 0.0019F,
                        1.0F, 0.97F, 0.86F, strength);
                // Curved strands run from tip to nock, and their sine offset is zero at both ends
                // so they meet the straight string there; there are two only when awakened and not
                // reduced.
                int strands = reduced ? 1 : awakened ? 2 : 1;
                for (int j = 0; j < strands; j++) {
                    float ox = tipX, oy = tipY, oz = 0.5F;
                    for (int i = 1; i <= n; i++) {
                        float u = (float) i / n;
                        float wave = Mth.m_14031_(u * 3.1415927F);
                        float x = Mth.m_14179_(u, tipX, nockX) - wave * (0.14F + j * 0.07F);
                        float y = Mth.m_14179_(u, tipY, 0.5F);
                        float z = 0.5F + wave * (j == 0 ? 0.08F : -0.08F);
                        float a = strength * (0.22F + 0.50F * pulse(time * 1.4F, u + j * 0.23F));
                        ribbon(out, pose, ox, oy, oz, x, y, z, (awakened ? 0.0090F : 0.0040F) * wave,
                                1.0F, 0.88F, 0.61F, a);
                        ox = x;
                        oy = y;
                        oz = z;
                    }
                }
            }
        }
        if (drawing) {
            // Arrow radius grows with moon when awakened, otherwise with pull.
            float radius = awakened ? 0.023F + 0.035F * moon : 0.013F * pull;
            float tip = nockX - 1.12F;
            float tail = nockX + 0.025F;
            // Two spindles layer a wider dim glow over a thinner, brighter core, both ending just
            // behind the nock.
            bowSpindle(out, pose, tail, tip, radius * (ready ? 1.7F : 1.5F), 1.0F, 0.77F, 0.33F, strength * 0.24F,
                    reduced ? 4 : 6);
            bowSpindle(out, pose, tail - 0.03F, tip + 0.015F, radius, 1.0F, 0.92F, 0.68F, strength * 0.55F,
                    reduced ? 4 : 6);
            ribbon(out, pose, tip, 0.5F, 0.5F, nockX, 0.5F, 0.5F, awakened ? 0.005F + 0.004F * moon : 0.0026F,
                    1.0F, 0.99F, 0.94F, strength * 0.90F);
            if (awakened && !reduced) {
                for (int strand = 0; strand < 2; strand++) {
                    float ox = nockX, oy = 0.5F, oz = 0.5F;
                    for (int i = 1; i <= 20; i++) {
                        float u = i / 20.0F;
                        // Spiral radius shrinks as moon rises, peaking at 0.105 at moon 0 and
                        // 0.035 at moon 1, and pinches to zero at both ends; 1.3 turns, with the
                        // strands half a turn apart.
                        float rad = Mth.m_14031_(u * 3.1415927F) * (0.035F + 0.070F * (1.0F - moon));
                        float angle = u * TAU * 1.3F - time * 0.12F + strand * 3.1415927F;
                        float x = Mth.m_14179_(u, nockX, tip);
                        float y = 0.5F + Mth.m_14089_(angle) * rad;
                        float z = 0.5F + Mth.m_14031_(angle) * rad;
                        ribbon(out, pose, ox, oy, oz, x, y, z, 0.0025F, 1.0F, 0.87F, 0.51F, strength * 0.52F);
                        ox = x;
                        oy = y;
                        oz = z;
                    }
                }
            }
            if (ready) {
                float jump = BowVfx.readyLight(owner);
                bowSpindle(out, pose, nockX + 0.07F, nockX - 0.22F, 0.035F + 0.025F * jump, 1.0F, 0.98F, 0.90F,
                        0.75F, 6);
            }
        }
        // Flash peaks when used equals chargeTicks and fades linearly over 1.6 ticks either side;
        // charge 20 with used 19.2 gives 0.5.
        float flash = drawing ? Math.max(0.0F, 1.0F - Math.abs(used - ((ArtemisBowItem) stack.m_41720_()).chargeTicks()) / 1.6F) : 0.0F;
        float release = BowVfx.releaseLight(owner);
        // One star serves both the charge flash and the release light, sized by the stronger of
        // the two.
        if (flash > 0.0F || release > 0.0F)
            star(out, pose, nockX, 0.5F, 0.57F, (awakened ? 0.045F : 0.023F) * Math.max(flash, release),
                    1.0F, 0.96F, 0.78F, 0.70F * Math.max(flash, release));
    }

    private static void bowSpindle(
            VertexConsumer out,
            PoseStack.Pose pose,
            float tail,
            float tip,
            float radius,
            float r,
            float g,
            float b,
            float alpha,
            int sides
    ) {
        // Four stations from tail to tip with radius factors 0, 0.72, 1 and 0 give pointed ends
        // and a bulge nearer the tip. Each of the three bands is a ring of sides quads, so 6 sides
        // emit 72 vertices.
        float[] fractions = {0.00F, 0.22F, 0.72F, 1.00F};
        float[] radii = {0.00F, 0.72F, 1.00F, 0.00F};
        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < sides; i++) {
                float a = TAU * i / sides;
                float z = TAU * (i + 1) / sides;
                float x1 = Mth.m_14179_(fractions[j], tail, tip);
                float x2 = Mth.m_14179_(fractions[j + 1], tail, tip);
                float ra = radius * radii[j];
                float rb = radius * radii[j + 1];
                vertex(out, pose.m_252922_(), pose.m_252943_(), x1, 0.5F + Mth.m_14089_(a) * ra, 0.5F + Mth.m_14031_(a) * ra, 0, 0, r, g, b, alpha);
                vertex(out, pose.m_252922_(), pose.m_252943_(), x1, 0.5F + Mth.m_14089_(z) * ra, 0.5F + Mth.m_14031_(z) * ra, 0, 1, r, g, b, alpha);
                vertex(out, pose.m_252922_(), pose.m_252943_(), x2, 0.5F + Mth.m_14089_(z) * rb, 0.5F + Mth.m_14031_(z) * rb, 1, 1, r, g, b, alpha);
                vertex(out, pose.m_252922_(), pose.m_252943_(), x2, 0.5F + Mth.m_14089_(a) * rb, 0.5F + Mth.m_14031_(a) * rb, 1, 0, r, g, b, alpha);
                lastVertices += 4;
            }
        }
    }

    private static void spear(VertexConsumer out, PoseStack.Pose pose, float time, boolean reduced) {
        // Two helix strands half a turn apart rise from y -0.40 to 2.25 over 3.7 turns; reduced
        // halves the segments.
        int n = reduced ? 14 : 28;
        for (int strand = 0; strand < 2; strand++) {
            float oldX = 0.0F;
            float oldY = 0.0F;
            float oldZ = 0.0F;
            for (int i = 0; i <= n; i++) {
                float u = (float) i / n;
                float y = -0.40F + u * 2.65F;
                float angle = u * TAU * 3.70F - time * 0.058F + strand * 3.1415927F;
                // Below y 1.30 the radius is 0.058; above it the radius jumps to 0.094 and tapers
                // upward, clamped at 16 percent, so y 2.25 gives about 0.015.
                float radius = y > 1.30F ? 0.094F * Math.max(0.16F, (2.28F - y) / 0.98F) : 0.058F;
                float x = 0.5F + Mth.m_14031_(angle) * radius;
                float z = 0.5F + Mth.m_14089_(angle) * radius;
                if (i > 0) ribbon(out, pose, oldX, oldY, oldZ, x, y, z, strand == 0 ? 0.0045F : 0.0030F,
                        1.0F, strand == 0 ? 0.80F : 0.98F, strand == 0 ? 0.43F : 0.94F, pulse(time + strand * 8.0F, u));
                oldX = x;
                oldY = y;
                oldZ = z;
            }
        }
        int lines = reduced ? 6 : 12;
        // Two straight parallel lines either side of the centre are split into segments so the
        // pulse can vary along them.
        for (int side = -1; side <= 1; side += 2)
            for (int i = 0; i < lines; i++) {
                float u = (float) i / lines;
                float v = (float) (i + 1) / lines;
                ribbon(out, pose, 0.5F + side * 0.035F, -0.18F + u * 1.65F, 0.541F,
                        0.5F + side * 0.035F, -0.18F + v * 1.65F, 0.541F, 0.0022F,
                        1.0F, 0.94F, 0.75F, pulse(time + 19.0F, u));
            }
        int stars = reduced ? 3 : 5;
        for (int i = 0; i < stars; i++) {
            // Stars climb the shaft as time grows, spaced 0.231 apart along it and 2.36 radians
            // apart around the axis.
            float u = fraction(i * 0.231F + time * 0.0022F);
            float angle = time * 0.038F + i * 2.36F;
            star(out, pose, 0.5F + Mth.m_14031_(angle) * 0.081F, -0.12F + u * 2.18F,
                    0.5F + Mth.m_14089_(angle) * 0.081F, 0.018F, 1.0F, 0.94F, 0.76F, 0.88F);
        }
    }

    private static float fraction(float value) {
        return value - Mth.m_14143_(value);
    }

    private static void star(VertexConsumer out, PoseStack.Pose pose, float x, float y, float z, float size, float r, float g, float b, float alpha) {
        ribbon(out, pose, x - size, y, z, x + size, y, z, size * 0.14F, r, g, b, alpha);
        ribbon(out, pose, x, y - size * 1.3F, z, x, y + size * 1.3F, z, size * 0.14F, r, g, b, alpha);
    }

    // Draws a segment as two crossed quads so it stays visible from any angle.
    private static void ribbon(VertexConsumer out, PoseStack.Pose pose, float ax, float ay, float az, float bx, float by, float bz, float width, float r, float g, float b, float alpha) {
        // Callers pass widths before this 1.75 scaling.
        width *= 1.75F;
        float dx = bx - ax;
        float dy = by - ay;
        float dz = bz - az;
        float length = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
        // Zero-length segments draw nothing and add no vertices.
        if (length < 0.00001F) return;
        float planar = Mth.m_14116_(dx * dx + dy * dy);
        // The first offset is the segment's perpendicular within the xy plane, scaled to width; a
        // segment along z alone falls back to an x offset.
        float sx = planar < 0.00001F ? width : -dy * width / planar;
        float sy = planar < 0.00001F ? 0.0F : dx * width / planar;
        quad(out, pose, ax, ay, az, bx, by, bz, sx, sy, 0.0F, r, g, b, alpha);
        // The second offset is the direction crossed with the first offset, divided by length, so
        // it is perpendicular to both at the same width.
        quad(out, pose, ax, ay, az, bx, by, bz, -dz * sy / length, dz * sx / length, (dx * sy - dy * sx) / length, r, g, b, alpha);
    }

    private static void quad(VertexConsumer out, PoseStack.Pose pose, float ax, float ay, float az, float bx, float by, float bz, float sx, float sy, float sz, float r, float g, float b, float alpha) {
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        // Corners run a-s, a+s, b+s, b-s, with texture corners 0 to 1 across and along the
        // segment.
        vertex(out, matrix, normal, ax - sx, ay - sy, az - sz, 0, 0, r, g, b, alpha);
        vertex(out, matrix, normal, ax + sx, ay + sy, az + sz, 0, 1, r, g, b, alpha);
        vertex(out, matrix, normal, bx + sx, by + sy, bz + sz, 1, 1, r, g, b, alpha);
        vertex(out, matrix, normal, bx - sx, by - sy, bz - sz, 1, 0, r, g, b, alpha);
        lastVertices += 4;
    }

    private static void vertex(VertexConsumer out, Matrix4f matrix, Matrix3f normal, float x, float y, float z, float u, float v, float r, float g, float b, float alpha) {
        // Every vertex uses the same packed light 15728880, OverlayTexture.f_118083_, and the
        // normal (0, 0, 1) transformed by the pose.
        out.m_252986_(matrix, x, y, z).m_85950_(r, g, b, alpha)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880).m_252939_(normal, 0, 0, 1).m_5752_();
    }
}
