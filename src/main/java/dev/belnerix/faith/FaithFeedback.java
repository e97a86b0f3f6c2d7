/*
 * Plays a patron's praise or final-recognition cue to one player: a title from a translation key
 * tinted with the patron color, two bursts of colored dust, and a sound. Final recognition holds
 * the title longer, emits more particles and plays louder.
 */
package dev.belnerix.faith;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.joml.Vector3f;

public final class FaithFeedback {
   private FaithFeedback() {
   }

   public static void show(ServerPlayer player, FaithPatron patron, boolean finalRecognition) {
      // For example, patron id "hebe" with finalRecognition gives
      // message.belnerix.faith.hebe.recognition, and otherwise message.belnerix.faith.hebe.praise.
      String key = "message.belnerix.faith." + patron.id + (finalRecognition ? ".recognition" : ".praise");
      // Timing values are fade-in, stay and fade-out in ticks, sent ahead of the title text.
      player.f_8906_
         .m_9829_(
            new ClientboundSetTitlesAnimationPacket(
               10, finalRecognition ? 65 : 45, 20
            )
         );
      player.f_8906_
         .m_9829_(
            new ClientboundSetTitleTextPacket(
               Component.m_237115_(key).m_130938_(style -> style.m_178520_(patron.color))
            )
         );
      // Colors start from a valor or a plain palette. HEBE then replaces both and ARES only its
      // accent, so ARTEMIS is the only patron left on the plain palette unchanged.
      boolean valor = patron == FaithPatron.ACHILLES || patron == FaithPatron.ARES;
      Vector3f main = valor ? new Vector3f(0.85F, 0.58F, 0.2F) : new Vector3f(0.77F, 0.88F, 0.87F);
      Vector3f accent = valor ? new Vector3f(0.65F, 0.08F, 0.035F) : new Vector3f(0.23F, 0.46F, 0.28F);
      if (patron == FaithPatron.HEBE) {
         main = new Vector3f(0.71F, 0.83F, 0.55F);
         accent = new Vector3f(0.93F, 0.76F, 0.57F);
      }

      if (patron == FaithPatron.ARES) {
         accent = new Vector3f(0.75F, 0.04F, 0.04F);
      }

      // Main burst has 10 particles or 5 and the accent burst 5 or 3, both offset 1.0 on the
      // second coordinate.
      int count = finalRecognition ? 10 : 5;
      player.m_284548_()
         .m_8624_(
            player, new DustParticleOptions(main, 0.65F), false, player.m_20185_(), player.m_20186_() + 1.0,
            player.m_20189_(), count, 0.32, 0.45, 0.32, 0.01
         );
      player.m_284548_()
         .m_8624_(
            player, new DustParticleOptions(accent, 0.45F), false, player.m_20185_(), player.m_20186_() + 1.0,
            player.m_20189_(), finalRecognition ? 5 : 3, 0.3, 0.35, 0.3, 0.01
         );
      // Valor patrons get one sound at pitch 0.75, the others a different sound at 1.25.
      player.m_6330_(
         valor ? SoundEvents.f_11668_ : SoundEvents.f_144243_, SoundSource.PLAYERS,
         finalRecognition ? 0.32F : 0.18F, valor ? 0.75F : 1.25F
      );
   }
}
