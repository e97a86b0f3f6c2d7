/*
 * Implements a ring-driven contract that binds a player to one passive mob, raises that mob's
 * maximum and current health to a multiple of the player's health, and later moves damage the
 * player pays onto it. Binding goes through interact and bind, which check legal and then
 * copyLife. pay records a debt in RelicAuthority, and settle applies that debt as ContractSource
 * damage, re-owing whatever the hurt did not consume. Per-player contract state and outstanding
 * debts live in RelicAuthority and are shared by every handler here, while the entity carries the
 * owner UUID in persistent data. That UUID lets restoreMaximum undo the copied health once no
 * owner binds the entity and no debt remains, and the tick and removal handlers settle pending
 * debts and break contracts whose target dies or is discarded.
 */
package dev.belnerix.twins;

import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.bosscore.BossRegistry;
import dev.belnerix.protection.GuardLife;
import dev.belnerix.protection.SharedGuard;
import dev.belnerix.relics.RelicAuthority;
import dev.belnerix.relics.RelicItems;
import dev.belnerix.relics.RelicSecondarySource;
import dev.belnerix.titan.TitanForgeLevel;
import dev.belnerix.titan.TitanRelics;
import dev.belnerix.titan.TitanRevenge;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class FateContract {
    /**
     * Snapshot of one pay call; as pay builds it, paid always equals requested and overflow is
     * always 0, and the after values equal the before values when the target was not loaded.
     */
    public record Result(float requested,float healthBefore,float absorptionBefore,float healthAfter,float absorptionAfter,float paid,float overflow,boolean hurtAccepted,boolean died){}
    /**
     * Holds the last Result per player from pay; the weak keys let a disconnected ServerPlayer
     * object be collected without explicit removal.
     */
    private static final Map<ServerPlayer,Result> LAST=new WeakHashMap<>(); public static Result last(ServerPlayer p){return LAST.get(p);}
    /**
     * Entity type tag that lets types outside the package and class checks of audited and legal
     * still qualify.
     */
    public static final TagKey<EntityType<?>> EXTRA_BINDABLE=TagKey.m_203882_(Registries.f_256939_,new ResourceLocation("belnerix","shared_fate_bindable"));
    public static final String OWNER="belnerix:fate_contract_owner";
    /**
     * Matches on the runtime class name, so a subclass declared in another package fails unless
     * its type carries EXTRA_BINDABLE. Example: any class under net.minecraft.world.entity.animal
     * passes on its prefix alone.
     */
    private static boolean audited(LivingEntity target){String name=target.getClass().getName();return name.startsWith("net.minecraft.world.entity.animal.")||name.startsWith("net.minecraft.world.entity.npc.")||name.equals("net.minecraft.world.entity.ambient.Bat")||target.m_6095_().m_204039_(EXTRA_BINDABLE);}
    /**
     * Every check must pass: the target must be a Mob, pass audited, share the player's level and
     * not be an Enemy, a MONSTER-category type or a registered boss. It also needs finite positive
     * values from m_21233_ and GuardLife.health, and it must not be targeting this player.
     */
    public static boolean legal(ServerPlayer player,LivingEntity target){
        if(!(target instanceof Mob mob)||!target.m_6084_()||target.m_213877_()||target.m_20147_()||target.m_5833_()||!target.m_6097_()||!audited(target)||target.m_9236_()!=player.m_9236_()||target instanceof Enemy||target.m_6095_().m_20674_()==MobCategory.MONSTER||BossRegistry.isBoss(target)||!Float.isFinite(target.m_21233_())||target.m_21233_()<=0||!Float.isFinite(GuardLife.health(target))||GuardLife.health(target)<=0||mob.m_5448_()==player)return false;
        // Neutral mobs are only bindable when owned by this player and not angry at them
        if(target instanceof NeutralMob n&&(!(target instanceof OwnableEntity own)||!player.m_20148_().equals(own.m_21805_())||n.m_21674_(player)))return false;
        // A second, type-based gate on top of audited; the tag alone can satisfy both gates.
        boolean kind=target instanceof Animal||target instanceof AbstractVillager||target instanceof WaterAnimal||target instanceof AmbientCreature||target.m_6095_().m_204039_(EXTRA_BINDABLE);
        // Last, rejects any target for which m_6673_ returns true against a fate-contract transfer
        // source from this player.
        return kind&&!target.m_6673_(new TwinsRelicDamage.TransferSource(player,RelicSecondarySource.Kind.FATE_CONTRACT));
    }
    /**
     * Fixed modifier id, so copyLife can replace its own modifier instead of stacking a new one,
     * and restoreMaximum can find and remove it.
     */
    private static final UUID COPIED_MAX=UUID.fromString("577fb44d-6631-4ac5-88ac-078731d0c62a");
    /**
     * Damage source used when settle applies a debt; it keeps the requested amount and the owner
     * UUID even when the player lookup for that owner returns null.
     */
    public static final class ContractSource extends TwinsRelicDamage.TransferSource{
        private final float requested;private final UUID originalOwner;
        public ContractSource(ServerLevel level,UUID owner,float amount){super(level,level.m_7654_().m_6846_().m_11259_(owner),RelicSecondarySource.Kind.FATE_CONTRACT);requested=amount;originalOwner=owner;}
        public float requested(){return requested;}public UUID originalOwner(){return originalOwner;}
    }
    /**
     * Searches every level in server order and returns the first match that is a LivingEntity;
     * returns null when the UUID is not loaded or belongs to a non-living entity.
     */
    private static LivingEntity find(MinecraftServer server,UUID id){for(ServerLevel level:server.m_129785_()){Entity e=level.m_8791_(id);if(e instanceof LivingEntity living)return living;}return null;}
    /**
     * Removes only the COPIED_MAX modifier, then lowers health to the new maximum if it now
     * exceeds it; the OWNER tag is cleared even when no modifier was present.
     */
    private static void restoreMaximum(LivingEntity target){AttributeInstance attr=target.m_21051_(Attributes.f_22276_);if(attr!=null&&attr.m_22111_(COPIED_MAX)!=null){attr.m_22120_(COPIED_MAX);if(GuardLife.health(target)>target.m_21233_())target.m_21153_(target.m_21233_());}target.getPersistentData().m_128473_(OWNER);}
    /**
     * h is the player's health times the forge factor of 1.0, 1.5 or 2.0. Example: a player at 20
     * with factor 1.5 gives h=30, and a target with maximum 10 gets a MULTIPLY_TOTAL modifier of
     * 30/10-1=2, so its maximum becomes 10×3=30. If the maximum still falls short of h by more
     * than 0.001, the copy is undone. A target whose maximum already reaches h gets no modifier,
     * but its health is still set to h. Success means health landed within 0.001 of h.
     */
    private static boolean copyLife(ServerPlayer p,LivingEntity target){float h=GuardLife.health(p)*(float)TitanForgeLevel.value(TitanRelics.level(p,RelicItems.FATE_RING),1.0,1.5,2.0);if(!Float.isFinite(h)||h<=0)return false;AttributeInstance attr=target.m_21051_(Attributes.f_22276_);if(attr==null)return false;attr.m_22120_(COPIED_MAX);if(target.m_21233_()<h)attr.m_22125_(new AttributeModifier(COPIED_MAX,"Shared fate copied life",(double)h/target.m_21233_()-1.0,AttributeModifier.Operation.MULTIPLY_TOTAL));if(target.m_21233_()+0.001f<h){restoreMaximum(target);return false;}if(SharedGuard.protects(target))SharedGuard.recover(target,h);else target.m_21153_(h);target.getPersistentData().m_128362_(OWNER,p.m_20148_());return Math.abs(GuardLife.health(target)-h)<.001f;}
    /**
     * Rebinding the current target with life already copied succeeds without copying again. A
     * target tagged by another owner who still binds it is refused, as is one with an unsettled
     * debt. The previous target's maximum is restored only after the new copy succeeds and only if
     * that target has no debt. The stored name is capped at 256 characters.
     */
    public static boolean bind(ServerPlayer p,LivingEntity target){if(!ArtifactAbilityRegistry.allowed(p,"fate.contract"))return false;if(!legal(p,target))return false;RelicAuthority.State s=RelicAuthority.state(p);if(target.m_20148_().equals(s.bound)&&s.copiedLife)return true;if(target.getPersistentData().m_128403_(OWNER)){UUID old=target.getPersistentData().m_128342_(OWNER);if(!old.equals(p.m_20148_())&&target.m_20148_().equals(RelicAuthority.get(p.f_8924_).state(old).bound))return false;}if(RelicAuthority.get(p.f_8924_).debt(target.m_20148_())!=null)return false;if(!copyLife(p,target))return false;UUID old=s.bound;if(old!=null&&!old.equals(target.m_20148_())){LivingEntity previous=find(p.f_8924_,old);if(previous!=null&&RelicAuthority.get(p.f_8924_).debt(old)==null)restoreMaximum(previous);}s.bound=target.m_20148_();s.dimension=target.m_9236_().m_46472_().m_135782_().toString();s.name=target.m_7755_().getString();if(s.name.length()>256)s.name=s.name.substring(0,256);s.copiedLife=true;s.contractHealth=GuardLife.health(target);s.contractReady=0;RelicAuthority.changed(p);p.m_5661_(Component.m_237110_("message.belnerix.fate.bound",new Object[]{s.name}),true);return true;}
    /**
     * State is reset and saved before the entity is touched. A target that is unloaded, or that
     * still owes a debt, keeps its raised maximum until settle or maintain sees it is no longer
     * bound.
     */
    public static void clear(ServerPlayer p,boolean broken){RelicAuthority.State s=RelicAuthority.state(p);if(s.bound==null)return;UUID target=s.bound;s.bound=null;s.dimension="";s.name="";s.copiedLife=false;s.contractHealth=0;s.contractReady=0;RelicAuthority.changed(p);LivingEntity entity=find(p.f_8924_,target);if(entity!=null&&RelicAuthority.get(p.f_8924_).debt(target)==null)restoreMaximum(entity);p.m_5661_(Component.m_237115_(broken?"message.belnerix.fate.broken":"message.belnerix.fate.released"),true);}
    /**
     * Returns null when unbound, when the bound UUID is not loaded, or when the entity fails its
     * alive or removed checks.
     */
    public static LivingEntity loaded(ServerPlayer p){RelicAuthority.State s=RelicAuthority.state(p);if(s.bound==null)return null;LivingEntity e=find(p.f_8924_,s.bound);return e!=null&&e.m_6084_()&&!e.m_213877_()?e:null;}
    /**
     * Leaves the debt in place while the target is unloaded, so a later tick retries. The debt is
     * removed before the hurt, and only the unconsumed part is owed again while the target
     * survives. Example: a debt of 30 on a target that drops from 20 to 5 consumes 15, so 15 is
     * re-owed. Afterwards every bound owner's contractHealth is refreshed. The maximum is restored
     * once no debt remains and the tagged owner no longer binds the target.
     */
    private static void settle(MinecraftServer server,RelicAuthority.Debt debt){LivingEntity target=find(server,debt.target());if(target==null||target.m_213877_())return;RelicAuthority data=RelicAuthority.get(server);data.removeDebt(debt.target());if(!target.m_6084_()){breakOwners(server,target.m_20148_());return;}float amount=(float)Math.min(Float.MAX_VALUE,debt.amount());float before=GuardLife.health(target);target.m_6469_(new ContractSource((ServerLevel)target.m_9236_(),debt.owner(),amount),amount);double consumed=Math.max(0,before-Math.max(0,GuardLife.health(target)));if(target.m_6084_()&&consumed+.00001<debt.amount())data.owe(debt.target(),debt.owner(),target.m_9236_().m_46472_().m_135782_().toString(),Math.max(0,debt.amount()-consumed));if(!target.m_6084_())breakOwners(server,target.m_20148_());else for(var owner:data.owners())if(target.m_20148_().equals(owner.getValue().bound)){owner.getValue().contractHealth=GuardLife.health(target);data.m_77762_();}if(data.debt(target.m_20148_())==null&&target.getPersistentData().m_128403_(OWNER)&&!target.m_20148_().equals(data.state(target.getPersistentData().m_128342_(OWNER)).bound))restoreMaximum(target);}
    /**
     * Returns null without recording anything when the ability is disallowed, nothing is bound, or
     * the amount is non-finite or non-positive. A loaded but dead or removed target breaks the
     * contract. If life was never copied, it is copied now, which needs the target to be loaded.
     */
    public static Result pay(ServerPlayer p,float amount){if(!ArtifactAbilityRegistry.allowed(p,"fate.contract"))return null;RelicAuthority.State s=RelicAuthority.state(p);if(s.bound==null||!Float.isFinite(amount)||amount<=0)return null;LivingEntity target=find(p.f_8924_,s.bound);if(target!=null&&(!target.m_6084_()||target.m_213877_())){clear(p,true);return null;}if(!s.copiedLife){if(target==null)return null;if(!copyLife(p,target)){clear(p,true);return null;}s.copiedLife=true;s.contractHealth=GuardLife.health(target);}
 // An unloaded target still receives the debt under the stored dimension, and pending settles it
 // once the target loads. In that case the Result reports contractHealth as both before and after,
 // so hurtAccepted is false. Otherwise hurtAccepted is true when the target died or its health
 // dropped.
 float before=target==null?s.contractHealth:GuardLife.health(target),absorption=target==null?0:target.m_6103_();UUID id=s.bound;RelicAuthority data=RelicAuthority.get(p.f_8924_);data.owe(id,p.m_20148_(),s.dimension,amount);s.lastContract=RelicAuthority.now(p);s.contractReady=0;data.m_77762_();if(target!=null)settle(p.f_8924_,data.debt(id));float after=target==null?before:GuardLife.health(target),absAfter=target==null?absorption:target.m_6103_();Result result=new Result(amount,before,absorption,after,absAfter,amount,0,target!=null&&!target.m_6084_()||after<before,target!=null&&!target.m_6084_());LAST.put(p,result);return result;}
    /**
     * Treats the break as a death.
     */
    private static void breakOwners(MinecraftServer server,UUID target){breakOwners(server,target,true);}
    /**
     * Owners found online go through clear, preceded by TitanRevenge.died when died is set. For
     * owners not online, the state fields are reset directly and the saved data is marked changed.
     */
    private static void breakOwners(MinecraftServer server,UUID target,boolean died){RelicAuthority data=RelicAuthority.get(server);for(var owner:data.owners())if(target.equals(owner.getValue().bound)){ServerPlayer p=server.m_6846_().m_11259_(owner.getKey());if(p!=null){if(died)TitanRevenge.died(p);clear(p,true);}else{RelicAuthority.State s=owner.getValue();s.bound=null;s.dimension="";s.name="";s.copiedLife=false;s.contractHealth=0;s.contractReady=0;data.m_77762_();}}}
    /**
     * Runs once per server tick at END: it settles every pending debt, then breaks contracts whose
     * loaded target fails m_6084_.
     */
    @SubscribeEvent public static void pending(TickEvent.ServerTickEvent event){if(event.phase!=TickEvent.Phase.END)return;MinecraftServer server=ServerLifecycleHooks.getCurrentServer();if(server==null)return;for(RelicAuthority.Debt debt:RelicAuthority.get(server).debts())settle(server,debt);for(var owner:RelicAuthority.get(server).owners()){if(owner.getValue().bound==null)continue;LivingEntity target=find(server,owner.getValue().bound);if(target!=null&&!target.m_6084_())breakOwners(server,target.m_20148_());}}
    /**
     * Undoes the copied maximum on a server-side entity whose tagged owner no longer binds it and
     * that owes no debt. This covers targets that were unloaded when their contract was cleared.
     */
    @SubscribeEvent public static void maintain(LivingEvent.LivingTickEvent event){LivingEntity target=event.getEntity();if(target.m_9236_().f_46443_||!target.getPersistentData().m_128403_(OWNER))return;RelicAuthority data=RelicAuthority.get(target.m_20194_());RelicAuthority.State s=data.state(target.getPersistentData().m_128342_(OWNER));if(!target.m_20148_().equals(s.bound)&&data.debt(target.m_20148_())==null)restoreMaximum(target);}
    /**
     * Runs at HIGHEST priority and cancels the interaction on both sides with SUCCESS whenever the
     * ring is held and the target is living; only the server side attempts bind.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void interact(PlayerInteractEvent.EntityInteract event){if(!event.getItemStack().m_150930_(RelicItems.FATE_RING))return;if(!(event.getTarget() instanceof LivingEntity target))return;if(event.getEntity().m_9236_().f_46443_){event.setCanceled(true);event.setCancellationResult(InteractionResult.SUCCESS);return;}if(event.getEntity() instanceof ServerPlayer p){if(!bind(p,target))p.m_5661_(Component.m_237115_("message.belnerix.fate.invalid"),true);event.setCanceled(true);event.setCancellationResult(InteractionResult.SUCCESS);}}
    /**
     * Using the ring in the air releases the contract only when m_6144_ is true. The event is
     * cancelled on both sides, but clear runs only for a ServerPlayer.
     */
    @SubscribeEvent public static void air(PlayerInteractEvent.RightClickItem event){if(!event.getItemStack().m_150930_(RelicItems.FATE_RING)||!event.getEntity().m_6144_())return;if(event.getEntity() instanceof ServerPlayer p)clear(p,false);event.setCanceled(true);event.setCancellationResult(InteractionResult.SUCCESS);}
    /**
     * Only KILLED and DISCARDED removals end a contract; any other removal reason keeps both the
     * debt and the binding. died is true for KILLED, or when the entity fails m_6084_, and it
     * decides whether TitanRevenge.died runs.
     */
    @SubscribeEvent public static void removed(EntityLeaveLevelEvent event){if(event.getLevel().f_46443_||!(event.getEntity() instanceof LivingEntity target))return;Entity.RemovalReason reason=target.m_146911_();if(reason!=Entity.RemovalReason.KILLED&&reason!=Entity.RemovalReason.DISCARDED)return;MinecraftServer server=target.m_20194_();RelicAuthority.get(server).removeDebt(target.m_20148_());breakOwners(server,target.m_20148_(),reason==Entity.RemovalReason.KILLED||!target.m_6084_());}
    private FateContract(){}
}
