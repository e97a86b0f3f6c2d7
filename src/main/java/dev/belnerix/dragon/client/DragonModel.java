/*
 * Feeds the dragon's geometry, texture and animation files to GeckoLib and layers code-driven
 * motion on top of the keyframed animation. While a beam pose is active, the sampled
 * DragonBeamPose frame fully overrides the listed bones. Otherwise the tail follows the body's yaw
 * through a chain of incremental rotations, and tail, neck and body get sine sway and bobbing.
 */
package dev.belnerix.dragon.client;

import dev.belnerix.dragon.ColchianDragon;
import dev.belnerix.dragon.DragonBeamPose;
import dev.belnerix.dragon.DragonModule;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class DragonModel extends GeoModel<ColchianDragon> {
    @Override public void setCustomAnimations(ColchianDragon dragon, long id, AnimationState<ColchianDragon> state) {
        super.setCustomAnimations(dragon, id, state);
        float partial = state.getPartialTick();
        // Tracking matrices let DragonRenderer read these bones' positions through
        // getLocalPosition after animation.
        getBone("fx_venom").ifPresent(b -> b.setTrackingMatrices(true));
        getBone("socket_mouth").ifPresent(b -> b.setTrackingMatrices(true));
        getBone("head").ifPresent(b -> b.setTrackingMatrices(true));
        if (DragonBeamPose.active(dragon)) {
            getBone("body_core").ifPresent(b -> b.setPosY(0));
            var frame = DragonBeamPose.sample(dragon, partial);
            for (int i = 0; i < DragonBeamPose.BONES.length; i++) {
                int k = i;
                getBone(DragonBeamPose.BONES[i]).ifPresent(b -> {
                    b.setRotX(frame.pitch()[k]);
                    // Only the first bone in BONES takes yaw. Every listed bone takes its own
                    // pitch, and roll is cleared.
                    b.setRotY(k == 0 ? frame.yaw() : 0);
                    b.setRotZ(0);
                });
            }
            // Returning here keeps tail and neck sway and the body bob off while the beam pose
            // holds.
            return;
        }
        double time = dragon.f_19797_ + partial;
        float weight = dragon.motionWeight(partial);
        float previous = 0;
        for (int i = 1; i <= 25; i++) {
            // Each tail bone compares bodyYaw sampled at 2i (capped at 50) with the current yaw,
            // clamped to ±36 degrees and scaled by 0.62. A 20 degree difference becomes 12.4.
            float offset = Mth.m_14036_(Mth.m_14177_(dragon.bodyYaw(Math.min(50, i * 2)) - dragon.m_146908_()), -36, 36) * 0.62F;
            // Tail bones are chained, so each one adds only its increment over the previous bone.
            // The accumulated rotation then reaches the full offset at that bone.
            float local = offset - previous;
            int k = i;
            getBone(String.format(Locale.ROOT, "tail_%02d", i)).ifPresent(b ->
                    b.setRotY(b.getRotY() + local * 3.1415927F / 180 + (float) Math.sin(dragon.stride(partial) - k * 0.38) * 0.018F * weight));
            previous = offset;
        }
        for (int i = 1; i <= 7; i++) {
            int k = i;
            getBone(String.format(Locale.ROOT, "neck_%02d", i)).ifPresent(b -> b.setRotY(b.getRotY() + (float) Math.sin(dragon.stride(partial) - k * 0.45) * 0.012F * weight));
        }
        // The body rises and falls up to 0.2 units on a slow sine of age.
        getBone("body_core").ifPresent(b -> b.setPosY((float) Math.sin(time * 0.055) * 0.2F));
    }

    @Override public ResourceLocation getModelResource(ColchianDragon dragon) { return DragonModule.id("geo/colchian_dragon.geo.json"); }
    @Override public ResourceLocation getTextureResource(ColchianDragon dragon) { return DragonModule.id("textures/entity/colchian_dragon.png"); }

    @Override
    public ResourceLocation[] getAnimationResourceFallbacks(ColchianDragon dragon) {
        // The combat animation file serves as the fallback source of animations.
        return new ResourceLocation[] { DragonModule.id("animations/colchian_dragon_combat.animation.json") };
    }

    @Override public ResourceLocation getAnimationResource(ColchianDragon dragon) {
        return DragonModule.id("animations/colchian_dragon.animation.json");
    }
}
