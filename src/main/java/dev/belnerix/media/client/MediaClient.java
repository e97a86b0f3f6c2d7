/*
 * Plays client-side boss sounds for nearby KyknosFighter entities: State packets record which
 * bosses are in combat, Cue packets start one-off attack or rage sounds, and the client tick picks
 * one boss to drive a single battle music track. Every sound started here is an OwnedSound kept in
 * LIVE, and its own tick moves its volume toward a target and stops it when it fades out or
 * expires. All shared state belongs to the current client level: bind() wipes it whenever that
 * level changes, and logout or a resource reload wipe it too.
 */
package dev.belnerix.media.client;

import dev.belnerix.client.oracle.OracleReadingOverlay;
import dev.belnerix.kyknoscombat.CombatPose;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.media.MediaNetwork;
import dev.belnerix.media.MediaSounds;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class MediaClient {
    /**
     * Distance limit in blocks; nearby() compares the value from m_20280_ against 48*48 = 2304.
     */
    public static final double RANGE = 48.0D;
    /**
     * seen is the clock value when the last State packet for that uuid arrived; tick drops entries
     * not refreshed within 60 ticks.
     */
    private record CombatState(int entity, boolean active, int seen) {}
    private static final Map<UUID,CombatState> COMBAT = new HashMap<>();
    /**
     * Cue keys already played, mapped to the clock tick they arrived, so a repeated
     * uuid/kind/serial triple plays once.
     */
    private static final Map<String,Integer> HEARD = new HashMap<>();
    /**
     * Identity-based set, so distinct sound instances are never merged by equals; stopNow removes
     * an instance again.
     */
    private static final Set<OwnedSound> LIVE = Collections.newSetFromMap(new IdentityHashMap<>());
    private static ClientLevel world;
    private static OwnedSound music;
    /**
     * clock counts unpaused client ticks and is the time base for every expiry here; lastFight is
     * the tick a boss was last chosen for music.
     */
    private static UUID musicBoss; private static int clock; private static int lastFight;
    public static int attackStarts; public static int rageStarts; public static int musicStarts;
    /**
     * Any change of level, including to or from null, stops all sounds and forgets the old level's
     * state before the new level is stored.
     */
    private static void bind() { ClientLevel now=Minecraft.m_91087_().f_91073_; if(world!=now){ clear(); world=now; } }
    private static KyknosFighter entity(int id,UUID uuid){ Minecraft mc=Minecraft.m_91087_(); if(mc.f_91073_==null) return null;
        // The id alone is not trusted: the entity must also carry the packet's uuid and pass both
        // liveness checks, so a stale or reused id resolves to null.
        Entity e=mc.f_91073_.m_6815_(id); return e instanceof KyknosFighter b&&b.m_20148_().equals(uuid)&&b.m_6084_()&&!b.m_213877_()?b:null; }
    private static boolean nearby(KyknosFighter b){ LocalPlayer p=Minecraft.m_91087_().f_91074_; return p!=null&&p.m_6084_()&&p.m_20280_(b)<=RANGE*RANGE; }
    public static void state(MediaNetwork.State packet){ bind(); if(world==null||!world.m_46472_().m_135782_().equals(packet.dimension())) return;
        // Rather than evicting single entries, the whole map is dropped once it holds more than
        // 128 bosses; later State packets refill it.
        if(COMBAT.size()>128)COMBAT.clear(); COMBAT.put(packet.uuid(),new CombatState(packet.entity(),packet.combat(),clock)); }
    public static void cue(MediaNetwork.Cue packet){ bind(); if(world==null||!world.m_46472_().m_135782_().equals(packet.dimension())||packet.kind()<0||packet.kind()>1) return;
        KyknosFighter b=entity(packet.entity(),packet.uuid()); if(b==null||!nearby(b)) return;
        // Example key "<uuid>/1/7": a second Cue with the same three values is ignored while that
        // entry lives.
        String key=packet.uuid()+"/"+packet.kind()+"/"+packet.serial(); if(HEARD.containsKey(key)) return; HEARD.put(key,clock);
        // Entries normally live 400 ticks (pruned in tick); once more than 512 pile up, any older
        // than 60 ticks are dropped at once.
        if(HEARD.size()>512) HEARD.entrySet().removeIf(e->clock-e.getValue()>60);
        // Kind 0 plays the attack sound, kind 1 the rage sound, both at volume .9 and tied to the
        // fighter.
        OwnedSound sound=new OwnedSound(packet.kind()==0?MediaSounds.ATTACK:MediaSounds.RAGE,SoundSource.HOSTILE,b,packet.kind(),.9f,packet.serial());
        LIVE.add(sound); Minecraft.m_91087_().m_91106_().m_120367_(sound); if(packet.kind()==0)attackStarts++; else rageStarts++; }
    /**
     * Runs once per tick at the END phase and not while paused, so clock and every expiry stand
     * still during a pause.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e){ if(e.phase!=TickEvent.Phase.END)return; bind(); Minecraft mc=Minecraft.m_91087_(); if(mc.m_91104_()) return; clock++;
        HEARD.values().removeIf(t->clock-t>400); COMBAT.entrySet().removeIf(c->clock-c.getValue().seen>60||world==null);
        if(world==null||mc.f_91074_==null||!mc.f_91074_.m_6084_()){clear();return;}
        KyknosFighter chosen=null;
        // Keep the current music boss if still eligible, otherwise pick the closest active one
        for(var entry:COMBAT.entrySet()){ CombatState s=entry.getValue(); KyknosFighter b=entity(s.entity,entry.getKey());
            // A boss qualifies only if reported active, still resolvable, within range and not in
            // royal phases 1 to 6.
            if(!s.active||b==null||!nearby(b)||b.poseState().royalPhase()>0&&b.poseState().royalPhase()<7) continue;
            // The boss that already owns the music wins outright; otherwise the one with the
            // smallest squared distance is kept.
            if(entry.getKey().equals(musicBoss)){chosen=b;break;} if(chosen==null||mc.f_91074_.m_20280_(b)<mc.f_91074_.m_20280_(chosen)) chosen=b; }
        // A track that finished on its own is forgotten so a new one can start below.
        if(music!=null&&music.m_7801_()){LIVE.remove(music);music=null;}
        // When no boss is chosen, the branch below fades music to zero if the last boss is gone,
        // out of range, or unchosen for more than 40 ticks; shorter gaps keep it playing.
        if(chosen!=null){ musicBoss=chosen.m_20148_(); lastFight=clock;
            // Starts only if the music volume setting is above zero; it begins at .01 and rises
            // .035 per tick, reaching .58 after 17 ticks.
            if(music==null&&mc.f_91066_.m_92147_(SoundSource.MUSIC)>0){mc.m_91397_().m_120186_();music=new OwnedSound(MediaSounds.BATTLE,SoundSource.MUSIC,null,-1,.58f,0);LIVE.add(music);mc.m_91106_().m_120367_(music);musicStarts++;}
            // Ducked to .12 while the oracle reading overlay is active, .58 otherwise.
            if(music!=null)music.target=OracleReadingOverlay.active()?.12f:.58f;
        } else if(music!=null){ CombatState s=COMBAT.get(musicBoss); KyknosFighter b=s==null?null:entity(s.entity,musicBoss); if(b==null||!nearby(b)||clock-lastFight>40) music.target=0f; }
        // Iterates a copy because stopNow removes from LIVE; a sound is tested with m_120403_ only
        // once it is more than 12 ticks old.
        for(OwnedSound sound:List.copyOf(LIVE)){ if(sound.m_7801_()||clock-sound.born>12&&!mc.m_91106_().m_120403_(sound)){sound.stopNow();if(sound==music)music=null;} }
    }
    public static boolean musicOwned(){return music!=null&&!music.m_7801_();} public static int liveSounds(){return LIVE.size();} public static int musicInstances(){return musicOwned()?1:0;} public static int liveCues(int kind){return(int)LIVE.stream().filter(s->s.kind==kind&&!s.m_7801_()).count();} public static SoundInstance musicSound(){return music;}
    /**
     * Setting world to null makes the next bind() store the current level afresh.
     */
    public static void clear(){for(OwnedSound s:List.copyOf(LIVE))s.stopNow();LIVE.clear();COMBAT.clear();HEARD.clear();music=null;musicBoss=null;world=null;}
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e){clear();}
    /**
     * Each tick moves volume toward target by at most +.035 or -.045; a fade from .58 reaches zero
     * after 13 ticks and stops once at or below .002. A rage cue latches released when rage() is
     * 2; until then it follows its owner and fades out if rage is 0, the upper 32 bits of serial
     * no longer match rageSerial(), or stage20() holds.
     */
    private static final class OwnedSound extends AbstractTickableSoundInstance {
        private final int born=clock; private final int kind; private final KyknosFighter owner; private final long serial; private int remaining; private boolean released; private float target;
        /**
         * Kind -1 is music: f_119578_ and f_119582_ set, no attenuation, start at .01; cues start
         * at full volume at the owner's position raised 1.2, with remaining at 48 ticks for
         * attacks and 126 for rage.
         */
        OwnedSound(SoundEvent sound,SoundSource category,KyknosFighter owner,int kind,float volume,long serial){super(sound,category,RandomSource.m_216327_());this.owner=owner;this.kind=kind;this.serial=serial;target=volume;f_119574_=1f;f_119578_=kind==-1;f_119579_=0;f_119582_=kind==-1;f_119580_=f_119582_?Attenuation.NONE:Attenuation.LINEAR;f_119573_=f_119582_?.01f:volume;remaining=kind==0?48:126;if(owner!=null){f_119575_=owner.m_20185_();f_119576_=owner.m_20186_()+1.2D;f_119577_=owner.m_20189_();}}
        @Override public boolean m_7784_(){return true;}
        // Follows the owner and eases the volume toward the target, stopping once faded out or expired
        @Override public void m_7788_(){if(world==null||owner!=null&&owner.m_9236_()!=world||owner!=null&&(owner.m_213877_()||!owner.m_6084_()||!nearby(owner))){stopNow();return;}if(owner!=null&&kind==1){CombatPose.State s=owner.poseState();released|=s.rage()==2;if(!released&&(s.rage()==0||s.rageSerial()!=serial>>>32||s.stage20()))target=0f;if(!released){f_119575_=owner.m_20185_();f_119576_=owner.m_20186_()+1.2D;f_119577_=owner.m_20189_();}}f_119573_+=Math.max(-.045f,Math.min(.035f,target-f_119573_));if(target==0f&&f_119573_<=.002f||!f_119582_&&--remaining<=0)stopNow();}
        /**
         * Stops the instance, tells the sound manager to stop it and drops it from LIVE.
         */
        void stopNow(){m_119609_();Minecraft.m_91087_().m_91106_().m_120399_(this);LIVE.remove(this);}
    }
    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {@SubscribeEvent public static void setup(FMLClientSetupEvent e){e.enqueueWork(()->MediaNetwork.receivers(MediaClient::state,MediaClient::cue));}
        /**
         * A resource reload stops all sounds and resets KyknosHud.
         */
        @SubscribeEvent public static void reload(RegisterClientReloadListenersEvent e){e.registerReloadListener((ResourceManagerReloadListener)m->{clear();KyknosHud.reset();});}}
    private MediaClient(){}
}
