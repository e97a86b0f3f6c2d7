/*
 * Draws a passage title centered on screen, one code point at a time, fading it in and out by age
 * and remaining time. The "reward" kind uses a plain two-tone style with a growing ornament below;
 * other kinds add a dark backdrop, vertical stretch, a drifting echo, a shadow and a gentle pulse.
 */
package dev.belnerix.orpheus;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class PassageSubtitles {
    /**
     * Clamps alpha to 4..255 and places it in the top byte; for example a=0.5 rounds to 128,
     * giving 0x80 over rgb.
     */
    private static int color(float a,int rgb){return (Math.max(4,Math.min(255,Math.round(a*255)))<<24)|rgb;}

    public static void draw(GuiGraphics g, String kind, double age, double remaining) {
        Minecraft mc = Minecraft.m_91087_();
        String text = Component.m_237115_("title.belnerix.orpheus."+kind).getString();
        boolean reward = kind.equals("reward");
        int sw=mc.m_91268_().m_85445_(), sh=mc.m_91268_().m_85446_();
        // Example, non-reward: age 2.5 and remaining 100 give min(1, 0.5, 6.25) = 0.5.
        float fade=(float)Math.min(1,Math.min(age/(reward?14:5),remaining/(reward?22:16)));
        if(fade<=0.02)return;
        // This value multiplies both drift and echo offsets, so zero keeps the letters still.
        double motion = mc.f_91066_.m_231924_().m_231551_();
        float tracking = reward ? 1.8f : 1.1f;
        // Splitting by code point keeps surrogate pairs together as one glyph.
        String[] glyphs = text.codePoints().mapToObj(cp -> new String(Character.toChars(cp))).toArray(String[]::new);
        // Tracking is added after each glyph and the trailing one removed, so total spans first to
        // last glyph.
        float total=0; for (String c:glyphs) total += mc.f_91062_.m_92895_(c)+tracking; total-=tracking;
        // Fits the text in 84% of the width; for example sw=320 and total=100 give 2.688, under
        // the 3.7 cap.
        float scale=Math.min(reward?3.15f:3.7f,sw*.84f/Math.max(1,total));
        float stretch = reward ? 1f : 1.28f;
        g.m_280168_().m_85836_(); g.m_280168_().m_85837_(sw*.5,sh*(reward?.34:.36),350); g.m_280168_().m_85841_(scale,scale*stretch,1);
        int half=(int)Math.ceil(total*.5); float pulse=reward?1:(float)(.94+.06*Math.sin(age*.055));
        // a is 0, 1 or 2 and the same for all ten nested rectangles, so their overlap darkens
        // toward the center; no backdrop is drawn until fade reaches 0.5 (about 0.77 for reward).
        for(int n=10;n>=1;n--){ int a=(int)(fade*(reward?1.3:2)); if(a>0)g.m_280509_(-half-5-n,-3-n/2,half+5+n,13+n/2,(a<<24)|0x030509); }
        float cursor=-total*.5f; int index=0;
        // Each glyph gets its own m_85836_/m_85849_ pair so its drift does not accumulate into
        // later glyphs.
        for(String c:glyphs){ g.m_280168_().m_85836_(); float drift=reward?0:(float)((Math.sin(index*2.41)*.48+Math.sin(age*.036+index*.77)*.24)*motion); g.m_280168_().m_252880_(cursor,drift,0);
            if(reward){g.m_280056_(mc.f_91062_,c,0,1,color(fade*.7f,0x55412B),false);g.m_280056_(mc.f_91062_,c,0,0,color(fade,0xEEE5CF),false);}else{float echo=(float)((1.3+.45*Math.sin(age*.032+index*.8))*motion); g.m_280168_().m_85836_(); g.m_280168_().m_85837_(echo,1.1,0); g.m_280056_(mc.f_91062_,c,0,0,color(fade*.26f,0x78909A),false); g.m_280168_().m_85849_(); g.m_280056_(mc.f_91062_,c,-1,1,color(fade*.64f,0x17212A),false); g.m_280056_(mc.f_91062_,c,0,0,color(fade*pulse,kind.equals("look_back")?0xD4CBC6:0xCED8DC),false);} g.m_280168_().m_85849_(); cursor+=mc.f_91062_.m_92895_(c)+tracking; index++; }
        // The ornament lines widen over the first 24 age units up to half the text width, capped
        // at 50.
        if(reward){int span=(int)(Math.min(half,50)*Math.min(1,age/24));int bronze=color(fade*.7f,0xAB8B59),silver=color(fade*.8f,0xD8D9CF);g.m_280509_(-span,16,-8,17,bronze);g.m_280509_(9,16,span+1,17,bronze);for(int k=-3;k<=3;k++){int x=k*2;g.m_280509_(x,13+Math.abs(k)/2,x+1,20-Math.abs(k)/2,silver);}g.m_280509_(-7,12,8,13,bronze);g.m_280509_(-6,20,7,21,bronze);}
        g.m_280168_().m_85849_(); g.m_280262_();
    }

    private PassageSubtitles() {}
}
