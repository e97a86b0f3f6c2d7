/*
 * Keeps each player's Heracles ready tick in saved data attached to the overworld, measured
 * against overworld game time. A claim sets the ready tick, marks the data dirty and mirrors the
 * remaining ticks onto both arrow items' cooldowns; login, respawn and dimension change repeat
 * that mirror.
 */
package dev.belnerix.heracles;

import dev.belnerix.ModItems;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class HeraclesCooldowns extends SavedData {
    public static final int TICKS=200;
    public static final int UNSTOPPABLE_TICKS=100;
    private final Map<UUID,Long> ready=new HashMap<>();
    public static HeraclesCooldowns get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(HeraclesCooldowns::load,HeraclesCooldowns::new,"belnerix_heracles_cooldowns");
    }
    /**
     * Unknown players read 0; a ready tick of 1200 at game time 1100 leaves 100, and past it the
     * result stays 0.
     */
    public long remaining(MinecraftServer s,UUID id){return Math.max(0L,ready.getOrDefault(id,0L)-s.m_129783_().m_46467_());}
    public boolean claim(ServerPlayer p){return claim(p,TICKS);}
    public boolean claim(ServerPlayer p,int duration){
        // A claim is refused while time remains, so overlapping launches never extend a running
        // cooldown.
        if(remaining(p.f_8924_,p.m_20148_())>0) return false;
        long now=p.f_8924_.m_129783_().m_46467_();
        // Duration is clamped to 1..200, so 500 becomes 200 and 0 becomes 1.
        ready.put(p.m_20148_(),now+Math.max(1,Math.min(TICKS,duration)));
        // Expired entries are pruned only once the map exceeds 4096 players.
        if(ready.size()>4096) ready.entrySet().removeIf(entry->entry.getValue()<=now);
        m_77762_();
        sync(p);
        return true;
    }
    public static void sync(ServerPlayer p){
        // Capped at 200 so the item cooldown never shows more than the longest claim.
        int ticks=(int)Math.min(TICKS,get(p.f_8924_).remaining(p.f_8924_,p.m_20148_()));
        for(Item item:List.of(ModItems.HERACLES_POISON_ARROW.get(),ModItems.UNSTOPPABLE_HERACLES_POISON_ARROW.get()))
            if(ticks>0)p.m_36335_().m_41524_(item,ticks);else p.m_36335_().m_41527_(item);
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e){if(e.getEntity() instanceof ServerPlayer p)sync(p);}
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e){if(e.getEntity() instanceof ServerPlayer p)sync(p);}
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e){if(e.getEntity() instanceof ServerPlayer p)sync(p);}
    /**
     * Entries without a Player UUID are skipped; type 10 selects compound elements.
     */
    private static HeraclesCooldowns load(CompoundTag tag){HeraclesCooldowns c=new HeraclesCooldowns();for(Tag e:tag.m_128437_("Players",10)){CompoundTag t=(CompoundTag)e;if(t.m_128403_("Player"))c.ready.put(t.m_128342_("Player"),t.m_128454_("Ready"));}return c;}
    @Override public CompoundTag m_7176_(CompoundTag tag){ListTag l=new ListTag();ready.forEach((id,r)->{CompoundTag t=new CompoundTag();t.m_128362_("Player",id);t.m_128356_("Ready",r);l.add(t);});tag.m_128365_("Players",l);return tag;}
}
