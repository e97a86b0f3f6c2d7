/*
 * Server-side rules for the Ares gauntlet, kept in a nested compound under KEY in each entity's
 * persistent data. Forge event handlers drive it. Player ticks refresh armor and toughness
 * modifiers and hand off to AresStrength. Damage and heal events are scaled by the low-health
 * berserk fraction. Confirmed melee hits strip effects into a timed suppression list and stack
 * armor shred. Deadlines are absolute game times from now(), so reads compare against the current
 * tick and remove stale entries. Several handlers test for the KEY compound before calling data(),
 * because data() creates it.
 */
package dev.belnerix.ares;

import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.combat.ArtifactCombatBalance;
import dev.belnerix.combat.TrueDamageSettlement;
import dev.belnerix.crown.CrownInventory;
import dev.belnerix.forge.DivineForgeProgress;
import dev.belnerix.forge.ForgeTierBalance;
import dev.belnerix.mirror.rite.RiteRules;
import dev.belnerix.titan.TitanForgeLevel;
import dev.belnerix.twins.FateContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid="belnerix")
public final class AresSystem {
    /**
     * Handlers test for this key with tag type 10 (compound) before reading, because data() would
     * otherwise create it.
     */
    public static final String KEY="belnerix:ares";
    /**
     * Ticks a shred lasts after the latest shatter, or after the first refresh that finds no
     * deadline.
     */
    public static final int SHATTER_TICKS=160;
    public static final String SHRED_UNTIL="armor_shred_until",SUPPRESSED="suppressed",SHRED="armor_shred_stacks";
    /**
     * Fixed modifier ids let modifier() find and replace its own entry instead of adding another
     * one on each refresh.
     */
    private static final UUID ARMOR=UUID.fromString("90ca0d35-f458-4543-9e25-062559e9d38b"),
        TOUGHNESS=UUID.fromString("09b3a3f9-eb17-4bb9-b0e7-95e7270c8e5c"),
        SHRED_ARMOR=UUID.fromString("ad24f84a-8c5a-4015-895e-078fdc58a839"),
        SHRED_TOUGHNESS=UUID.fromString("c2689550-a856-411d-ad87-bdf50e3949cf");
    private AresSystem(){}
    /**
     * Returns the live nested compound, creating and attaching it when absent, so writes to the
     * result are kept on the entity.
     */
    public static CompoundTag data(LivingEntity e){CompoundTag r=e.getPersistentData();if(!r.m_128425_(KEY,10))r.m_128365_(KEY,new CompoundTag());return r.m_128469_(KEY);}
    public static AresGauntletItem held(LivingEntity e){return e.m_21205_().m_41720_() instanceof AresGauntletItem g?g:null;}
    /**
     * Takes the time from a level reached through the server when one exists, otherwise from the
     * entity's own level, so stored deadlines and checks use the same clock.
     */
    public static long now(LivingEntity e){return e.m_20194_()!=null?e.m_20194_().m_129783_().m_46467_():e.m_9236_().m_46467_();}
    /**
     * Gives 0 unless the player is alive, is allowed ares.fury and holds a divine gauntlet. Tier
     * 0: 0.5 minus the health ratio, clamped to 0..0.49. Tier 1: (0.8 - ratio) * 1.5. Higher
     * tiers: (1 - ratio) * 2. At 5 of 20 health that is 0.25, 0.825 and 1.5.
     */
    public static float berserk(Player p){if(!ArtifactAbilityRegistry.allowed(p,p.m_21205_(),"ares.fury"))return 0;var w=held(p);if(w==null||!w.divine()||p.m_21233_()<=0||!p.m_6084_())return 0;int t=TitanForgeLevel.level(p.m_21205_());if(t==0)return Mth.m_14036_(.5f-p.m_21223_()/p.m_21233_(),0,.49f);return (float)(Math.max(0,(t==1?.8:1)-p.m_21223_()/p.m_21233_())*(t==1?1.5:2));}
    /**
     * Skips the write when the id already holds the value within 1e-6, otherwise replaces it. A
     * value of 0, including -0.0, only removes it. With MULTIPLY_TOTAL, -1 zeroes the attribute
     * and 0.6 raises it by 60%.
     */
    private static void modifier(LivingEntity e,Attribute a,UUID id,double v,String n){var i=e.m_21051_(a);if(i==null)return;AttributeModifier old=i.m_22111_(id);if(old!=null&&Math.abs(old.m_22218_()-v)<1e-6)return;if(old!=null)i.m_22120_(id);if(v!=0)i.m_22118_(new AttributeModifier(id,n,v,AttributeModifier.Operation.MULTIPLY_TOTAL));}
    public static void refresh(Player p){refreshArmor(p);AresStrength.refresh(p);}
    /**
     * Dead, spectating, unarmed or disallowed players get 0, which removes both modifiers.
     * Otherwise the same fraction goes to armor and to toughness.
     */
    public static void refreshArmor(Player p){var w=p.m_6084_()&&!p.m_5833_()?held(p):null;double armor=w!=null&&ArtifactAbilityRegistry.allowed(p,p.m_21205_(),"ares.armor")?(w.divine()?TitanForgeLevel.value(p.m_21205_(),.60,.80,1):ForgeTierBalance.armorBoost(DivineForgeProgress.level(p.m_21205_()))):0;modifier(p,Attributes.f_22284_,ARMOR,armor,"Ares armor reinforcement");modifier(p,Attributes.f_22285_,TOUGHNESS,armor,"Ares toughness reinforcement");}
    /**
     * Reads the crown's defense gauntlet, not the main hand. An active rite overrides the tier
     * logic for all but the two excluded damage types. Tier 1 below 80% health gives 1.5% per
     * armor point, capped at 0.5. Higher tiers give 2% per point at any health, capped at 0.6. For
     * example, 20 armor at tier 1 gives 0.3, so 0.7 is passed on.
     */
    public static float lowHealthDamage(Player p,DamageSource s,float a){var crown=CrownInventory.defenseGauntlet(p);var w=crown.m_41720_() instanceof AresGauntletItem g?g:null;if(RiteRules.active(p)&&!s.m_276093_(DamageTypes.f_286979_)&&!s.m_276093_(DamageTypes.f_268724_))return TrueDamageSettlement.reduceOrdinary(p,s,a,1-RiteRules.reduction(p,"ares",0));if(w==null||!w.divine()||p.m_5833_()||!Float.isFinite(a)||a<=0||s.m_276093_(DamageTypes.f_286979_)||s.m_276093_(DamageTypes.f_268724_))return a;int t=TitanForgeLevel.level(crown);double reduction=t==0?ArtifactCombatBalance.lowHealthReduction(p.m_21223_(),p.m_21233_(),p.m_21133_(Attributes.f_22284_)):(t==1?p.m_21223_()<p.m_21233_()*.8f:p.m_21223_()<=p.m_21233_())?Math.min(t==1?.5:.6,Math.max(0,p.m_21133_(Attributes.f_22284_)*(t==1?.015:.02))):0;return TrueDamageSettlement.reduceOrdinary(p,s,a,1-reduction);}
    /**
     * Clamps the eye position into the target's bounding box to find the nearest point, then
     * compares the squared distance with squared reach plus a small tolerance. Without a gauntlet,
     * reach is not limited here.
     */
    public static boolean attackInReach(Player p,Entity target){var w=held(p);if(w==null)return true;var eye=p.m_146892_();var box=target.m_20191_();var closest=new Vec3(Mth.m_14008_(eye.f_82479_,box.f_82288_,box.f_82291_),Mth.m_14008_(eye.f_82480_,box.f_82289_,box.f_82292_),Mth.m_14008_(eye.f_82481_,box.f_82290_,box.f_82293_));return eye.m_82557_(closest)<=w.reach(p.m_21205_())*w.reach(p.m_21205_())+1e-6;}
    public static boolean blockCooling(Player p){return data(p).m_128454_("block_until")>now(p);}
    public static boolean blocking(Player p){return held(p)!=null&&ArtifactAbilityRegistry.allowed(p,p.m_21205_(),"ares.block")&&p.m_6117_()&&p.m_7655_()==InteractionHand.MAIN_HAND&&p.m_21211_().m_41720_() instanceof AresGauntletItem&&!blockCooling(p);}
    /**
     * Float.MAX_VALUE is above every threshold, so this form always applies the full cooldown.
     */
    public static void block(ServerPlayer p){block(p,Float.MAX_VALUE);}
    /**
     * Non-divine gauntlets always cool for 120 ticks. Divine ones skip the cooldown for hits under
     * 50% (tier 1) or 60% (higher tiers) of max health. For example, at tier 1 with 20 max health,
     * 9 damage costs nothing and 12 costs 80 ticks. The deadline is stored, and every gauntlet
     * item gets the same cooldown.
     */
    public static void block(ServerPlayer p,float incoming){var w=held(p);if(w==null)return;int t=w.divine()?TitanForgeLevel.level(p.m_21205_()):0;int cd=t==0?120:incoming<p.m_21233_()*(t==1?.5:.6)?0:(t==1?80:60);if(cd==0){AresNetwork.cue(p,2,1);return;}data(p).m_128356_("block_until",now(p)+cd);for(Item i:ForgeRegistries.ITEMS.getValues())if(i instanceof AresGauntletItem)p.m_36335_().m_41524_(i,cd);p.m_5810_();AresNetwork.cue(p,w.divine()?2:1,1);}
    private static CompoundTag blacklist(LivingEntity e){CompoundTag d=data(e);if(!d.m_128425_(SUPPRESSED,10))d.m_128365_(SUPPRESSED,new CompoundTag());return d.m_128469_(SUPPRESSED);}
    /**
     * Drops entries whose expiry has passed, then the list itself once it is empty. It returns
     * early so untouched entities never gain an Ares tag.
     */
    public static void cleanSuppression(LivingEntity e){if(!e.getPersistentData().m_128425_(KEY,10))return;CompoundTag s=data(e).m_128469_(SUPPRESSED);long n=now(e);for(String k:new HashSet<>(s.m_128431_()))if(s.m_128454_(k)<=n)s.m_128473_(k);if(s.m_128456_())data(e).m_128473_(SUPPRESSED);}
    /**
     * Client calls always allow. Only effects passing m_19486_, on entities carrying Ares data,
     * can be denied, and only by an unexpired entry under the effect's registry id.
     */
    public static boolean denied(LivingEntity e,MobEffect effect){if(!e.m_9236_().f_46443_&&effect.m_19486_()&&e.getPersistentData().m_128425_(KEY,10)){cleanSuppression(e);var id=ForgeRegistries.MOB_EFFECTS.getKey(effect);return id!=null&&data(e).m_128469_(SUPPRESSED).m_128454_(id.toString())>now(e);}return false;}
    /**
     * A non-divine call does nothing while any suppression is active; otherwise it removes one
     * random qualifying effect. A divine call extends every existing entry and removes all
     * qualifying effects. Only effects actually removed get an entry expiring 100 ticks ahead. The
     * list made by blacklist() is dropped again if it ends empty.
     */
    public static void suppress(LivingEntity e,boolean divine){cleanSuppression(e);CompoundTag s=blacklist(e);long u=now(e)+100;if(!divine&&!s.m_128456_())return;List<MobEffect> cure=new ArrayList<>();for(var i:e.m_21220_())if(i.m_19544_().m_19486_())cure.add(i.m_19544_());if(!divine&&!cure.isEmpty())cure=List.of(cure.get(e.m_217043_().m_188503_(cure.size())));if(divine)for(String k:new HashSet<>(s.m_128431_()))s.m_128356_(k,u);for(MobEffect effect:cure){var id=ForgeRegistries.MOB_EFFECTS.getKey(effect);if(id!=null&&e.m_21195_(effect))s.m_128356_(id.toString(),u);}if(s.m_128456_())data(e).m_128473_(SUPPRESSED);}
    /**
     * Stack count comes from ArtifactCombatBalance.shred under cap, and the fraction grows by
     * percent per added stack, up to 1. With no stored fraction it starts at 10% per old stack.
     * For example, 2 old stacks start at 0.2, and one new stack at 0.2 makes 0.4. Each call resets
     * the deadline to SHATTER_TICKS ahead.
     */
    public static void shatter(LivingEntity e){shatter(e,10);}public static void shatter(LivingEntity e,int cap){shatter(e,cap,.1);}public static void shatter(LivingEntity e,int cap,double percent){refreshShred(e);int old=data(e).m_128451_(SHRED);int next=ArtifactCombatBalance.shred(old,cap);double nextFraction=data(e).m_128441_("shred_fraction")?data(e).m_128459_("shred_fraction"):old*0.10;data(e).m_128405_(SHRED,next);data(e).m_128347_("shred_fraction",Math.min(1,nextFraction+(next-old)*percent));data(e).m_128356_(SHRED_UNTIL,now(e)+SHATTER_TICKS);refreshShred(e);}
    /**
     * Stacks are clamped to 0..10. A missing deadline (type 4, long) is set, and an expired one
     * zeroes the stacks and clears all three keys. The stored fraction, else 10% per stack, is
     * applied negated as MULTIPLY_TOTAL, so 0.4 leaves 60% of armor and toughness. At zero, the
     * resulting -0.0 removes the modifiers.
     */
    public static void refreshShred(LivingEntity e){CompoundTag d=data(e);int s=Mth.m_14045_(d.m_128451_(SHRED),0,10);if(s>0&&!d.m_128425_(SHRED_UNTIL,4))d.m_128356_(SHRED_UNTIL,now(e)+SHATTER_TICKS);if(s>0&&d.m_128454_(SHRED_UNTIL)<=now(e))s=0;if(s==0){d.m_128473_(SHRED);d.m_128473_(SHRED_UNTIL);d.m_128473_("shred_fraction");}double f=s*.10;double amount=-(d.m_128441_("shred_fraction")?d.m_128459_("shred_fraction"):f);modifier(e,Attributes.f_22284_,SHRED_ARMOR,amount,"Ares shattered armor");modifier(e,Attributes.f_22285_,SHRED_TOUGHNESS,amount,"Ares shattered toughness");}
    /**
     * Refreshes first so an expired shred reads as 0.
     */
    public static double shatteredFraction(LivingEntity e){if(!e.getPersistentData().m_128425_(KEY,10))return 0;refreshShred(e);return data(e).m_128441_("shred_fraction")?Math.max(0,data(e).m_128459_("shred_fraction")):Mth.m_14045_(data(e).m_128451_(SHRED),0,10)*.10;}
    /**
     * Scales damage by 1 plus the shattered fraction, so 0.4 turns 10 into 14, and caps the result
     * at Float.MAX_VALUE. Contract damage, the two excluded damage types, and non-finite or
     * non-positive amounts pass unchanged.
     */
    public static float shatteredDamage(LivingEntity e,DamageSource s,float a){return Float.isFinite(a)&&a>0&&!s.m_276093_(DamageTypes.f_286979_)&&!s.m_276093_(DamageTypes.f_268724_)&&!(s instanceof FateContract.ContractSource)?(float)Math.min(Float.MAX_VALUE,a*(1+shatteredFraction(e))):a;}
    public record VisualOutcome(boolean suppressed,boolean shattered){
        public static final VisualOutcome NONE=new VisualOutcome(false,false);
        /**
         * Packs the two outcomes into AresNetwork bit flags.
         */
        public int flags(){return (suppressed?AresNetwork.SUPPRESSED:0)|(shattered?AresNetwork.ARMOR_SHATTERED:0);}
    }
    public static void confirmed(LivingEntity target,AresDamageSource source){confirmedVisual(target,source);}
    /**
     * Only a melee hit by a player on the server counts. The suppressed flag is true when any
     * qualifying effect present before suppress() is gone afterwards. Divine hits shatter with
     * chance 0.8 and forged ones with 0.5. The per-stack percent is chosen by
     * TitanForgeLevel.value from 0.10, 0.20 and 0.25.
     */
    public static VisualOutcome confirmedVisual(LivingEntity target,AresDamageSource source){if(!source.melee()||target.m_9236_().f_46443_||!(source.m_7639_() instanceof Player p))return VisualOutcome.NONE;List<MobEffect> before=new ArrayList<>();for(var i:target.m_21220_())if(i.m_19544_().m_19486_())before.add(i.m_19544_());suppress(target,source.divine());boolean cured=before.stream().anyMatch(effect->!target.m_21023_(effect));if((source.divine()||source.forged())&&p.m_217043_().m_188501_()<(source.divine()?.8f:.5f)){shatter(target,source.shatterCap(),TitanForgeLevel.value(source.titanLevel(),.10,.20,.25));return new VisualOutcome(cured,true);}return new VisualOutcome(cured,false);}
    /**
     * Rejects the player itself, dead entities, allies, armor stands, the player's own ownable
     * entities and any tamed animal. Accepts Enemy instances, monster-category entities, and mobs
     * whose m_5448_ or m_21188_ is this player.
     */
    private static boolean hostile(ServerPlayer p,LivingEntity e){if(e==p||!e.m_6084_()||p.m_7307_(e)||e instanceof ArmorStand)return false;if(e instanceof OwnableEntity o&&p.m_20148_().equals(o.m_21805_()))return false;if(e instanceof TamableAnimal t&&t.m_21824_())return false;return e instanceof Enemy||e.m_6095_().m_20674_()==MobCategory.MONSTER||e instanceof Mob m&&(m.m_5448_()==p||m.m_21188_()==p);}
    /**
     * Fires once per life: the death_proc_done flag blocks repeats until respawn or login clears
     * it. It hits hostiles inside the box inflated by 8 that are within a squared distance of 64,
     * each taking the wrath source's absolute amount.
     */
    public static void actualDeath(ServerPlayer p){var w=held(p);if(w==null||!w.divine()||data(p).m_128471_("death_proc_done"))return;data(p).m_128379_("death_proc_done",true);AresNetwork.cue(p,3,8);AresDamageSource s=AresDamageSource.wrath(p);p.m_284548_().m_6443_(LivingEntity.class,p.m_20191_().m_82400_(8),e->hostile(p,e)&&e.m_20280_(p)<=64).forEach(e->e.m_6469_(s,s.absolute()));}
    /** A death no rescue cancelled (canceled events do not reach it) is the actual death. */
    @SubscribeEvent(priority=EventPriority.LOWEST)public static void death(LivingDeathEvent event){if(event.getEntity() instanceof ServerPlayer p)actualDeath(p);}
    /**
     * Healing is raised by the berserk fraction, so 0.5 turns 4 into 6. LOWEST priority lets other
     * listeners set the amount first.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST)public static void heal(LivingHealEvent event){if(event.getEntity() instanceof Player p&&!p.m_9236_().f_46443_&&event.getAmount()>0){float b=berserk(p);if(b>0)event.setAmount(event.getAmount()*(1+b));}}
    @SubscribeEvent(priority=EventPriority.LOWEST)public static void applicable(MobEffectEvent.Applicable event){if(denied(event.getEntity(),event.getEffectInstance().m_19544_()))event.setResult(Event.Result.DENY);}
    /**
     * HIGHEST priority with receiveCanceled passes every server damage event to AresDamageHooks,
     * even one already canceled, before lower-priority listeners change it.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST,receiveCanceled=true)public static void capture(LivingDamageEvent event){if(!event.getEntity().m_9236_().f_46443_)AresDamageHooks.capture(event);}
    /**
     * Divine melee Ares damage from a player scales by 1 + berserk. Running at HIGH places it
     * after capture.
     */
    @SubscribeEvent(priority=EventPriority.HIGH)public static void offensive(LivingDamageEvent event){if(event.getEntity().m_9236_().f_46443_||event.getAmount()<=0||!(event.getSource() instanceof AresDamageSource s)||(!s.melee()||!s.divine())||!(s.m_7639_() instanceof Player p))return;event.setAmount(event.getAmount()*(1+berserk(p)));}
    /**
     * Players who neither hold a gauntlet nor carry Ares data are skipped. START refreshes the
     * modifiers and END ticks AresStrength.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event){if(event.player.m_9236_().f_46443_)return;if(held(event.player)==null&&!event.player.getPersistentData().m_128425_(KEY,10))return;if(event.phase==TickEvent.Phase.START)refresh(event.player);else AresStrength.tick(event.player);}
    /**
     * Expires suppression and shred on any living entity carrying Ares data, so the modifiers drop
     * even when nothing else touches the entity.
     */
    @SubscribeEvent public static void livingTick(LivingEvent.LivingTickEvent event){var e=event.getEntity();if(e.m_9236_().f_46443_||!e.getPersistentData().m_128425_(KEY,10))return;cleanSuppression(e);if(data(e).m_128441_(SHRED))refreshShred(e);}
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){AresStrength.release(event.getEntity());}
    /**
     * Only non-death clones copy the Ares compound, so a death resets shred, suppression, the
     * death flag and the block deadline. AresStrength forgets the old entity in both cases.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event){if(!event.isWasDeath()&&event.getOriginal().getPersistentData().m_128425_(KEY,10))event.getEntity().getPersistentData().m_128365_(KEY,data(event.getOriginal()).m_6426_());AresStrength.forget(event.getOriginal());}
    /**
     * Re-applies shred modifiers when an entity with stored stacks joins a level.
     */
    @SubscribeEvent public static void joined(EntityJoinLevelEvent event){if(!event.getLevel().f_46443_&&event.getEntity() instanceof LivingEntity e&&e.getPersistentData().m_128425_(KEY,10)&&data(e).m_128441_(SHRED))refreshShred(e);}
    /**
     * Clearing the flag re-arms actualDeath for the new life.
     */
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event){if(event.getEntity().getPersistentData().m_128425_(KEY,10))data(event.getEntity()).m_128473_("death_proc_done");restoreCooldown(event.getEntity());}
    /**
     * Clears the death flag and refreshes modifiers. For a holder with no Ares compound, data()
     * creates one here.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event){restoreCooldown(event.getEntity());if(held(event.getEntity())!=null||event.getEntity().getPersistentData().m_128425_(KEY,10)){data(event.getEntity()).m_128473_("death_proc_done");refresh(event.getEntity());}}
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event){restoreCooldown(event.getEntity());}
    /**
     * Re-issues item cooldowns from the stored block_until, capped at 120 ticks, the longest
     * cooldown block() sets. Nothing happens once the deadline has passed.
     */
    private static void restoreCooldown(Player p){if(!(p instanceof ServerPlayer)||!p.getPersistentData().m_128425_(KEY,10))return;int remaining=(int)Math.max(0,Math.min(120,data(p).m_128454_("block_until")-now(p)));if(remaining<=0)return;for(Item i:ForgeRegistries.ITEMS.getValues())if(i instanceof AresGauntletItem)p.m_36335_().m_41524_(i,remaining);}
}
