/*
 * Fades out other players on the client when HermesPowers reports them hidden, and drives per-tick
 * client work for the local player. Each client tick observes every player in the level, recording
 * the game tick whenever their hidden state flips; opacity uses that tick to fade over six ticks.
 */
package dev.belnerix.hermes.client;

import dev.belnerix.hermes.HermesPowers;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="belnerix",value=Dist.CLIENT)
public final class HermesClient
{
    /**
     * Starting changed six ticks back means a player first seen already hidden is fully
     * transparent at once rather than fading.
     */
    private static final class Fade{boolean hidden;long changed;Fade(boolean h,long t){hidden=h;changed=t-6;}}
    private static final Map<Player,Fade> FADES=new WeakHashMap<>();

    private static Fade observe(Player p){long t=p.m_9236_().m_46467_();boolean h=HermesPowers.hidden(p);Fade f=FADES.computeIfAbsent(p,k->new Fade(h,t));if(f.hidden!=h){f.hidden=h;f.changed=t;}return f;}
    /**
     * While hidden, opacity is 1 minus elapsed ticks over 6, clamped to 0..1: 3 ticks after hiding
     * with partial 0 gives 0.5; when visible it returns to 1 immediately.
     */
    public static float opacity(Player p,float partial){Fade f=observe(p);return f.hidden?Mth.m_14036_(1-(p.m_9236_().m_46467_()-f.changed+partial)/6,0,1):1;}

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e)
    {
        if(e.phase!=TickEvent.Phase.END)return;
        Minecraft mc=Minecraft.m_91087_();
        if(mc.f_91074_!=null)
        {
            HermesPowers.descend(mc.f_91074_);
            // Observing every player each tick records state flips even for players not currently
            // being drawn.
            for(AbstractClientPlayer p:mc.f_91073_.m_6907_()) observe(p);
        }
        else FADES.clear();
    }

    private HermesClient() {}
}
