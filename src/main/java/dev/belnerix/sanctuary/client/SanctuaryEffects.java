/*
 * Client visuals for the sanctuary dimension. The mod-bus register handler installs one
 * SanctuaryEffects under SanctuaryKeys.ID. Its overrides tint sky colours. They also drop the
 * m_108871_ value from 158 to 72 and lift a lightmap floor, but only while the player stands in
 * one of five olympus_continent entries. The nested Fog class listens on the Forge bus and, in
 * SanctuaryKeys.LEVEL with camera fog type NONE, shifts fog colour and pushes terrain fog back by
 * camera height.
 */
package dev.belnerix.sanctuary.client;

import dev.belnerix.sanctuary.SanctuaryKeys;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/** Sky, fog, and colour treatment for Olympus. */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SanctuaryEffects extends DimensionSpecialEffects {

    public SanctuaryEffects() {
        // 158 is also the value m_108871_ falls back to.
        super(158.0F, true, SkyType.NORMAL, false, false);
    }

    @Override
    public float m_108871_() {
        Minecraft mc = Minecraft.m_91087_();
        // A missing level or player gives 158; otherwise the entry at the player's block position
        // is looked up once per key, and a match with any of the five gives 72.
        return mc.f_91073_ != null && mc.f_91074_ != null && (mc.f_91073_.m_204166_(mc.f_91074_.m_20183_()).m_203373_(new ResourceLocation("belnerix", "olympus_continent_v2")) || mc.f_91073_.m_204166_(mc.f_91074_.m_20183_()).m_203373_(new ResourceLocation("belnerix", "olympus_continent_v3")) || mc.f_91073_.m_204166_(mc.f_91074_.m_20183_()).m_203373_(new ResourceLocation("belnerix", "olympus_continent_v4")) || mc.f_91073_.m_204166_(mc.f_91074_.m_20183_()).m_203373_(new ResourceLocation("belnerix", "olympus_continent_v5")) || mc.f_91073_.m_204166_(mc.f_91074_.m_20183_()).m_203373_(new ResourceLocation("belnerix", "olympus_continent_v6"))) ? 72.0F : 158.0F;
    }

    @Override
    public Vec3 m_5927_(Vec3 color, float daylight) {
        // Daylight 0..1 maps onto 0.14..1.0; at daylight 0.5 light is 0.57, giving channel
        // multipliers 0.5586, 0.57 and 0.5814.
        double light = daylight * 0.86D + 0.14D;
        return color.m_82542_(light * 0.98D, light, light * 1.02D);
    }

    @Override
    public float[] m_7518_(float time, float partialTicks) {
        float[] color = super.m_7518_(time, partialTicks);
        if (color == null) return null;
        // Each channel keeps 35% of its value over a warm offset, so red spans 0.468 to 0.818 for
        // inputs 0 to 1; the array from super is edited and returned.
        color[0] = color[0] * 0.35F + 0.468F;
        color[1] = color[1] * 0.35F + 0.42249995F;
        color[2] = color[2] * 0.35F + 0.325F;
        color[3] *= 0.55F;
        return color;
    }

    @Override
    public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken, float blockFlicker, float skyLight, int blockLight, int skyIndex, Vector3f color) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !(level.m_204166_(mc.f_91074_.m_20183_()).m_203373_(new ResourceLocation("belnerix", "olympus_continent_v2")) || level.m_204166_(mc.f_91074_.m_20183_()).m_203373_(new ResourceLocation("belnerix", "olympus_continent_v3")) || level.m_204166_(mc.f_91074_.m_20183_()).m_203373_(new ResourceLocation("belnerix", "olympus_continent_v4")) || level.m_204166_(mc.f_91074_.m_20183_()).m_203373_(new ResourceLocation("belnerix", "olympus_continent_v5")) || level.m_204166_(mc.f_91074_.m_20183_()).m_203373_(new ResourceLocation("belnerix", "olympus_continent_v6")))) return;
        // Cosine of the m_46942_ fraction over a full turn, clamped at 0: fraction 0 gives 1, and
        // 0.25 to 0.75 give 0, so floor runs from 0.09 to 0.19.
        float day = Math.max(0.0F, (float)Math.cos(level.m_46942_(partialTicks) * Math.PI * 2.0D));
        float floor = 0.09F + 0.10F * day;
        // With either checked effect, the game's colour is left as it is.
        if (mc.f_91074_.m_21023_(MobEffects.f_216964_) || mc.f_91074_.m_21023_(MobEffects.f_19610_)) return;
        // Channels only rise, to at least floor, with red 1% and blue 1.5% higher; at day 1 the
        // minimums are 0.1919, 0.19 and 0.19285.
        color.set(Math.max(color.x(), floor * 1.01F), Math.max(color.y(), floor), Math.max(color.z(), floor * 1.015F));
    }

    @Override
    public boolean m_5781_(int x, int z) {
        return false;
    }

    @SubscribeEvent
    public static void register(RegisterDimensionSpecialEffectsEvent event) {
        event.register(SanctuaryKeys.ID, new SanctuaryEffects());
    }

    /**
     * With no bus argument this class subscribes on the Forge bus, where the viewport fog events
     * fire.
     */
    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
    public static final class Fog {
        @SubscribeEvent
        public static void color(ViewportEvent.ComputeFogColor event) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().equals(SanctuaryKeys.LEVEL) || event.getCamera().m_167685_() != FogType.NONE) return;
            // Camera y 120 to 320 maps to h 0 to 1; at h 0.5 red, green and blue scale by 0.97,
            // 0.99 and 1.04, and blue, the only boosted channel, is capped at 1.
            float h = (float)Math.max(0.0D, Math.min(1.0D, (event.getCamera().m_90583_().f_82480_ - 120.0D) / 200.0D));
            event.setRed(event.getRed() * (0.94F + 0.06F * h));
            event.setGreen(event.getGreen() * (0.98F + 0.02F * h));
            event.setBlue(Math.min(1.0F, event.getBlue() * (1.06F - 0.04F * h)));
        }

        @SubscribeEvent
        public static void fog(ViewportEvent.RenderFog event) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().equals(SanctuaryKeys.LEVEL) || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN || event.getCamera().m_167685_() != FogType.NONE) return;
            if (mc.f_91074_ != null && (mc.f_91074_.m_21023_(MobEffects.f_19610_) || mc.f_91074_.m_21023_(MobEffects.f_216964_))) return;
            float height = (float)Math.max(0.0D, Math.min(1.0D, (event.getCamera().m_90583_().f_82480_ - 125.0D) / 180.0D));
            float far = event.getFarPlaneDistance();
            // Near is 78% of far at low height and 88% at the top, at least 8 and at most 94% of
            // far; far 192 at height 0.5 gives 159.36.
            event.setNearPlaneDistance(Math.min(far * 0.94F, Math.max(8.0F, far * (0.78F + 0.10F * height))));
            // Cancelling makes Forge apply the changed near distance.
            event.setCanceled(true);
        }
    }
}
