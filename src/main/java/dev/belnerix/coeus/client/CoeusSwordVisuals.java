/*
 * Draws the client-side sword attack of each nearby, visible Coeus boss in the SWORD state, once
 * per frame after particles. The world handler picks the bosses, moves the shared pose to each one
 * and calls render. render reads timing and targets from the boss's visual tag. It then layers a
 * palm seal, four watching eyes, per-target warning seals and rising blades on a timeline measured
 * in ticks since StateStart. All geometry goes through one private buffer source, which is flushed
 * after each boss.
 */
package dev.belnerix.coeus.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.belnerix.client.FxRenderTypes;
import dev.belnerix.coeus.CoeusEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class CoeusSwordVisuals {
    /**
     * Private batch backed by a 262,144-byte builder; world() draws it out after every boss, so
     * nothing is held across bosses or frames.
     */
    private static final MultiBufferSource.BufferSource WORLD =
            MultiBufferSource.m_109898_(new BufferBuilder(262_144));
    /**
     * Redirects ENTITY_GLOW to GLOW and ENTITY_SCAR to SHADE and passes every other type through
     * unchanged, so helpers that ask for ENTITY_GLOW, like the eye stars, land in GLOW.
     */
    private static final MultiBufferSource MATERIALS = type ->
            WORLD.m_6299_(type == FxRenderTypes.ENTITY_GLOW ? FxRenderTypes.GLOW
                    : type == FxRenderTypes.ENTITY_SCAR ? FxRenderTypes.SHADE : type);
    /**
     * Number of watching eyes drawn during the current frame.
     */
    public static int renderedEyes;

    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        renderedEyes = 0;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof CoeusEntity boss)) continue;
            // Skips bosses not in SWORD, removed ones, those 160 or more blocks away (25,600 is
            // 160 squared), and those whose box, grown by 72 blocks on every side, is outside the
            // view frustum.
            if (!boss.visual().m_128461_("State").equals("SWORD") || boss.m_213877_()
                    || camera.m_82557_(boss.m_20182_()) >= 25_600.0
                    || !event.getFrustum().m_113029_(boss.m_20191_().m_82400_(72.0))) continue;
            // Interpolated boss position relative to the camera; everything in render is built in
            // this boss-centred frame.
            Vec3 relative = boss.m_20318_(event.getPartialTick()).m_82546_(camera);
            pose.m_85836_();
            pose.m_85837_(relative.f_82479_, relative.f_82480_, relative.f_82481_);
            // The finally block flushes the batch and pops the pose even if rendering throws,
            // keeping the shared PoseStack balanced for later stages.
            try { render(boss, pose, MATERIALS, event.getPartialTick()); }
            finally { WORLD.m_109911_(); pose.m_85849_(); }
        }
    }

    private static void render(CoeusEntity boss, PoseStack pose, MultiBufferSource buffers, float partial) {
        CompoundTag visual = boss.visual();
        if (!visual.m_128461_("State").equals("SWORD")) return;
        // Ticks since the SWORD state began, including the partial tick for smooth motion.
        double age = (double) boss.m_9236_().m_46467_() + partial - visual.m_128454_("StateStart");
        // Fades in over ages 10 to 25 and out over 94 to 110; e.g. age 17.5 gives 0.5, age 60
        // gives 1, age 102 gives 0.5, and before 10 or after 110 the method returns early.
        float alpha = (float) Math.min(1.0, Math.min(Math.max(0.0, (age - 10.0) / 15.0), (110.0 - age) / 16.0));
        if (alpha <= 0.0F) return;
        // Camera position in the same boss-relative frame, passed on to the helpers.
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82546_(boss.m_20318_(partial));
        // Palm offset turned about the vertical axis by the boss's yaw so the seal follows its
        // facing; the seal radius grows from 0 at age 10 to 6.2 at age 28.
        Vec3 palm = new Vec3(-0.85, 0.12, 1.42).m_82524_((float) Math.toRadians(-boss.m_146908_()));
        CoeusRitualVisuals.seal(pose, buffers, camera, palm, new Vec3(0.0, 1.0, 0.0),
                6.2 * Mth.m_14008_((age - 10.0) / 18.0, 0.0, 1.0), age, alpha);
        ListTag targets = visual.m_128437_("SwordTargets", 10);
        if (targets.isEmpty()) return;
        CompoundTag target = targets.m_128728_(0);
        // Eyes look one block above the first target's stored position; if an entity with that id
        // is still loaded, its live interpolated offset from the boss replaces it.
        Vec3 look = new Vec3(target.m_128459_("X"), target.m_128459_("Y") + 1.0, target.m_128459_("Z"));
        Entity live = boss.m_9236_().m_6815_(target.m_128451_("Id"));
        if (live != null) look = live.m_20318_(partial).m_82546_(boss.m_20318_(partial)).m_82520_(0.0, 1.0, 0.0);
        // Eyes fade in over ages 22 to 38, on top of the overall alpha.
        float eyes = alpha * (float) Mth.m_14008_((age - 22.0) / 16.0, 0.0, 1.0);
        if (eyes > 0.0F) for (int i = 0; i < 4; i++) {
            // Four eyes circle the boss high above, all looking at the first target.
            double angle = Math.PI / 4.0 + i * Math.PI * 0.5;
            // Eyes sit on a 22-block circle at 45, 135, 225 and 315 degrees, alternating 25 and 28
            // blocks up, each drawn with radius 16.
            Vec3 center = new Vec3(Math.cos(angle) * 22.0, 25 + i % 2 * 3, Math.sin(angle) * 22.0);
            CoeusWatchingEye.draw(pose, buffers, camera, center, look, 16.0, age, i, eyes);
            renderedEyes++;
        }
        for (int i = 0; i < targets.size(); i++) {
            CompoundTag tag = targets.m_128728_(i);
            Vec3 foot = new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"));
            Entity entity = boss.m_9236_().m_6815_(tag.m_128451_("Id"));
            // Same fallback as the look point, but without the one-block lift, so the seal and
            // blade sit at the target's feet.
            if (entity != null) foot = entity.m_20318_(partial).m_82546_(boss.m_20318_(partial));
            // Ground seals fade in over ages 52 to 64, spin at twice the age rate and are lifted
            // 0.035 so they sit just above the ground.
            float warning = alpha * (float) Mth.m_14008_((age - 52.0) / 12.0, 0.0, 1.0);
            if (warning > 0.0F) {
                CoeusRitualVisuals.seal(pose, buffers, camera, foot.m_82520_(0.0, 0.035, 0.0),
                        new Vec3(0.0, 1.0, 0.0), 1.9, age * 2.0, warning);
            }
            // Blades rise over ages 77 to 84 to a full 12 blocks; at age 80.5 rise is 0.5, so the
            // blade is 6 high.
            double rise = Mth.m_14008_((age - 77.0) / 7.0, 0.0, 1.0);
            if (rise > 0.0) CoeusBladeVisuals.draw(pose, buffers, camera, foot, 12.0 * rise, age, alpha);
        }
    }

    private CoeusSwordVisuals() {}
}
