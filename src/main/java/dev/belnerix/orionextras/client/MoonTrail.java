/*
 * On the END phase of each client tick, spawns one small pale-blue dust particle at each arrow
 * that MoonEyePassive.authorized accepts and whose m_20184_() gives an m_82556_() above 0.01.
 * Nothing is emitted when f_91073_ is null, when m_91104_() is true, or when m_46467_() is not a
 * multiple of 3.
 */
package dev.belnerix.orionextras.client;

import dev.belnerix.orionextras.MoonEyePassive;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class MoonTrail {
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_() || (mc.f_91073_.m_46467_() % 3L) != 0L) return;

        // Only AbstractArrow entities are considered; the other entities returned by m_104735_()
        // are skipped.
        for (var entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof AbstractArrow arrow)) continue;

            if (MoonEyePassive.authorized(arrow)
                    && arrow.m_20184_().m_82556_() > 0.01) {
                // The Vector3f holds red, green and blue as 0.72, 0.85 and 1.0, the size is 0.4,
                // and the velocity is zero so the dust stays where the arrow was.
                mc.f_91073_.m_7106_(new DustParticleOptions(new Vector3f(0.72F, 0.85F, 1.0F), 0.4F),
                        arrow.m_20185_(), arrow.m_20186_(), arrow.m_20189_(), 0.0D, 0.0D, 0.0D);
            }
        }
    }

    private MoonTrail() {
    }
}
