/*
 * Scales supported bosses by the best prior victory count among eligible players near an
 * encounter, and records each encounter in ForgeChallengeData under a site key. lock creates the
 * record once, with the tier capped at 3 and the first in-range players as participants. It also
 * stores the boss's original base health, armor and toughness under KEY, so a repeat lock with a
 * new key does not compound the scaling. contributed then adds players who deal damage inside the
 * arena. won and settle award a victory of the encounter's kind to the killer and to every
 * participant still present, after which Settled stops any further awards.
 */
package dev.belnerix.forge.growth;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.hydra.HydraEntity;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.orion.OrionEntity;
import dev.belnerix.protection.SharedGuard;
import dev.belnerix.trials.DivineTrialLifecycle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;

/**
 * Name of the compound in the boss's persistent data that holds the encounter key, tier, kind and
 * saved base attribute values.
 */
public final class ForgeBossGrowth { public static final String KEY="belnerix:divine_challenge";
 /**
  * Only these four boss types are scaled or tracked; every other entity is ignored by lock and
  * effective.
  */
 public static boolean supported(LivingEntity e){return e instanceof KyknosFighter||e instanceof OrionEntity||e instanceof AloEntity||e instanceof HydraEntity;}
 /**
  * Null is rejected here, so callers can pass a lookup that may fail. Creative, spectator, fake,
  * dead, removed and other-level players never count.
  */
 public static boolean legal(ServerPlayer p,ServerLevel l){return p!=null&&p.m_9236_()==l&&p.m_6084_()&&!p.m_213877_()&&!p.m_7500_()&&!p.m_5833_()&&!(p instanceof FakePlayer);}
 /**
  * Compares squared distances with r*r to avoid square roots.
  */
 public static List<ServerPlayer> nearby(ServerLevel l,Vec3 c,double r){return l.m_6907_().stream().filter(p->legal(p,l)&&p.m_20182_().m_82557_(c)<=r*r).toList();}
 /**
  * Joins kind, dimension id and origin, for example "hydra:minecraft:overworld:12345", so each
  * arena site gets its own encounter record.
  */
 public static String site(LivingEntity b,String k,long origin){return k+":"+b.m_9236_().m_46472_().m_135782_()+":"+origin;}
 /**
  * Clamps victories to 0–3, giving 1.0, 1.1, 1.2 or 1.3. Five victories still give 1.3, and
  * negative counts give 1.0.
  */
 public static double multiplier(int v){return 1D+0.10D*Math.max(0,Math.min(3,v));}
 // Records the encounter once, then scales the boss's base health, armor and toughness by the locked tier.
 public static void lock(LivingEntity boss,String key,String kind,Vec3 center,double radius,List<ServerPlayer> call){if(!(boss.m_9236_() instanceof ServerLevel l)||!boss.m_6084_()||!supported(boss))return;ForgeChallengeData d=ForgeChallengeData.get(l.m_7654_());CompoundTag r=d.encounters.get(key);if(r==null){List<ServerPlayer> sum=call.stream().filter(p->legal(p,l)&&p.m_20182_().m_82557_(center)<=radius*radius).distinct().toList();if(sum.isEmpty())return;int v=sum.stream().mapToInt(p->d.victories(p.m_20148_(),kind)).max().orElse(0);r=new CompoundTag();r.m_128359_("Key",key);r.m_128359_("Kind",kind);r.m_128359_("Dimension",l.m_46472_().m_135782_().toString());r.m_128405_("Tier",Math.min(3,v));r.m_128347_("X",center.f_82479_);r.m_128347_("Y",center.f_82480_);r.m_128347_("Z",center.f_82481_);r.m_128347_("Radius",radius);ListTag list=new ListTag();for(ServerPlayer p:sum)list.add(NbtUtils.m_129226_(p.m_20148_()));r.m_128365_("Participants",list);d.encounters.put(key,r);d.m_77762_();}if(r.m_128471_("Settled"))return;DivineTrialLifecycle.capture(boss,r);CompoundTag data=boss.getPersistentData();CompoundTag existing=data.m_128469_(KEY);if(key.equals(existing.m_128461_("Key")))return;CompoundTag base=new CompoundTag();base.m_128359_("Key",key);base.m_128405_("Tier",r.m_128451_("Tier"));base.m_128359_("Kind",kind);Attribute[] attrs={Attributes.f_22276_,Attributes.f_22284_,Attributes.f_22285_};String[] names={"Health","Armor","Toughness"};double mul=multiplier(r.m_128451_("Tier"));for(int i=0;i<attrs.length;i++){AttributeInstance a=boss.m_21051_(attrs[i]);if(a!=null){double value=existing.m_128425_(names[i],6)?existing.m_128459_(names[i]):a.m_22115_();base.m_128347_(names[i],value);a.m_22100_(value*mul);}}data.m_128365_(KEY,base);SharedGuard.recover(boss,boss.m_21233_());}
 /**
  * Ignores non-positive or non-finite damage and damage not credited to an eligible player. It
  * adds the player's UUID (stored as an int-array tag, type 11) only once, and only while the
  * encounter is unsettled and the player stands inside its arena.
  */
 public static void contributed(LivingEntity boss,DamageSource s,float actual){if(actual<=0||!Float.isFinite(actual)||!(boss.m_9236_() instanceof ServerLevel l)||!(s.m_7639_() instanceof ServerPlayer p)||!legal(p,l))return;CompoundTag tag=boss.getPersistentData().m_128469_(KEY);String key=tag.m_128461_("Key");if(key.isEmpty())return;ForgeChallengeData d=ForgeChallengeData.get(l.m_7654_());CompoundTag r=d.encounters.get(key);if(r==null||r.m_128471_("Settled")||!inArena(p,r))return;ListTag list=r.m_128437_("Participants",11);for(Tag t:list)if(NbtUtils.m_129233_(t).equals(p.m_20148_()))return;list.add(NbtUtils.m_129226_(p.m_20148_()));r.m_128365_("Participants",list);d.m_77762_();}
 /**
  * Requires the same dimension id string and a squared distance within the saved radius.
  */
 private static boolean inArena(ServerPlayer p,CompoundTag r){return p.m_9236_().m_46472_().m_135782_().toString().equals(r.m_128461_("Dimension"))&&p.m_20182_().m_82557_(new Vec3(r.m_128459_("X"),r.m_128459_("Y"),r.m_128459_("Z")))<=Math.pow(r.m_128459_("Radius"),2);}
 /**
  * Client-side bosses always pass. A seated Orion finale also passes, whatever the interruption
  * state.
  */
 public static boolean validAttempt(LivingEntity boss){if(!(boss.m_9236_() instanceof ServerLevel l))return true;if(boss instanceof OrionEntity orion&&orion.finale.seated())return true;return validAttempt(l,boss.getPersistentData().m_128469_(KEY).m_128461_("Key"));}
 /**
  * An empty key means the boss was never locked, so it passes. A key with no stored record fails.
  * A seated-finale record skips the interruption check.
  */
 public static boolean validAttempt(ServerLevel l,String key){if(key.isEmpty())return true;CompoundTag r=ForgeChallengeData.get(l.m_7654_()).encounters.get(key);return r!=null&&(r.m_128471_("SeatedFinale")||!DivineTrialLifecycle.interrupted(l,r));}
 /**
  * Two damage types are excluded from earning a win. The player credited with the damage is
  * preferred, and otherwise the boss's kill-credit entity is used. Bosses without a key or with an
  * invalid attempt award nothing.
  */
 public static void won(LivingEntity dead,DamageSource s){if(!(dead.m_9236_() instanceof ServerLevel l))return;if(s.m_276093_(DamageTypes.f_286979_)||s.m_276093_(DamageTypes.f_268724_))return;LivingEntity killer=s.m_7639_() instanceof ServerPlayer p?p:dead.m_21232_();if(!(killer instanceof ServerPlayer p)||!legal(p,l))return;String key=dead.getPersistentData().m_128469_(KEY).m_128461_("Key");if(!validAttempt(dead)||key.isBlank())return;settle(l,key,p.m_20148_());}
 /**
  * The killer must be online, eligible and inside the arena. The set removes duplicates between
  * the killer and the participants, and participants who are offline or away are dropped. Settled
  * is set before the awards, so a second call returns early.
  */
 public static void settle(ServerLevel l,String key,UUID killer){ForgeChallengeData d=ForgeChallengeData.get(l.m_7654_());CompoundTag r=d.encounters.get(key);if(r==null||r.m_128471_("Settled"))return;if(!validAttempt(l,key))return;ServerPlayer last=l.m_7654_().m_6846_().m_11259_(killer);if(!legal(last,l)||!inArena(last,r))return;Set<UUID> winners=new HashSet<>();winners.add(killer);for(Tag t:r.m_128437_("Participants",11)){UUID id=NbtUtils.m_129233_(t);ServerPlayer p=l.m_7654_().m_6846_().m_11259_(id);if(legal(p,l)&&inArena(p,r))winners.add(id);}if(winners.isEmpty())return;r.m_128379_("Settled",true);for(UUID id:winners)d.award(id,r.m_128461_("Kind"));d.m_77762_();}
 /**
  * Rebuilds the value from the current base in three stages. Example: base 100 with +20 addition
  * gives 120; a 0.5 base multiplier adds 60, giving 180; a 0.1 total multiplier gives 198. The
  * result is floored at 0, and a non-finite result falls back to the passed base. It applies only
  * on the server and only once KEY holds a compound (tag type 10).
  */
 public static double effective(LivingEntity entity,Attribute a,double base){if(!supported(entity)||entity.m_9236_().f_46443_||(a!=Attributes.f_22285_&&a!=Attributes.f_22284_&&a!=Attributes.f_22276_)||!entity.getPersistentData().m_128425_(KEY,10))return base;AttributeInstance i=entity.m_21051_(a);if(i==null)return base;double total=i.m_22115_();for(AttributeModifier m:i.m_22104_(AttributeModifier.Operation.ADDITION))total+=m.m_22218_();double value=total;for(AttributeModifier m:i.m_22104_(AttributeModifier.Operation.MULTIPLY_BASE))value+=total*m.m_22218_();for(AttributeModifier m:i.m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL))value*=1+m.m_22218_();return Double.isFinite(value)?Math.max(0,value):base;}
 /**
  * Runs only for Lerna-bound hydras that have not been locked yet. The origin is a packed block
  * position whose block center becomes the arena center. Players within 96 blocks are collected
  * and the target is always added, but lock filters them again with the larger radius of 128.
  */
 public static void hydraEngaged(HydraEntity boss,LivingEntity target){if(!(boss.m_9236_() instanceof ServerLevel l)||!boss.getPersistentData().m_128471_("LernaBound")||!(target instanceof ServerPlayer base)||!legal(base,l)||boss.getPersistentData().m_128441_(KEY))return;long origin=boss.getPersistentData().m_128454_("LernaOrigin");Vec3 center=Vec3.m_82512_(BlockPos.m_122022_(origin));ArrayList<ServerPlayer> call=new ArrayList<>(nearby(l,center,96));if(!call.contains(base))call.add(base);lock(boss,site(boss,"hydra",origin),"hydra",center,128,call);}
 /**
  * Private constructor; the class is used only through its static methods.
  */
 private ForgeBossGrowth(){}}
