/*
 * Plays the feedback for an awakening. Dust in two colours appears at the player's eyes and one
 * block above their position, a sound plays at their block, and two translatable messages go out,
 * the second on the action bar. The player is also granted the "awakened" criterion of the
 * belnerix:dionysus_emissary advancement when the server has it loaded.
 */
package dev.belnerix.thyrsus;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ThyrsusEffects {
    public static void cue(ServerLevel level, Vec3 at, int color, int count) {
        DustParticleOptions particle = new DustParticleOptions(new Vector3f(
                ((color >> 16) & 255) / 255.0F,
                ((color >> 8) & 255) / 255.0F,
                (color & 255) / 255.0F), 1.0F);
        // Spawns count particles scattered 0.3 blocks on each axis with speed 0.01.
        level.m_8767_(particle, at.f_82479_, at.f_82480_, at.f_82481_,
                count, 0.3, 0.3, 0.3, 0.01);
    }

    public static void awakened(ServerPlayer player) {
        cue(player.m_284548_(), player.m_146892_(), 0xc451b5, 12);
        cue(player.m_284548_(), player.m_20182_().m_82520_(0.0, 1.0, 0.0), 0xe5bb64, 12);
        player.m_284548_().m_5594_(
                null, player.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 0.65F, 0.65F);
        player.m_5661_(Component.m_237115_("message.belnerix.thyrsus.awaken.first"), false);
        player.m_5661_(Component.m_237115_("message.belnerix.thyrsus.awaken.second"), true);

        Advancement emissary = player.f_8924_.m_129889_().m_136041_(
                new ResourceLocation("belnerix", "dionysus_emissary"));
        // A missing advancement is skipped silently, so the particles, sound and messages still
        // happen.
        if (emissary != null) {
            player.m_8960_().m_135988_(emissary, "awakened");
        }
    }

    private ThyrsusEffects() {
    }
}
