/*
 * Records a player's combat state at rite entry as a CompoundTag that RiteRules reads later. It
 * stores every attribute value, a halved copy of the locked subset, the reductions from shared
 * protection, relics, resistance and enchantments, and per-weapon critical data. It also folds
 * every critical source into one boss_chance and boss_multiplier.
 */
package dev.belnerix.mirror.rite;

import dev.belnerix.AchillesSpearItem;
import dev.belnerix.ArtemisBowItem;
import dev.belnerix.ModItems;
import dev.belnerix.ares.AresGauntletItem;
import dev.belnerix.ares.AresSystem;
import dev.belnerix.combat.ArtifactCombatBalance;
import dev.belnerix.combat.BowCombatEvents;
import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.forge.DivineForgeProgress;
import dev.belnerix.forge.ForgeTierBalance;
import dev.belnerix.oracle.OracleBlessings;
import dev.belnerix.relics.RelicAuthority;
import dev.belnerix.relics.RelicDefense;
import dev.belnerix.relics.SealDefense;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Attribute entries are keyed by registry id strings, the same keys the validation check looks up,
 * such as "minecraft:generic.max_health".
 */
public final class RiteSnapshot {
    /**
     * Two attributes are never locked; otherwise seven fixed ones are, plus any whose registry id
     * contains one of the listed words.
     */
    public static boolean lock(Attribute a){if(a==Attributes.f_22281_||a==Attributes.f_22286_)return false;String id=String.valueOf(ForgeRegistries.ATTRIBUTES.getKey(a));return a==Attributes.f_22276_||a==Attributes.f_22283_||a==Attributes.f_22279_||a==Attributes.f_22280_||a==Attributes.f_22284_||a==Attributes.f_22285_||a==Attributes.f_22278_||id.matches(".*(crit|damage_reduction|resistance|life_steal|healing|regen|dodge|armor_pierce|armor_shred).*");}
    /**
     * Throws if an attribute is non-finite or above 10 million in size, or if max health is not
     * positive or differs from its attribute by more than 0.0001. Protection counts at most 20
     * enchantment points × 0.04 = 0.8, and resistance gives 0.20 per level up to 1. Crit chances
     * combine as independent odds: 0.2 from attributes and 0.25 from the oracle give 1 − 0.8 ×
     * 0.75 = 0.4. The multiplier starts at 1.5 and only rises.
     */
    public static CompoundTag capture(ServerPlayer p){CompoundTag n=new CompoundTag();n.m_128362_("Owner",p.m_20148_());n.m_128362_("Skin",p.m_20148_());n.m_128359_("Name",p.m_36316_().getName());n.m_128350_("EntryHealth",p.m_21223_());CompoundTag values=new CompoundTag(),locked=new CompoundTag();for(Map.Entry<ResourceKey<Attribute>,Attribute> entry:ForgeRegistries.ATTRIBUTES.getEntries()){Attribute a=entry.getValue();if(p.m_21051_(a)==null)continue;double v=p.m_21133_(a);if(!Double.isFinite(v)||Math.abs(v)>10_000_000)throw new IllegalArgumentException("Nonfinite ritual attribute "+entry.getKey());values.m_128347_(entry.getKey().m_135782_().toString(),v);if(lock(a))locked.m_128347_(entry.getKey().m_135782_().toString(),v*0.5);}if(!(p.m_21233_()>0.0F)||Math.abs(p.m_21233_()-values.m_128459_("minecraft:generic.max_health"))>0.0001)throw new IllegalArgumentException("Foreign maximum-health override");n.m_128365_("Attributes",values);n.m_128365_("Locked",locked);CompoundTag r=new CompoundTag();r.m_128347_("shared",ExProtectionRules.hasSharedProtection(p)?0.80:0);AresGauntletItem ares=AresSystem.held(p);r.m_128347_("ares",ares!=null&&ares.divine()?ArtifactCombatBalance.lowHealthReduction(p.m_21223_(),p.m_21233_(),p.m_21133_(Attributes.f_22284_)):0);r.m_128347_("seal",SealDefense.carries(p)?RelicAuthority.stacks(p)*0.10:0);r.m_128347_("mountain",RelicDefense.mountain(p));MobEffectInstance resistance=p.m_21124_(MobEffects.f_19606_);r.m_128347_("resistance",resistance==null?0:Math.min(1,(resistance.m_19564_()+1)*0.20));DamageSource[]types={p.m_269291_().m_269333_(p),p.m_269291_().m_269425_(),p.m_269291_().m_269387_(),p.m_269291_().m_268989_(),p.m_269291_().m_269418_(new Arrow(p.m_9236_(),p),p),p.m_269291_().m_269036_(p,p)};String[]names={"normal","magic","fire","fall","projectile","explosion"};for(int i=0;i<types.length;i++)r.m_128347_("protection_"+names[i],Math.min(20,EnchantmentHelper.m_44856_(p.m_6168_(),types[i]))*0.04);n.m_128365_("Reductions",r);CompoundTag c=new CompoundTag();c.m_128347_("oracle",OracleBlessings.criticalChance(p));c.m_128347_("ex_chance",0.60);c.m_128347_("ex_multiplier",2.0);ItemStack held=p.m_21205_();int tier=DivineForgeProgress.level(held);boolean spear=held.m_41720_() instanceof AchillesSpearItem s&&s.isAwakened();c.m_128347_("spear_chance",spear?0.60:ForgeTierBalance.spearChance(tier));c.m_128347_("spear_multiplier",spear?2.0:ForgeTierBalance.spearCritical(tier));c.m_128347_("bow_chance",BowCombatEvents.criticalChance(held.m_41720_() instanceof ArtemisBowItem b&&b.isAwakened(),tier,BowCombatEvents.isForest(p),BowCombatEvents.isNight(p)));c.m_128347_("bow_multiplier",BowCombatEvents.criticalDamage(held.m_41720_() instanceof ArtemisBowItem b&&b.isAwakened(),tier,BowCombatEvents.isForest(p),BowCombatEvents.isNight(p)));double chance=0,damage=1.5;for(String key:values.m_128431_()){if(key.endsWith("crit_chance")||key.endsWith("critical_chance"))chance=1-(1-chance)*(1-Math.min(1,Math.max(0,values.m_128459_(key))));if(key.endsWith("crit_damage")||key.endsWith("critical_damage"))damage=Math.max(damage,values.m_128459_(key));}chance=1-(1-Math.min(1,Math.max(0,chance)))*(1-c.m_128459_("oracle"));if(held.m_150930_(ModItems.IMAGINATION_KILLER_EX.get())){chance=1-(1-chance)*0.4;damage=Math.max(damage,2.0);}if(held.m_41720_()instanceof AchillesSpearItem){chance=1-(1-chance)*(1-c.m_128459_("spear_chance"));damage=Math.max(damage,c.m_128459_("spear_multiplier"));}if(held.m_41720_()instanceof ArtemisBowItem){chance=1-(1-chance)*(1-c.m_128459_("bow_chance"));damage=Math.max(damage,c.m_128459_("bow_multiplier"));}c.m_128347_("boss_chance",chance);c.m_128347_("boss_multiplier",damage);n.m_128365_("Critical",c);return n;}
    /**
     * Static helpers only; never instantiated.
     */
    private RiteSnapshot(){}
}
