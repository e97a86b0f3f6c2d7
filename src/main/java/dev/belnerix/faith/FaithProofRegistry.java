/*
 * Subscribes to the mod event bus and, during item registration, creates the ARES and HEBE proof
 * items and registers them as belnerix:proof_of_war and belnerix:proof_of_vitality.
 */
package dev.belnerix.faith;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(
   modid = "belnerix",
   bus = Mod.EventBusSubscriber.Bus.MOD
)
public final class FaithProofRegistry {
   /**
    * Both stay null until the event runs, and FaithPatron.proof returns them directly.
    */
   public static FaithProofItem PROOF_OF_WAR;
   public static FaithProofItem PROOF_OF_VITALITY;

   private FaithProofRegistry() {
   }

   @SubscribeEvent
   public static void register(RegisterEvent event) {
      // The consumer runs only for the items registry, so the instances are created there and not
      // when the class loads.
      event.register(
         ForgeRegistries.Keys.ITEMS,
         helper -> {
            PROOF_OF_WAR = new FaithProofItem(FaithPatron.ARES);
            PROOF_OF_VITALITY = new FaithProofItem(FaithPatron.HEBE);
            helper.register(new ResourceLocation("belnerix", "proof_of_war"), PROOF_OF_WAR);
            helper.register(new ResourceLocation("belnerix", "proof_of_vitality"), PROOF_OF_VITALITY);
         }
      );
   }
}
