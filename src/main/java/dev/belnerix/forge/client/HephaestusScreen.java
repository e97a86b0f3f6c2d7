/*
 * Draws the divine forge screen as a 224×266 textured panel that shrinks to fit small windows,
 * keeping an 8-pixel margin. The left and top offsets are computed in unscaled units, so the panel
 * stays centered once the pose is scaled. The render and mouse overrides share panelScale and
 * divide screen coordinates by it, so slots, hovering and clicks line up with the scaled drawing.
 * The background pass draws the art and a progress bar from the menu's percentage. The label pass
 * writes translated captions and one status line chosen from the items in slot 0 and slot 3.
 */
package dev.belnerix.forge.client;

import dev.belnerix.ModItems;
import dev.belnerix.cornucopia.CornucopiaData;
import dev.belnerix.forge.DivineForgeProgress;
import dev.belnerix.forge.HephaestusMenu;
import dev.belnerix.heracles.HeraclesForge;
import dev.belnerix.hermes.HermesForge;
import dev.belnerix.media.client.ReadingFonts;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * panelScale stays at 1 until init recomputes it, and it is never above 1, so the panel is only
 * ever shrunk.
 */
public final class HephaestusScreen extends AbstractContainerScreen<HephaestusMenu> { public static final ResourceLocation TEXTURE=new ResourceLocation("belnerix","textures/gui/hephaestus_forge_art.png"); private float panelScale=1f; public float panelScale(){return panelScale;}
 /**
  * tr adds the "gui.belnerix.forge." prefix to each key and wraps the result in the body reading
  * font.
  */
 public HephaestusScreen(HephaestusMenu m,Inventory i,Component t){super(m,i,t);f_97726_=224;f_97727_=266;} private static Component tr(String k){return ReadingFonts.body(Component.m_237115_("gui.belnerix.forge."+k));}
 // The panel is scaled down to fit small windows; mouse input is mapped back into panel space below.
 @Override protected void m_7856_(){super.m_7856_();panelScale=Math.min(1f,Math.min((f_96543_-8f)/f_97726_,(f_96544_-8f)/f_97727_));f_97735_=Math.round(((f_96543_/panelScale)-f_97726_)/2f);f_97736_=Math.round(((f_96544_/panelScale)-f_97727_)/2f);Button b=new Button(f_97735_+74,f_97736_+131,118,18,tr("start"),x->{},s->s.get()){@Override public void m_87963_(GuiGraphics g,int mx,int my,float delta){}};b.f_93623_=false;m_142416_(b);}
 /**
  * The background is drawn before the scale is pushed, so it still covers the whole window.
  * Example: in a 400×220 window the scale is (220-8)/266 ≈ 0.797, and a mouse at y=100 becomes
  * about 125 in panel space for hover and tooltip checks. The pop undoes the scale for later
  * drawing.
  */
 @Override public void m_88315_(GuiGraphics g,int mx,int my,float t){m_280273_(g);int vx=(int)(mx/panelScale),vy=(int)(my/panelScale);g.m_280168_().m_85836_();g.m_280168_().m_85841_(panelScale,panelScale,1f);super.m_88315_(g,vx,vy,t);m_280072_(g,vx,vy);g.m_280168_().m_85849_();}
 /**
  * Click positions are divided by the same factor as rendering, so a click lands on the slot drawn
  * under it.
  */
 @Override public boolean m_6375_(double x,double y,int b){return super.m_6375_(x/panelScale,y/panelScale,b);}
 @Override public boolean m_6348_(double x,double y,int b){return super.m_6348_(x/panelScale,y/panelScale,b);}
 /**
  * Drag deltas are scaled as well, because they are distances in screen space.
  */
 @Override public boolean m_7979_(double x,double y,int b,double dx,double dy){return super.m_7979_(x/panelScale,y/panelScale,b,dx/panelScale,dy/panelScale);}
 /**
  * Only the position is scaled; the scroll amount is not a distance.
  */
 @Override public boolean m_6050_(double x,double y,double delta){return super.m_6050_(x/panelScale,y/panelScale,delta);}
 /**
  * Stretches the whole 1151×1367 texture into the panel size. The bar width is 111 × percent / 100
  * with integer division, so 50% gives 55 pixels. It draws a 7-pixel dark fill with a 2-pixel
  * bright strip on top, and nothing at all when the width is 0.
  */
 @SuppressWarnings("deprecation") @Override protected void m_7286_(GuiGraphics g,float t,int mx,int my){g.m_280246_(1,1,1,1);g.m_280411_(TEXTURE,f_97735_,f_97736_,f_97726_,f_97727_,0,0,1151,1367,1151,1367);int w=111*f_97732_.progressPercent()/100;if(w>0){g.m_280509_(f_97735_+82,f_97736_+109,f_97735_+82+w,f_97736_+116,0xDFB55B25);g.m_280509_(f_97735_+82,f_97736_+109,f_97735_+82+w,f_97736_+111,0xFFFFBB57);} }
 /**
  * The scale shrinks text only when it is wider than limit. Math.max(1, …) avoids dividing by zero
  * on empty text. Example: text 100 wide with limit 50 is drawn at 0.5. Translating to cx and
  * drawing at minus half the width centers the text.
  */
 private void centered(GuiGraphics g,Component s,int cx,int y,int color,float limit){float scale=Math.min(1f,limit/Math.max(1,f_96547_.m_92852_(s)));g.m_280168_().m_85836_();g.m_280168_().m_252880_(cx,y,0);g.m_280168_().m_85841_(scale,scale,1);g.m_280614_(f_96547_,s,-f_96547_.m_92852_(s)/2,0,color,false);g.m_280168_().m_85849_();}
 /**
  * Coordinates here are relative to the panel's top-left corner, because the container screen
  * translates to the panel offset before drawing labels.
  */
 @Override protected void m_280003_(GuiGraphics g,int mx,int my){centered(g,ReadingFonts.heading(f_96539_),112,12,0xFFE4B8,140);centered(g,tr("weapon"),50,43,0xE2C797,50);centered(g,tr("material"),112,43,0xE2C797,50);centered(g,tr("output"),174,43,0xE2C797,54);centered(g,ReadingFonts.heading(Component.m_237113_("+")),81,69,0xB58750,14);centered(g,Component.m_237113_("➜"),143,69,0xBF622C,15);centered(g,tr("fuel"),56,94,0xBDA77F,38);
 // Shows the "forging" caption while the menu reports canStart, and "start" otherwise.
 centered(g,Component.m_237113_(f_97732_.progressPercent()+"%"),134,109,0xBFB29A,38);centered(g,tr(f_97732_.canStart()?"forging":"start"),133,136,0xA89171,108);
 // Only the first matching case draws a status line at y=87, checked in this order: replica input,
 // replica result, Hermes input, finished boots, Cornucopia upgrade, Heracles input, Heracles
 // outputs. If none match, no status line appears. The step line shows the stage and the roman
 // numeral of level + 1, so level 2 shows roman(3).
 ItemStack input=f_97732_.m_38853_(0).m_7993_(),result=f_97732_.m_38853_(3).m_7993_();if(DivineForgeProgress.isReplica(input))centered(g,Component.m_237110_("gui.belnerix.forge.step",new Object[]{DivineForgeProgress.stage(input),DivineForgeProgress.roman(DivineForgeProgress.level(input)+1)}),134,87,0xE2C797,115);else if(DivineForgeProgress.isReplica(result))centered(g,Component.m_237110_("gui.belnerix.forge.done",new Object[]{DivineForgeProgress.stage(result)}),134,87,0xE2C797,115);else if(HermesForge.input(input))centered(g,tr("hermes_upgrade"),134,87,0xD2A763,115);
 else if(result.m_150930_(ModItems.IMPERVIOUS_HERMES_WINGED_BOOTS.get()))centered(g,tr("hermes_done"),134,87,0xD2A763,115);
 else if(CornucopiaData.upgradable(input))centered(g,Component.m_237110_("gui.belnerix.forge.cornucopia_material",new Object[]{(new ItemStack(CornucopiaData.nextMaterial(input))).m_41786_()}),134,87,0xD2A763,115);
 else if(HeraclesForge.input(input))centered(g,tr(HeraclesForge.upgrade(input)?"heracles_upgrade":input.m_150930_(ModItems.IMMORTAL_HEAD_CRYSTAL.get())?"heracles_venom":"heracles_arrow"),134,87,0xA9C56A,115);
 else if(result.m_150930_(ModItems.FLOWING_HYDRA_VENOM_BUCKET.get())||result.m_150930_(ModItems.HERACLES_POISON_ARROW.get())||result.m_150930_(ModItems.UNSTOPPABLE_HERACLES_POISON_ARROW.get()))centered(g,tr(result.m_150930_(ModItems.UNSTOPPABLE_HERACLES_POISON_ARROW.get())?"heracles_upgrade_done":"heracles_done"),134,87,0xA9C56A,115);g.m_280614_(f_96547_,tr("inventory"),24,156,0xE0C8A0,false);} }
