/*
 * Binds the first Golden Fleece found in slots 0–40, skipping 36–39, to a player on a given
 * server. A stack seen for the first time gets a random Id, and its state is kept in the server's
 * FleeceLedger under that Id. A Binding reads and writes that ledger compound, and flush copies it
 * back into the stack's tag, so reserve changes persist with the relic.
 */
package dev.belnerix.fleece;

import dev.belnerix.ModItems;
import dev.belnerix.advancement.Milestones;
import dev.belnerix.titan.TitanForgeLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** A Fleece binds from the main inventory or the offhand; armor slots are skipped. */
public final class FleeceInventory {
    public static final String KEY = "belnerix:golden_fleece";
    public record Binding(ServerPlayer player, ItemStack stack, UUID id, CompoundTag data, FleeceLedger ledger) {
        public double reserve(){ return finite(data.m_128459_("Reserve")); }
        /**
         * Clamps between zero and maximum health times TitanForgeLevel.value(stack,2,3,4): with
         * maximum 20 and a multiplier of 2 the cap is 40, so 55 stores 40 and NaN stores 0. The
         * milestone is recorded only when the stored value actually rises.
         */
        public void reserve(double value){ double before=reserve(); data.m_128347_("Reserve",Math.max(0,Math.min(player.m_21233_()*TitanForgeLevel.value(stack,2,3,4),finite(value)))); FleeceShield.reconcile(this); flush(); if(reserve()>before) Milestones.record(player,"reserve"); }
        /**
         * The stack is written only when its compound differs from the ledger data, so an
         * unchanged state does not mark the inventory changed.
         */
        public void flush(){ ledger.m_77762_(); if(!data.equals(stack.m_41784_().m_128469_(KEY))){stack.m_41784_().m_128365_(KEY,data.m_6426_());player.m_150109_().m_6596_();}}
    }
    /**
     * Per server, records which player last bound each Fleece Id.
     */
    private static final Map<MinecraftServer,Map<UUID,ServerPlayer>> CLAIMS=new WeakHashMap<>();
    public static double finite(double value){return Double.isFinite(value)?Math.max(0,value):0;}
    private static boolean carriesId(ServerPlayer p,UUID id){if(p.m_213877_()||!p.m_6084_()||p.m_5833_())return false;for(int s=0;s<41;s++){if(s>=36&&s<40)continue;ItemStack st=p.m_150109_().m_8020_(s);CompoundTag t=st.m_41783_();if(st.m_150930_(ModItems.GOLDEN_FLEECE.get())&&t!=null&&t.m_128469_(KEY).m_128403_("Id")&&id.equals(t.m_128469_(KEY).m_128342_("Id")))return true;}return false;}
    /**
     * A stack whose Id is claimed by another player who still carries that Id is skipped, so two
     * copies of one relic bind only once. The stored reserve is pulled back into range before use.
     */
    public static Binding active(ServerPlayer p){if(p.m_150109_()==null||p.m_5833_()||p.m_213877_())return null;for(int s=0;s<41;s++){if(s>=36&&s<40)continue;ItemStack st=p.m_150109_().m_8020_(s);if(!st.m_150930_(ModItems.GOLDEN_FLEECE.get()))continue;CompoundTag m=st.m_41784_().m_128469_(KEY);if(!m.m_128403_("Id")){m.m_128362_("Id",UUID.randomUUID());m.m_128405_("Version",1);st.m_41784_().m_128365_(KEY,m);}UUID id=m.m_128342_("Id");Map<UUID,ServerPlayer> c=CLAIMS.computeIfAbsent(p.f_8924_,x->new HashMap<>());ServerPlayer owner=c.get(id);if(owner!=null&&owner!=p&&carriesId(owner,id))continue;c.put(id,p);FleeceLedger ledger=FleeceLedger.get(p.f_8924_);CompoundTag data=ledger.relics.get(id);if(data==null){data=m.m_6426_();ledger.relics.put(id,data);ledger.m_77762_();}Binding b=new Binding(p,st,id,data,ledger);double max=Math.max(1,p.m_21233_());double cap=max*TitanForgeLevel.value(st,2,3,4);if(!Double.isFinite(data.m_128459_("Reserve"))||data.m_128459_("Reserve")<0||data.m_128459_("Reserve")>cap)data.m_128347_("Reserve",Math.min(cap,b.reserve()));FleeceShield.reconcile(b);data.m_128347_("Maximum",max);b.flush();return b;}return null;}
    /** Drops every Fleece claim held by the player. */
    public static void release(ServerPlayer p){Map<UUID,ServerPlayer>c=CLAIMS.get(p.f_8924_);if(c!=null)c.values().removeIf(owner->owner==p);}
    private FleeceInventory(){}
}
