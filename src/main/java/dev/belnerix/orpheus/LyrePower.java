/*
 * Implements two lyre powers kept in per-player tags from OrpheusWorldData, timed against a clock
 * read through the server. The passive, activate, lets a hit that would drop the player to zero or
 * below be taken as a debt: for 140 ticks attacks and knockback are cancelled, and from tick 160
 * the tick handler deals the debt back as damage. The active, requiem, freezes hostile mobs within
 * 9 blocks and starts a 600-tick wait. Login, dimension change and death-clone handlers keep the
 * tags and client state consistent. Each tag change is followed by a m_77762_ call on the world
 * data.
 */
package dev.belnerix.orpheus;

import dev.belnerix.advancement.Milestones;
import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.orion.OrionEntity;
import dev.belnerix.orpheus.mixin.ServerPlayerSpawnAccessor;
import dev.belnerix.titan.TitanForgeLevel;
import dev.belnerix.titan.TitanRepaymentSource;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class LyrePower
{
    /**
     * Time is read through the server rather than the player's current level, so stored deadlines
     * keep their meaning across dimension changes.
     */
    public static long now(ServerPlayer p) { return p.m_20194_().m_129783_().m_46467_(); }
    public static CompoundTag data(ServerPlayer p) { return OrpheusWorldData.get(p.m_20194_()).player(p.m_20148_()); }
    /**
     * Returns the Titan level of the first lyre found scanning slots in order, or 0 when none is
     * carried.
     */
    public static int titan(Player p){for(int k=0;k<p.m_150109_().m_6643_();k++){ItemStack s=p.m_150109_().m_8020_(k); if(s.m_150930_(OrpheusModule.LYRE.get())) return TitanForgeLevel.level(s);}return 0;}
    public static boolean has(Player p) { for(int k=0;k<p.m_150109_().m_6643_();k++) if(p.m_150109_().m_8020_(k).m_150930_(OrpheusModule.LYRE.get())) return true; return false; }

    public static boolean eligible(ServerPlayer p, DamageSource s)
    {
        // Refuses while a debt is still open or passiveReady lies ahead, and for the repayment
        // damage type, so the repayment hit can never take out a new loan; two more vanilla types
        // and one tag are also excluded.
        return p.m_6084_() && !p.m_7500_() && !p.m_5833_() && has(p)
                && ArtifactAbilityRegistry.allowed(p,"lyre.borrowed_time") && data(p).m_128457_("debt") <= 0f && now(p) >= data(p).m_128454_("passiveReady")
                && !s.m_276093_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("belnerix","lyre_repayment")))
                && !s.m_276093_(DamageTypes.f_286979_) && !s.m_276093_(DamageTypes.f_268724_) && !s.m_269533_(DamageTypeTags.f_268738_);
    }

    public static boolean protectedNow(Player p)
    {
        if(p instanceof ServerPlayer s){CompoundTag d=data(s); return d.m_128457_("debt")>0 && now(s)<d.m_128454_("protectionUntil");}
        return false;
    }

    public static boolean activate(ServerPlayer p, DamageSource source,float damage)
    {
        // Only a finite hit of at least m_21223_() qualifies: with 6 there, damage 8 proceeds
        // while damage 5 returns false.
        if(!Float.isFinite(damage)||damage<p.m_21223_()||!eligible(p,source)) return false;
        CompoundTag d=data(p); long t=now(p);
        // At t=1000 protection ends at 1140 and repayment falls due at 1160, leaving a 20-tick gap
        // with no protection before the debt is paid.
        d.m_128350_("debt",damage); d.m_128350_("floor",p.m_21223_()); d.m_128356_("protectionUntil",t+140); d.m_128356_("repayAt",t+160);
        // The tier is fixed at activation, so repayment uses it even if the lyre is swapped or
        // dropped meanwhile.
        d.m_128405_("TitanDebt",titan(p));
        // TitanForgeLevel.value picks the passive wait for this tier among 1200, 900 and 600; if
        // it yields 900, activation at 1000 makes the passive ready at 1900.
        d.m_128356_("passiveReady",t+(int)TitanForgeLevel.value(titan(p),1200,900,600));
        OrpheusWorldData.get(p.m_20194_()).m_77762_();
        OrpheusNetwork.send(p,"borrowed_time",160,p.m_20182_(),140f);
        Milestones.record(p,"lyre");
        // Pushes the new cooldown at once instead of waiting for the next 20-tick resend.
        LyreCooldownNetwork.send(p);
        if(PassageController.debug) PassageController.LOG.info("LYRE_START player={} tick={} H0={} D={} protectionEnd={} repay={}",p.m_20148_(),t,p.m_21223_(),damage,t+140,t+160);
        return true;
    }

    /**
     * Runs at highest priority to cancel hits early; the same damage type and tag that eligible
     * refuses still get through during protection.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent e){if(e.getEntity() instanceof Player p && protectedNow(p) && !e.getSource().m_276093_(DamageTypes.f_286979_) && !e.getSource().m_269533_(DamageTypeTags.f_268738_))e.setCanceled(true);}
    @SubscribeEvent(priority=EventPriority.HIGHEST)
    public static void knockback(LivingKnockBackEvent e){if(e.getEntity() instanceof Player p && protectedNow(p))e.setCanceled(true);}

    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e)
    {
        // Only the END phase of server players with a positive debt is handled.
        if(e.phase!=TickEvent.Phase.END||!(e.player instanceof ServerPlayer p))return; CompoundTag d=data(p); float debt=d.m_128457_("debt"); if(debt<=0)return;
        // A player who is not alive has the debt dropped without any repayment.
        if(!p.m_6084_()){d.m_128473_("debt");OrpheusWorldData.get(p.m_20194_()).m_77762_();OrpheusNetwork.send(p,"lyre_clear",0,p.m_20182_(),0);return;}
        if(now(p)>=d.m_128454_("repayAt"))
        {
            // Repayment waits until spawn protection has run out
            if(((ServerPlayerSpawnAccessor)p).orpheus$spawnProtection()>0) return;
            // The debt is removed before the damage is dealt, so protectedNow is already false and
            // attack cannot cancel the repayment, and a later tick cannot charge it twice.
            d.m_128473_("debt");OrpheusWorldData.get(p.m_20194_()).m_77762_(); float before=p.m_21223_(); int tier=d.m_128451_("TitanDebt"); d.m_128473_("TitanDebt");
            // The full borrowed amount is dealt in one hit, through TitanRepaymentSource when a
            // tier was recorded, else the belnerix:lyre_repayment type.
            p.m_6469_(tier>0?new TitanRepaymentSource(p,tier):OrpheusModule.damage(p,"lyre_repayment"),debt); OrpheusNetwork.send(p,"lyre_clear",0,p.m_20182_(),0);
            if(PassageController.debug)PassageController.LOG.info("LYRE_REPAY player={} tick={} D={} before={} after={}",p.m_20148_(),now(p),debt,before,p.m_21223_());
        }
    }

    public static boolean requiem(ServerPlayer p)
    {
        if(!ArtifactAbilityRegistry.allowed(p,"lyre.requiem")) return false;
        // A lyre must be in one of the two held stacks checked here, and activeReady must have
        // passed.
        CompoundTag d=data(p); long t=now(p); if(!p.m_6084_()||p.m_5833_()||(!p.m_21205_().m_150930_(OrpheusModule.LYRE.get())&&!p.m_21206_().m_150930_(OrpheusModule.LYRE.get()))||t<d.m_128454_("activeReady"))return false;
        // The wait is set before targets are collected, so a cast with no targets still spends it.
        d.m_128356_("activeReady",t+600); OrpheusWorldData.get(p.m_20194_()).m_77762_(); int n=0;
        // Tier comes from the first held stack if it is the lyre, otherwise from the second.
        int titan=TitanForgeLevel.level(p.m_21205_().m_150930_(OrpheusModule.LYRE.get())?p.m_21205_():p.m_21206_());
        int duration=(int)TitanForgeLevel.value(titan,80,100,120);
        // The box is grown by 9 and then trimmed by squared distance 81, giving a 9-block radius;
        // allied mobs are skipped in either direction.
        for(Mob m:p.m_284548_().m_6443_(Mob.class,p.m_20191_().m_82400_(9),m->m.m_6084_()&&m.m_20280_(p)<=81&&!m.m_7307_(p)&&!p.m_7307_(m)))
            if(!(m instanceof TamableAnimal pet&&pet.m_21824_())&&(m instanceof Enemy||m.m_5448_()==p||m instanceof KyknosFighter||(m instanceof OrionEntity o&&o.combat.combat())))
            {RequiemControl.freeze(m,(int)(duration*(1+TitanForgeLevel.value(titan,0,0.2,0.3))));n++;}
        OrpheusNetwork.near(p.m_284548_(),"requiem",duration,p.m_20182_(),n);
        p.m_36335_().m_41524_(OrpheusModule.LYRE.get(),600);
        if(PassageController.debug)PassageController.LOG.info("REQUIEM player={} tick={} targets={} radius=9",p.m_20148_(),t,n); return true;
    }

    /**
     * An open debt is re-announced with at least 1 tick to repayment and at least 0 of protection;
     * the active wait is resent either way, as 0 when expired.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e){if(e.getEntity() instanceof ServerPlayer p){CompoundTag d=data(p); if(d.m_128457_("debt")>0)OrpheusNetwork.send(p,"borrowed_time",(int)Math.max(1,d.m_128454_("repayAt")-now(p)),p.m_20182_(),(int)Math.max(0,d.m_128454_("protectionUntil")-now(p))); p.m_36335_().m_41524_(OrpheusModule.LYRE.get(),(int)Math.max(0,d.m_128454_("activeReady")-now(p)));}}
    /**
     * Debt is stored per UUID and would outlive death, so it is cleared when the death clone is
     * made.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone e){if(e.isWasDeath()&&e.getEntity() instanceof ServerPlayer p){data(p).m_128473_("debt");OrpheusWorldData.get(p.m_20194_()).m_77762_();}}
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e){if(e.getEntity() instanceof ServerPlayer p){CompoundTag d=data(p); if(d.m_128457_("debt")>0)OrpheusNetwork.send(p,"borrowed_time",(int)Math.max(1,d.m_128454_("repayAt")-now(p)),p.m_20182_(),(int)Math.max(0,d.m_128454_("protectionUntil")-now(p))); p.m_36335_().m_41524_(OrpheusModule.LYRE.get(),(int)Math.max(0,d.m_128454_("activeReady")-now(p)));}}

    @SubscribeEvent public static void death(LivingDeathEvent e)
    {
        if(e.isCanceled())return;
        if(e.getEntity() instanceof ServerPlayer player)
        {
        }
    }

    private LyrePower() {}
}
