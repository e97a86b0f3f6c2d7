/*
 * Draws a vertical stack of themed boss health bars and hides the vanilla boss bars it replaces.
 * bars() collects entries from the Kyknos, twins, Hydra and Orion HUD lists, then walks the
 * vanilla boss events and turns trial states, the Coeus bar and other mod-keyed bars into Bar
 * records, each gated by combat state. render places the stack below any vanilla bars still drawn,
 * and draw paints each one as a title plus one textured quad through the redrawn_boss_health
 * shader, whose uniforms carry the theme's atlas regions and up to 16 health ratios. The cancel
 * listener suppresses vanilla drawing of the same bars, and Registration loads the shader and adds
 * the overlay.
 */
package dev.belnerix.bosshud.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.bosshud.BossHudConfig;
import dev.belnerix.bosshud.TrialBossBars;
import dev.belnerix.hydra.HydraEntity;
import dev.belnerix.hydra.HydraHud;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.media.client.KyknosHud;
import dev.belnerix.media.mixin.BossOverlayAccessor;
import dev.belnerix.orion.OrionEntity;
import dev.belnerix.orionextras.client.OrionHud;
import dev.belnerix.protection.GuardLife;
import dev.belnerix.twins.client.TwinsHud;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class CompactBossHud {
    /**
     * WIDTH caps bar width, ROW is the vertical step per bar, and TOP is the first bar's offset
     * from the screen top.
     */
    public static final boolean ENABLED = true; public static final int WIDTH = 224, ROW = 48, TOP = 3;
    /**
     * Filled by Registration.shaders; render draws nothing until the redrawn_boss_health key is
     * present.
     */
    private static final Map<String, ShaderInstance> SHADERS = new HashMap<>();
    /**
     * Textures whose filtering has already been set, so that call runs once per texture until the
     * next shader registration.
     */
    private static final Set<ResourceLocation> FILTERED = new HashSet<>();
    /**
     * renderedBars is reset on every render call; lastWidth and lastBottom are only updated when
     * at least one bar was collected.
     */
    public static int renderedBars; public static float lastWidth, lastBottom;

    /**
     * hp holds 0..1 ratios, one per shader segment; kind selects the trial theme or the Kyknos
     * mode; id is the boss bar UUID, or null for Kyknos.
     */
    private record Bar(Component name, String style, float[] hp, int kind, boolean sleepy, UUID id) {}
    private static ResourceLocation id(String p) { return new ResourceLocation("belnerix", p); }
    private static ResourceLocation tex(String p) { return id("textures/gui/" + p + ".png"); }
    /**
     * GuardLife health divided by the entity's m_21233_ value, clamped to 0..1.
     */
    private static float ratio(LivingEntity e) { return Mth.m_14036_(GuardLife.health(e) / e.m_21233_(), 0F, 1F); }
    private static List<Bar> bars() {
        Minecraft mc = Minecraft.m_91087_(); List<Bar> out = new ArrayList<>();
        // No bars when there is no level or player, or when either of the player checks fails.
        if(mc.f_91073_==null || mc.f_91074_==null || !mc.f_91074_.m_6084_() || mc.f_91074_.m_5833_()) return out;
        // Kyknos gets a fixed name and subtitle, and its rage value from poseState becomes kind,
        // which draw turns into shader mode 2 when it is 1.
        for(KyknosFighter b:KyknosHud.visible()) if(BossHudCombatState.visible(b)) out.add(new Bar(Component.m_237115_("gui.belnerix.kyknos.name").m_130946_(" · ").m_7220_(Component.m_237115_("gui.belnerix.kyknos.subtitle")),"kyknos",new float[]{ratio(b)},b.poseState().rage(),false,null));
        // A pair shows if either twin is visible. A missing twin's ratio comes from the other's
        // brotherHealth, floored at 0, and the bar id is taken from whichever twin exists.
        for(TwinsHud.Pair p : TwinsHud.visible()){ AloEntity a=p.alo(),d=p.ade(); if(!BossHudCombatState.visible(a)&&!BossHudCombatState.visible(d))continue; float ah=a!=null?ratio(a):Math.max(0,d.brotherHealth()),dh=d!=null?ratio(d):Math.max(0,a.brotherHealth()); out.add(new Bar(Component.m_237115_("entity.belnerix.alo_afterimage").m_130946_(" · ").m_7220_(Component.m_237115_("entity.belnerix.ade_afterimage")),"twins_health",new float[]{ah,dh},0,false,a!=null?a.hudBossId():d.hudBossId()));}
        for(HydraEntity b:HydraHud.visible()) if(BossHudCombatState.visible(b)) out.add(new Bar(b.m_5446_(),"hydra_health",new float[]{ratio(b)},0,false,b.hudBossId()));
        for(OrionEntity b:OrionHud.active()) if(BossHudCombatState.visible(b)) out.add(new Bar(b.m_5446_(),"orion",new float[]{ratio(b)},0,false,b.hudBossId()));
        // Vanilla boss events keyed by bar UUID, read through the overlay accessor.
        for(var entry:((BossOverlayAccessor)mc.f_91065_.m_93090_()).media$bossEvents().entrySet()){
            TrialBossBars.State s=TrialBossHud.compactState(entry.getKey()); var e=entry.getValue();
            // A bar named with a trial key but with no trial state is skipped when the config
            // hides bosses that are not engaged.
            if(s==null && BossHudCombatState.trial(e.m_18861_()) && !BossHudConfig.show(false)) continue;
            if(s!=null){
                if(!BossHudConfig.show(s.engaged())) continue;
                // Each segment ratio is copied; drowsy later switches the dragon theme into shader
                // mode 3.
                int k=s.kind(); float[] hp=new float[s.health().length]; for(int i=0;i<hp.length;i++)hp[i]=s.ratio(i); out.add(new Bar(e.m_18861_(),"trial_boss_health",hp,k,s.drowsy(),entry.getKey())); continue;
            }
            // Coeus is matched by its resolved display text, not by key, so an event whose text
            // equals the translated name is taken.
            if ( e.m_18861_().getString().equals(Component.m_237115_("entity.belnerix.coeus_true_incarnation").getString())) {
                if(!BossHudCombatState.visibleBar(entry.getKey())) continue;
                // Name is copied before the subtitle is appended; the ratio is the event's own
                // progress value.
                out.add(new Bar(e.m_18861_().m_6881_().m_130946_(" · ").m_7220_(Component.m_237115_("gui.belnerix.coeus.subtitle")),"coeus",new float[]{e.m_142717_()},0,false,entry.getKey())); continue;
            }
            // Remaining bars need a mod key, must not belong to a loaded Hydra, Alo or Orion
            // (those were listed earlier from their HUDs), and standalone bosses also need a live
            // engaged bar state.
            if(!modBar(e.m_18861_()) || handledEntity(entry.getKey()) || (BossHudCombatState.standalone(e.m_18861_()) && !BossHudCombatState.visibleBar(entry.getKey())) ) continue;
            out.add(new Bar(e.m_18861_(),"plain",new float[]{e.m_142717_()},0,false,entry.getKey()));
        } return out;
    }
    /** Custom bars have BelneRix translatable keys (including Coeus). */
    private static boolean modBar(Component c) { return c.m_214077_() instanceof TranslatableContents t && t.m_237508_().contains(".belnerix.") || c.m_7360_().stream().anyMatch(CompactBossHud::modBar); }
    /**
     * True when any rendered Hydra, Alo or Orion reports this key as its hudBossId.
     */
    private static boolean handledEntity(UUID key){ Minecraft mc=Minecraft.m_91087_(); if(mc.f_91073_==null)return false; for(var e:mc.f_91073_.m_104735_()){ if(e instanceof HydraEntity h&&key.equals(h.hudBossId()))return true; if(e instanceof AloEntity a&&key.equals(a.hudBossId()))return true; if(e instanceof OrionEntity o&&key.equals(o.hudBossId()))return true;} return false; }
    /**
     * Wider than the set bars() shows: any trial state, mod-keyed event or Coeus-named event
     * counts, so vanilla never draws those even when bars() filtered them out.
     */
    private static boolean handled(UUID key) {
        Minecraft mc = Minecraft.m_91087_(); if(mc.f_91073_==null)return false;
        if(TrialBossHud.compactState(key)!=null)return true;
        LerpingBossEvent event=((BossOverlayAccessor)mc.f_91065_.m_93090_()).media$bossEvents().get(key);
        if(event!=null && modBar(event.m_18861_())) return true;
        if(event!=null && event.m_18861_().getString().equals(Component.m_237115_("entity.belnerix.coeus_true_incarnation").getString())) return true;
        for(var e:mc.f_91073_.m_104735_()){if(e instanceof HydraEntity h&&key.equals(h.hudBossId()))return true;if(e instanceof AloEntity a&&key.equals(a.hudBossId()))return true;if(e instanceof OrionEntity o&&key.equals(o.hudBossId()))return true;}
        return false;
    }
    /**
     * Cancelled at highest priority, and the zero increment keeps the hidden bar from adding
     * vertical spacing to the vanilla stack.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void cancel(CustomizeGuiOverlayEvent.BossEventProgress e){ if(handled(e.getBossEvent().m_18860_())){ e.setCanceled(true); e.setIncrement(0);} }
    /**
     * 38% of the screen width, capped at WIDTH and at least 1: width 400 gives 152, width 800
     * gives 224.
     */
    public static float displayWidth(int screenWidth) { return Math.min(WIDTH, Math.max(1, screenWidth * 0.38F)); }
    /**
     * Skips when the f_92062_ option is set or the shader is missing. others counts vanilla bars
     * not handled here, which vanilla still draws above this stack.
     */
    public static void render(GuiGraphics g,int width,int height){ renderedBars=0; Minecraft mc=Minecraft.m_91087_(); if(mc.f_91066_.f_92062_ || mc.f_91073_==null || !SHADERS.containsKey("redrawn_boss_health")) return; List<Bar> bars=bars(); if(bars.isEmpty())return; int others=0; for(UUID id:((BossOverlayAccessor)mc.f_91065_.m_93090_()).media$bossEvents().keySet()) if(!handled(id)) others++;
        // With two other bars the stack starts at y = 3 + 9 + 38 = 50.
        float w=displayWidth(width), x=(width-w)/2, y=TOP+(others>0?9+19*others:0);
        // Stops before any bar whose row would end below height minus 35; at height 240 a bar may
        // start at y 157 at most.
        for(Bar b:bars){ if(y+ROW>height-35)break; draw(g,b,x,y,w,1F); y+=ROW; renderedBars++; }
        lastWidth=w; lastBottom=y;
    }
    /**
     * Trial kind 0 is talos, 1 is birds and any other value is dragon; unknown styles fall back to
     * bronze.
     */
    private static String theme(Bar b){ return switch(b.style()){case"twins_health"->"twins";case"hydra_health"->"hydra";case"kyknos"->"kyknos";case"coeus"->"coeus";case"orion"->"orion";case"trial_boss_health"->b.kind()==0?"talos":b.kind()==1?"birds":"dragon";default->"bronze";}; }
    private static int titleColor(String theme){ return switch(theme){ case "kyknos" -> 0xFFB5EFEA; case "dragon" -> 0xFFB9E79C; case "twins" -> 0xFFF19C83; case "hydra" -> 0xFFBCD9AE; case "orion" -> 0xFFDCEEFF; case "talos" -> 0xFFFFC073; case "birds" -> 0xFFE1C08B; case "coeus" -> 0xFFF4D994; default -> 0xFFD9AD79; }; }
    /**
     * Pixel rectangles in the 2172 by 724 atlas: left to bottom crops the quad, x0 to y1 is the
     * health channel, the second pair is the twins' second track, segments is the segment count,
     * and mask is a flag for the shader.
     */
    private record Art(float left, float top, float right, float bottom, float x0, float y0, float x1, float y1, float secondTop, float secondBottom, int segments, int mask) {}
    private static Art art(String theme){ return switch(theme){ case "birds" -> new Art(26,204,2145,500,280,338,1898,369,0,0,15,0); case "kyknos" -> new Art(72,226,2099,455,249,342,1921,394,0,0,1,0); case "coeus" -> new Art(83,236,2089,495,329,327,1844,370,0,0,1,0); case "dragon" -> new Art(114,248,2060,459,364,348,1846,375,0,0,1,0); case "twins" -> new Art(86,241,2086,481,326,300,1842,330,390,415,2,1); case "hydra" -> new Art(93,218,2081,498,316,357,1868,400,0,0,1,0); case "orion" -> new Art(37,234,2127,462,282,350,1894,385,0,0,1,0); case "talos" -> new Art(127,247,2047,463,294,347,1885,383,0,0,4,0); default -> new Art(53,239,2119,477,318,352,1854,393,0,0,1,0); }; }
    private static void draw(GuiGraphics g,Bar b,float x,float y,float w,float ignoredScale){
        Minecraft mc=Minecraft.m_91087_(); Font font=mc.f_91062_; String theme=theme(b); Art a=art(theme); ShaderInstance shader=SHADERS.get("redrawn_boss_health"); if(shader==null)return;
        // Only plain bars keep their own name; the rest use a per-theme translation key in a boss_
        // theme font. fs shrinks the title to fit within the smaller of screen width minus 12 and
        // w plus 60, and never enlarges it.
        Component name=b.style().equals("plain")?b.name():Component.m_237115_("gui.belnerix.boss49."+theme); Component title=name.m_6881_().m_130938_(s->s.m_131150_(id("boss_"+theme)).m_131155_(theme.equals("orion")||theme.equals("birds"))); float fs=Math.min(1F,Math.min(mc.m_91268_().m_85445_()-12,w+60)/Math.max(1,font.m_92852_(title)));
        // Title is centred on the bar under a pushed pose, so the scale does not leak into the
        // quad.
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x+w/2,y,0); g.m_280168_().m_85841_(fs,fs,1); g.m_280614_(font,title,-font.m_92852_(title)/2,0,titleColor(theme),true); g.m_280168_().m_85849_();
        // Height keeps the art's aspect ratio: the bronze crop is 2066 by 238, so w 224 gives h of
        // about 25.8; the art sits 11 units below the title.
        float h=w*(a.bottom()-a.top())/(a.right()-a.left()),ay=y+11; ResourceLocation texture=tex("redrawn49/"+theme);
        // Time is ticks plus partial tick over 20, wrapped at 3600 seconds. Mode is 0 by default,
        // 1 or 2 for Kyknos, and 3 for a sleeping dragon. The four Slots vectors pack 16 ratios,
        // zero-padded.
        g.m_280262_(); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.setShaderColor(1,1,1,1); if(FILTERED.add(texture)) mc.m_91097_().m_118506_(texture).m_117960_(true,false); RenderSystem.setShader(()->shader); RenderSystem.setShaderTexture(0,texture); shader.m_173356_("Channel").m_5805_(a.x0(),a.y0(),a.x1(),a.y1()); shader.m_173356_("Second").m_7971_(a.secondTop(),a.secondBottom()); shader.m_173356_("Segments").m_5985_(a.segments()); shader.m_173356_("Mask").m_5985_(a.mask()); double seconds=mc.f_91073_==null?0:((double)mc.f_91073_.m_46467_()+mc.m_91296_())/20; shader.m_173356_("Time").m_5985_((float)(seconds%3600)); shader.m_173356_("Mode").m_5985_(theme.equals("kyknos")?(b.kind()==1?2F:1F):theme.equals("dragon")&&b.sleepy()?3F:0F); for(int i=0;i<4;i++)shader.m_173356_("Slots"+i).m_5805_(slot(b,i*4),slot(b,i*4+1),slot(b,i*4+2),slot(b,i*4+3));
        // UVs divide the crop by the 2172 by 724 atlas size. The shader and blend state are
        // restored afterwards so later overlays draw normally.
        float u0=a.left()/2172F,u1=a.right()/2172F,v0=a.top()/724F,v1=a.bottom()/724F; Matrix4f m=g.m_280168_().m_85850_().m_252922_(); BufferBuilder bb=Tesselator.m_85913_().m_85915_(); bb.m_166779_(VertexFormat.Mode.QUADS,DefaultVertexFormat.f_85819_); bb.m_252986_(m,x,ay+h,0).m_7421_(u0,v1).m_85950_(1F,1F,1F,1F).m_5752_(); bb.m_252986_(m,x+w,ay+h,0).m_7421_(u1,v1).m_85950_(1F,1F,1F,1F).m_5752_(); bb.m_252986_(m,x+w,ay,0).m_7421_(u1,v0).m_85950_(1F,1F,1F,1F).m_5752_(); bb.m_252986_(m,x,ay,0).m_7421_(u0,v0).m_85950_(1F,1F,1F,1F).m_5752_(); BufferUploader.m_231202_(bb.m_231175_()); RenderSystem.setShader(GameRenderer::m_172817_); RenderSystem.disableBlend(); RenderSystem.setShaderColor(1,1,1,1);
    }
    /**
     * Slots past the bar's ratio count read as empty.
     */
    private static float slot(Bar b,int i){ return i<b.hp().length?b.hp()[i]:0F; }
    @Mod.EventBusSubscriber(modid="belnerix",value=Dist.CLIENT,bus=Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        /**
         * FILTERED is cleared on each shader registration, so texture filtering is applied again
         * after a reload.
         */
        @SubscribeEvent public static void shaders(RegisterShadersEvent e) throws IOException { FILTERED.clear(); for(String n:List.of("redrawn_boss_health")) e.registerShader(new ShaderInstance(e.getResourceProvider(),id(n),DefaultVertexFormat.f_85819_),s->SHADERS.put(n,s)); }
        /**
         * Drawn directly above the vanilla boss bar overlay, on every frame that overlay layer is
         * rendered.
         */
        @SubscribeEvent public static void overlay(RegisterGuiOverlaysEvent e){ e.registerAbove(VanillaGuiOverlay.BOSS_EVENT_PROGRESS.id(),"compact_boss_health",(gui,g,p,w,h)->render(g,w,h)); }
    }
    private CompactBossHud(){}
}
