/*
 * Draws the bronze intro dialogue on the client after the GUI renders. It picks the nearest
 * non-Ade AloEntity whose bronze age lies inside its branch's dialogue window, with an m_20280_
 * value below 2304. Line and speaker come from BronzeIntro's own helpers, so the panel matches the
 * chat messages.
 */
package dev.belnerix.bronze;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.dialogue.client.DialoguePanel;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="belnerix",value=Dist.CLIENT)
public final class BronzePresentation {
    @SubscribeEvent public static void draw(RenderGuiEvent.Post event){Minecraft mc=Minecraft.m_91087_();if(mc.f_91074_==null||mc.f_91073_==null||mc.f_91066_.f_92062_)return;AloEntity focus=null;double best=2304.0;for(Entity entity:mc.f_91073_.m_104735_())if(entity instanceof AloEntity alo&&!alo.isAde()&&alo.bronzeAge()>=0&&alo.bronzeAge()<BronzeIntro.count(alo.bronzeBranch())*BronzeIntro.LINE_TICKS){double distance=mc.f_91074_.m_20280_(alo);if(distance<best){best=distance;focus=alo;}}if(focus==null)return;int branch=focus.bronzeBranch(),line=focus.bronzeAge()/BronzeIntro.LINE_TICKS;DialoguePanel.draw(event.getGuiGraphics(),Component.m_237115_(BronzeIntro.speakerAde(branch,line)?"entity.belnerix.ade_afterimage":"entity.belnerix.alo_afterimage"),Component.m_237115_(BronzeIntro.line(branch,line)),0);}
}
