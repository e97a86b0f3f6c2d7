/*
 * Watches loaded Coeus entities each tick and opens the choice screen when one names the local
 * player and carries a dialogue token not yet opened in this level. Only one screen opens per
 * token, and the remembered token resets when the level changes.
 */
package dev.belnerix.coeus.client;

import dev.belnerix.coeus.CoeusEntity;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class CoeusConversation {
    private static Object world; private static UUID opened;
    /**
     * Nothing is checked while any screen is open. The first matching entity opens its screen and
     * ends the scan, so a token seen again later does not reopen it.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) { if (event.phase != TickEvent.Phase.END) return; Minecraft mc=Minecraft.m_91087_(); if (mc.f_91073_ != world) { world=mc.f_91073_; opened=null; } if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null) return; for (Entity entity : mc.f_91073_.m_104735_()) if (entity instanceof CoeusEntity coeus) { CompoundTag n=coeus.visual(); if (!n.m_128403_("DialogueToken") || !n.m_128403_("DialoguePlayer") || !mc.f_91074_.m_20148_().equals(n.m_128342_("DialoguePlayer"))) continue; UUID id=n.m_128342_("DialogueToken"); if (!id.equals(opened)) { opened=id; mc.m_91152_(new CoeusChoiceScreen(coeus,id)); return; } } }
    private CoeusConversation() {}
}
