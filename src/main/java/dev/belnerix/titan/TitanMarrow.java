/*
 * Keeps per-player marrow state under KEY in persistent data. wounded turns damage into scheduled
 * healing pulses, or into marsh layers on hostile mobs when the item is corrupt. tick pays out due
 * pulses through heal. shield and rescue are called on incoming damage and spend the stored
 * overflow or the pending pulses. Every entry point goes through state first.
 */
package dev.belnerix.titan;

import dev.belnerix.ModItems;
import dev.belnerix.fleece.FleeceHealing;
import dev.belnerix.fleece.FleeceInventory;
import dev.belnerix.fleece.FleeceSystem;
import dev.belnerix.hydra.HydraMarrowItem;
import dev.belnerix.hydra.LernaeanMarsh;
import dev.belnerix.protection.SharedGuard;
import dev.belnerix.relicappearance.RelicAppearance;
import dev.belnerix.twins.TwinsRelicDamage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class TitanMarrow {
    public static final String KEY="belnerix:titan_marrow";
    public static ItemStack item(ServerPlayer p){return TitanRelics.active(p,ModItems.LERNAEAN_MARROW.get());}
    public static int tier(ServerPlayer p){return TitanForgeLevel.level(item(p));}
    private static long now(ServerPlayer p){return p.f_8924_.m_129783_().m_46467_();}
    public static void clear(ServerPlayer p){p.getPersistentData().m_128473_(KEY);}
    /**
     * The record is cleared when the tier is 0 or any of the three player checks fails. It is
     * rebuilt empty, losing pulses, wounds and shield, whenever Tier or Corrupt no longer matches
     * the held item.
     */
    private static CompoundTag state(ServerPlayer p){int t=tier(p);if(t==0||!p.m_6084_()||p.m_5833_()||p.m_7500_()){clear(p);return null;}CompoundTag root=p.getPersistentData();CompoundTag d=root.m_128469_(KEY);boolean corrupt=HydraMarrowItem.corrupt(item(p));if(!root.m_128441_(KEY)||d.m_128451_("Tier")!=t||d.m_128471_("Corrupt")!=corrupt){d=new CompoundTag();d.m_128405_("Tier",t);d.m_128379_("Corrupt",corrupt);d.m_128356_("Passive",now(p)+20);root.m_128365_(KEY,d);}return d;}
    /**
     * The list is written back so that edits to the returned ListTag land in d even when the key
     * was absent.
     */
    private static ListTag list(CompoundTag d,String k){ListTag l=d.m_128437_(k,Tag.TAG_COMPOUND);d.m_128365_(k,l);return l;}
    private static void expire(CompoundTag d,long t){ListTag l=list(d,"Wounds");for(int i=l.size()-1;i>=0;i--)if(l.m_128728_(i).m_128454_("At")+60<=t)l.remove(i);}
    public static double pending(ServerPlayer p){CompoundTag d=state(p);if(d==null)return 0;double u=0;for(Tag t:list(d,"Pulses"))u+=((CompoundTag)t).m_128459_("Units");return u*p.m_21233_();}
    public static double stored(ServerPlayer p){CompoundTag d=state(p);return d==null?0:Math.max(0,d.m_128459_("Shield"));}
    /**
     * Adds u to each of eight pulses at t+20 through t+160. An entry with the same At is reused,
     * so wounds taken on the same tick share pulses.
     */
    private static void schedule(CompoundTag d,long t,double u){ListTag l=list(d,"Pulses");for(int i=1;i<=8;i++){long at=t+20L*i;CompoundTag e=null;for(Tag x:l){CompoundTag c=(CompoundTag)x;if(c.m_128454_("At")==at){e=c;break;}}if(e==null){e=new CompoundTag();e.m_128356_("At",at);l.add(e);}e.m_128347_("Units",e.m_128459_("Units")+u);}}
    /**
     * Damage is converted to units of m_21233_ (raw 4 against 20 gives 0.2). Tier 1 sums wounds
     * from the last 60 ticks against a threshold of 0.20. Tier 2 keeps a running total against
     * 0.10. The 1e-7 nudge stops a sum like 0.1+0.2 from flooring to 2 crossings. At tier 1, a
     * total of 0.45 crosses twice, so 0.10 is added to each of the eight pulses, and 0.40 is
     * deducted from the earliest wound entries, leaving 0.05.
     */
    public static void wounded(ServerPlayer p,float raw){CompoundTag d=state(p);if(d==null||!Float.isFinite(raw)||raw<=0||p.m_21233_()<=0)return;double u=raw/p.m_21233_();int t=d.m_128451_("Tier");if(d.m_128471_("Corrupt")){double acc=d.m_128459_("Corruption")+u;int n=(int)Math.floor((acc+.0000001)/.1);d.m_128347_("Corruption",Math.max(0,acc-n*.1));for(int i=0;i<Math.min(5,n);i++)for(Mob m:p.m_284548_().m_6443_(Mob.class,p.m_20191_().m_82400_(8),e->p.m_20280_(e)<=64&&TwinsRelicDamage.hostile(p,e)))LernaeanMarsh.addTemporaryLayer(m,true,t==2?5:3);if(n>0)RelicAppearance.pulse(p,128);return;}long n=now(p);double acc=t==1?0:d.m_128459_("Accumulated")+u;if(t==1){expire(d,n);ListTag l=list(d,"Wounds");CompoundTag e=null;for(Tag x:l){CompoundTag c=(CompoundTag)x;if(c.m_128454_("At")==n){e=c;break;}}if(e==null){e=new CompoundTag();e.m_128356_("At",n);l.add(e);}e.m_128347_("Units",e.m_128459_("Units")+u);acc=0;for(Tag x:l)acc+=((CompoundTag)x).m_128459_("Units");}double threshold=t==1?.20:.10;int trigger=(int)Math.floor((acc+.0000001)/threshold);if(trigger>0){schedule(d,n,trigger*(t==1?.05:.04));RelicAppearance.pulse(p,128);}double left=Math.max(0,acc-trigger*threshold);if(t==2)d.m_128347_("Accumulated",left);else{double discountedTotal=trigger*threshold;ListTag l=list(d,"Wounds");for(int i=0;i<l.size()&&discountedTotal>1e-9;){CompoundTag e=l.m_128728_(i);double v=e.m_128459_("Units");double take=Math.min(v,discountedTotal);discountedTotal-=take;if(v-take<1e-9)l.remove(i);else{e.m_128347_("Units",v-take);i++;}}}}
    /**
     * Due pulses are removed and healed as one amount, which can feed the shield only at tier 2.
     * The passive heal every 20 ticks is the larger of 1 and 5% of m_21233_.
     */
    public static void tick(ServerPlayer p){CompoundTag d=state(p);if(d==null)return;long n=now(p);expire(d,n);ListTag l=list(d,"Pulses");double u=0;for(int i=l.size()-1;i>=0;i--)if(l.m_128728_(i).m_128454_("At")<=n){u+=l.m_128728_(i).m_128459_("Units");l.remove(i);}if(u>0)heal(p,d,u*p.m_21233_(),d.m_128451_("Tier")==2);if(d.m_128451_("Tier")==2&&n>=d.m_128454_("Passive")){d.m_128356_("Passive",n+20);heal(p,d,Math.max(1,p.m_21233_()*.05),false);}}
    /**
     * The Fleece bonus (1% per reserve point, capped at 1.0 if forged and 0.5 otherwise) only
     * enlarges the shield overflow. For example, amount 4, bonus 1.5 and a deficit of 1 add 5 to
     * Shield.
     */
    private static void heal(ServerPlayer p,CompoundTag d,double amount,boolean shield){if(!Double.isFinite(amount)||amount<=0||!p.m_6084_())return;FleeceInventory.Binding b=FleeceInventory.active(p);double bonus=b==null||FleeceSystem.blocked(p)?1:1+Math.min(TitanForgeLevel.level(b.stack())>0?1.0:.5,Math.max(0,b.reserve())*.01);double bonusAmount=amount*bonus;double before=Math.max(0,p.m_21233_()-p.m_21223_());FleeceHealing.forced(p,(float)Math.min(Float.MAX_VALUE,amount));if(before>0||shield)RelicAppearance.pulse(p,128);if(shield&&p.m_6084_()&&p.m_21223_()+.0001>=p.m_21233_()){double over=Math.max(0,bonusAmount-before);if(over>0)d.m_128347_("Shield",Math.min(Float.MAX_VALUE,Math.max(0,d.m_128459_("Shield"))+over));}}
    /**
     * Only tier 2 qualifies. The two damage types, the tag, and SharedGuard.abnormal exclude those
     * hits.
     */
    private static boolean eligible(ServerPlayer p,DamageSource s,float a){return tier(p)==2&&Float.isFinite(a)&&a>0&&!s.m_276093_(DamageTypes.f_286979_)&&!s.m_276093_(DamageTypes.f_268724_)&&!s.m_269533_(DamageTypeTags.f_268738_)&&!SharedGuard.abnormal(p,a);}
    /**
     * With 3 stored and 5 incoming, Shield drops to 0 and 2 passes through.
     */
    public static float shield(ServerPlayer p,DamageSource s,float a){if(!eligible(p,s,a))return a;CompoundTag d=state(p);if(d==null)return a;double shield=Math.max(0,d.m_128459_("Shield"));double spent=Math.min(a,shield);d.m_128347_("Shield",shield-spent);return(float)Math.max(0,a-spent);}
    /**
     * Only applies to non-corrupt items when a reaches m_21223_. It consumes pulses earliest-At
     * first, up to min(a, pending). For example, 10 incoming with 6 pending lets 4 through and
     * empties the list.
     */
    public static float rescue(ServerPlayer p,DamageSource s,float a){if(!eligible(p,s,a)||a<p.m_21223_())return a;CompoundTag d=state(p);if(d==null||d.m_128471_("Corrupt"))return a;ListTag l=list(d,"Pulses");double needUnits=Math.min(a,pending(p))/p.m_21233_();double remaining=Math.min(a,pending(p));while(needUnits>1e-9&&!l.isEmpty()){int best=0;for(int i=1;i<l.size();i++)if(l.m_128728_(i).m_128454_("At")<l.m_128728_(best).m_128454_("At"))best=i;CompoundTag e=l.m_128728_(best);double v=e.m_128459_("Units");double take=Math.min(needUnits,v);needUnits-=take;if(v-take<1e-9)l.remove(best);else e.m_128347_("Units",v-take);}return(float)Math.max(0,a-remaining);}
    private TitanMarrow(){}
}
