/*
 * Applies the attribute theft, healing limits, outgoing damage scaling, item seals and cage
 * pinning that active Coeus battles impose on participants. Bosses register in a shared map by
 * UUID. bosses() filters that map to bosses that are live, nearby and count the entity as a
 * participant, and every effect goes through that filter. Each tick apply() records base attribute
 * values and writes one per-battle modifier per tracked attribute. It also logs each modifier id
 * in persistent data, so clear() and clearOrphans() can strip them after death, logout, dimension
 * change, reload or respawn. limit() separately caps attribute reads while a battle runs.
 */
package dev.belnerix.coeus;

import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.combat.StatusImmunity;
import dev.belnerix.combat.ex.NativeHealthDispatch;
import dev.belnerix.heracles.HealingRequests;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix") public final class CoeusEffects {
    /**
     * Unsynchronized and insertion-ordered. The two-argument remove in deactivate drops an entry
     * only while it still maps to that same boss.
     */
    private static final Map<UUID,CoeusEntity> ACTIVE = new LinkedHashMap<>();
    /**
     * Array order fixes the index used by participant memory, modifier UUIDs and the owned tag.
     */
    private static final Attribute[] ATTRIBUTES = {Attributes.f_22276_,Attributes.f_22284_,Attributes.f_22285_,Attributes.f_22279_};
    /**
     * Persistent-data compound mapping each written modifier UUID string to its attribute index.
     */
    private static final String OWNED="belnerix:coeus_modifiers";
    public static void activate(CoeusEntity boss){ACTIVE.put(boss.m_20148_(),boss);} public static boolean immune(LivingEntity player){return ExProtectionRules.hasSharedProtection(player)||StatusImmunity.all(player);}
    /**
     * 4096 is a squared distance, so the reach is 64 blocks. Results are always bosses where the
     * entity is a participant, so callers may use participant() on them without a null check.
     */
    public static List<CoeusEntity> bosses(LivingEntity entity){return ACTIVE.values().stream().filter(b->!b.m_213877_()&&b.m_6084_()&&b.m_9236_()==entity.m_9236_()&&b.m_20280_(entity)<=4096&&b.combat.active()&&b.combat.participant(entity.m_20148_())!=null).toList();}
    // Guards against re-entering limit() while attribute values are read inside it.
    private static final ThreadLocal<Boolean> READING=ThreadLocal.withInitial(()->false);
    /**
     * Returns actual unchanged on the client, with no bosses, when re-entered, or for a player
     * whose inventory isn't set yet.
     */
    public static double limit(LivingEntity target, Attribute attribute, double actual){if(target.m_9236_()==null||target.m_9236_().f_46443_||ACTIVE.isEmpty()||READING.get())return actual;if(target instanceof Player player&&player.m_150109_()==null)return actual;
        // Only the four tracked attributes are limited. READING is set before immune() and
        // bosses(), so any attribute reads they trigger pass through unchanged.
        int index=-1;for(int i=0;i<ATTRIBUTES.length;i++)if(ATTRIBUTES[i]==attribute){index=i;break;}if(index<0)return actual;READING.set(true);try{if(immune(target))return actual;double result=actual;
        // For each battle with recorded loss, the ceiling starts from the value without this
        // battle's theft and sword modifiers, so the theft isn't counted twice. Index 0 gets a
        // floor of 1 and the others 0. Results fold across bosses, then CoeusSword.limit applies.
        for(CoeusEntity boss:bosses(target)){CoeusParticipant row=boss.combat.participant(target.m_20148_());double loss=row.memory.totalLoss(index);if(loss>0)result=CoeusAttributeTheft.ceiling(result,CoeusAttributeTheft.valueWithout(target.m_21051_(attribute),modifier(boss.combat.id(),index),CoeusSword.modifier(boss.combat.id(),index)),loss,index==0?1:0);}
        return CoeusSword.limit(target,attribute,result);}finally{READING.remove();}}
    /**
     * Name-based UUID from battle id and index: the same id comes back every tick and after a
     * reload, which is how the modifier is found again.
     */
    public static boolean forgotten(LivingEntity entity){return entity.m_6084_()&&!bosses(entity).isEmpty();} private static UUID modifier(UUID battle,int i){return UUID.nameUUIDFromBytes(("belnerix/coeus/"+battle+"/"+i).getBytes(StandardCharsets.UTF_8));}
    /**
     * Records base values with both Coeus modifiers excluded, in ATTRIBUTES order.
     */
    public static void observe(LivingEntity entity,CoeusEntity boss,CoeusParticipant row){double[]values=new double[4];for(int i=0;i<4;i++)values[i]=CoeusAttributeTheft.valueWithout(entity.m_21051_(ATTRIBUTES[i]),modifier(boss.combat.id(),i),CoeusSword.modifier(boss.combat.id(),i));row.memory.observe(values);}
    /**
     * An immune entity isn't observed. Its afflictions are cleared and any cage released on each
     * tick it is seen.
     */
    public static void apply(LivingEntity entity,CoeusEntity boss,CoeusParticipant row){NativeHealthDispatch.engage(entity);if(!immune(entity))observe(entity,boss,row);if(immune(entity)){row.memory.clearAfflictions();if(row.cage!=null)boss.combat.releaseCage(entity.m_20148_(),false);}
        // A modifier is rewritten only when its stored amount differs from the computed one. Its
        // id stays in the owned tag only while there is theft and no immunity, so clearOrphans()
        // removes just what this class wrote.
        CompoundTag owned=entity.getPersistentData().m_128469_(OWNED);for(int i=0;i<4;i++){AttributeInstance a=entity.m_21051_(ATTRIBUTES[i]);if(a!=null){UUID id=modifier(boss.combat.id(),i);double loss=-row.memory.totalLoss(i)/CoeusAttributeTheft.multiplier(a);AttributeModifier old=a.m_22111_(id);if(old==null||Double.compare(old.m_22218_(),loss)!=0){CoeusAttributeTheft.modifier(entity,ATTRIBUTES[i],id,immune(entity)?0:-loss,"Coeus encounter theft");if(loss<0&&!immune(entity))owned.m_128405_(id.toString(),i);else owned.m_128473_(id.toString());}}}
        // Lowering max health doesn't lower current health, so it is clamped here.
        entity.getPersistentData().m_128365_(OWNED,owned); if(!immune(entity)&&entity.m_21223_()>entity.m_21233_())entity.m_21153_(entity.m_21233_());
        // A caged entity has motion zeroed, fall distance reset and navigation stopped every tick.
        // It is moved back to the anchor once its squared distance passes 0.015; players are
        // teleported through their connection, others directly.
        if(row.cage!=null&&row.cageAnchor!=null&&!immune(entity)){entity.m_20334_(0,0,0);entity.f_19864_=true;entity.f_19789_=0;if(entity instanceof Mob mob)mob.m_21573_().m_26573_();if(entity.m_20182_().m_82557_(row.cageAnchor)>0.015){if(entity instanceof ServerPlayer sp)sp.f_8906_.m_9774_(row.cageAnchor.f_82479_,row.cageAnchor.f_82480_,row.cageAnchor.f_82481_,entity.m_146908_(),entity.m_146909_());else entity.m_6021_(row.cageAnchor.f_82479_,row.cageAnchor.f_82480_,row.cageAnchor.f_82481_);}}
        CoeusEnchantments.track(entity); }
    /**
     * Removes one battle's modifiers and owned entries only.
     */
    public static void clear(LivingEntity entity,UUID battle){CompoundTag owned=entity.getPersistentData().m_128469_(OWNED);for(int i=0;i<4;i++){UUID id=modifier(battle,i);AttributeInstance a=entity.m_21051_(ATTRIBUTES[i]);if(a!=null)a.m_22120_(id);owned.m_128473_(id.toString());}entity.getPersistentData().m_128365_(OWNED,owned);entity.f_19864_=true;CoeusEnchantments.untrack(entity);}
    /**
     * Needs no active boss: each owned id is removed from its recorded attribute, malformed UUID
     * keys are skipped, and the whole tag is dropped.
     */
    public static void clearOrphans(LivingEntity entity){CoeusSword.clearOrphans(entity);CompoundTag owned=entity.getPersistentData().m_128469_(OWNED);for(String key:owned.m_128431_()){try{int i=owned.m_128451_(key);if(i>=0&&i<4&&entity.m_21051_(ATTRIBUTES[i])!=null)entity.m_21051_(ATTRIBUTES[i]).m_22120_(UUID.fromString(key));}catch(IllegalArgumentException ignored){}}entity.getPersistentData().m_128473_(OWNED);}
    /**
     * Takes the lowest multiplier across battles, then a further 0.4 if any eagle timer runs. For
     * example, 0.8 and 0.6 with an eagle give 0.6 × 0.4 = 0.24. Immune entities deal full damage.
     */
    public static void deactivate(CoeusEntity boss){ACTIVE.remove(boss.m_20148_(),boss);} public static float outgoing(LivingEntity entity){if(immune(entity))return 1F;double factor=1;boolean eagle=false;for(CoeusEntity b:bosses(entity)){CoeusParticipant r=b.combat.participant(entity.m_20148_());factor=Math.min(factor,r.memory.outgoingMultiplier());eagle|=r.eagleUntil>entity.m_9236_().m_46467_();}return(float)(factor*(eagle?.4:1));} 
    /**
     * True only if some battle holds an unexpired seal for this stack's identity with the same
     * ability name.
     */
    public static boolean sealed(ServerPlayer player,ItemStack stack,String ability){var active=bosses(player);if(active.isEmpty()||stack.m_41619_())return false;String id=CoeusWeaponMemory.identity(player,stack);return active.stream().anyMatch(b->{var s=b.combat.participant(player.m_20148_()).seals.get(id);return s!=null&&s.until()>b.m_9236_().m_46467_()&&s.ability().equals(ability);});}
    /**
     * Iterates a copy so the map can change while battles are interrupted.
     */
    public static void left(ServerPlayer player){for(CoeusEntity b:List.copyOf(ACTIVE.values()))if(b.combat.participant(player.m_20148_())!=null)b.combat.interrupted("participant_left");CoeusEffects.clearOrphans(player);CoeusEnchantments.untrack(player);}
    /**
     * Players are skipped here and handled by the player tick, so each entity gets apply() once
     * per tick for each boss.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void livingTick(LivingEvent.LivingTickEvent e){LivingEntity entity=e.getEntity();if(entity.m_9236_().f_46443_||entity instanceof ServerPlayer)return;for(CoeusEntity b:bosses(entity))apply(entity,b,b.combat.participant(entity.m_20148_()));}
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e){if(e.phase!=TickEvent.Phase.END||!(e.player instanceof ServerPlayer player))return;for(CoeusEntity b:bosses(player))apply(player,b,b.combat.participant(player.m_20148_()));}
    /**
     * The first handler cancels all healing during any silence. The second runs last and cuts
     * healing by 0.2 through HealingRequests while a goat timer runs, unless the entity is immune
     * or recovering under protection.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void heal(LivingHealEvent e){if(bosses(e.getEntity()).stream().anyMatch(b->b.combat.silenceActive()))e.setCanceled(true);} @SubscribeEvent(priority=EventPriority.LOWEST) public static void goatHealing(LivingHealEvent e){if(!immune(e.getEntity())&&!HealingRequests.protectedRecovery(e.getEntity())&&bosses(e.getEntity()).stream().anyMatch(b->b.combat.participant(e.getEntity().m_20148_()).goatUntil>e.getEntity().m_9236_().m_46467_()))HealingRequests.suppress(e,.2F);}
    /**
     * Canceled deaths are ignored. A dead player leaves every battle, while other entities are
     * only removed as opponents.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void death(LivingDeathEvent e){if(e.isCanceled())return;if(e.getEntity()instanceof ServerPlayer sp)left(sp);else for(CoeusEntity b:List.copyOf(ACTIVE.values()))b.combat.removeOpponent(e.getEntity().m_20148_());}
    /**
     * Login, clone and reload from disk strip leftover modifiers, since a saved or copied entity
     * may carry theft from a battle that no longer runs. Server stop empties both registries.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){if(e.getEntity()instanceof ServerPlayer sp)left(sp);} @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e){if(e.getEntity()instanceof ServerPlayer sp)left(sp);} @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e){CoeusEffects.clearOrphans(e.getEntity());if(e.getEntity()instanceof ServerPlayer sp)CoeusAfflictions.clear(sp,null);} @SubscribeEvent public static void clone(PlayerEvent.Clone e){CoeusEffects.clearOrphans(e.getOriginal());CoeusEffects.clearOrphans(e.getEntity());} @SubscribeEvent public static void joined(EntityJoinLevelEvent e){if(!e.getLevel().f_46443_&&e.loadedFromDisk()&&e.getEntity()instanceof LivingEntity le&&!(le instanceof ServerPlayer)){CoeusEffects.clearOrphans(le);CoeusAfflictions.clear(le,null);}} @SubscribeEvent public static void departed(EntityLeaveLevelEvent e){if(!e.getLevel().f_46443_&&e.getEntity()instanceof LivingEntity le&&!(le instanceof ServerPlayer)){for(CoeusEntity b:List.copyOf(ACTIVE.values()))b.combat.removeOpponent(le.m_20148_());CoeusEffects.clearOrphans(le);CoeusAfflictions.clear(le,null);}} @SubscribeEvent public static void stopped(ServerStoppedEvent e){ACTIVE.clear();CoeusEnchantments.clear();} private CoeusEffects(){}
}
