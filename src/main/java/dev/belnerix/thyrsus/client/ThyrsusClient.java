/*
 * Client-side hooks: item render extensions share one lazily built ThyrsusRenderer, and a received
 * status message is passed with the client's player to ThyrsusText.mirror.
 */
package dev.belnerix.thyrsus.client;

import dev.belnerix.thyrsus.ThyrsusNetwork;
import dev.belnerix.thyrsus.ThyrsusText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class ThyrsusClient {
   private static ThyrsusRenderer renderer;

   public static IClientItemExtensions extensions() {
      return new IClientItemExtensions() {
         @Override
         public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            // Built on the first request, then reused by every extensions object, since the field
            // is static.
            if (renderer == null) {
               renderer = new ThyrsusRenderer();
            }
            return renderer;
         }
      };
   }

   public static void receive(ThyrsusNetwork.Status msg) {
      ThyrsusText.mirror(msg, Minecraft.m_91087_().f_91074_);
   }

   private ThyrsusClient() {
   }
}
