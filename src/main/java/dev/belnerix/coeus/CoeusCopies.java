/*
 * Gives Coeus one temporary copy of a single player artifact and applies that artifact's effects
 * to the boss. choose or start takes a one-item copy of an eligible stack and builds a tag of
 * per-kind numbers. The copy lasts 200 ticks, and during that time the damage hooks (accepts,
 * reduce, wounded), the healing hooks (healing, restore, recovered) and tick all branch on the
 * kind string. Depending on the kind, they scale or cancel hits, build and discharge pressure,
 * regenerate, or defer a hit as a later debt. end() wipes the copy, and refreshAttributes()
 * re-syncs four attribute modifiers each tick, so they fall away once the copy lapses.
 */
package dev.belnerix.coeus;

import dev.belnerix.brazen.BrazenDamage;
import dev.belnerix.brazen.CoreData;
import dev.belnerix.combat.ModDamageSources;
import dev.belnerix.fleece.FleeceInventory;
import dev.belnerix.kyknoscombat.ArtifactSources;
import dev.belnerix.orpheus.LyrePower;
import dev.belnerix.protection.GuardLife;
import dev.belnerix.protection.SharedGuard;
import dev.belnerix.relics.RelicAuthority;
import dev.belnerix.relics.RelicDefense;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * One passive copy slot on Coeus. Inventory is never mutated: while active, the copied artifact's
 * behaviour and attribute modifiers are applied to Coeus for a limited time.
 */
public final class CoeusCopies {
    private final CoeusEntity boss;
    /**
     * An empty stack means no copy is held, and tick returns at once.
     */
    private ItemStack item = ItemStack.f_41583_;
    /**
     * Registry path of the copied item, or "" when there is no copy; every per-kind branch
     * compares against it.
     */
    private String kind = "";
    /**
     * Player whose item was copied. end() does not clear it, so it outlives the copy and is still
     * saved.
     */
    private UUID donor;
    /**
     * Game-time deadline of the copy, set to now()+200 by start and rebuilt from the saved
     * remaining time by load.
     */
    private long until;
    /**
     * Per-kind working numbers, replaced by a fresh tag on every start and end, so no value
     * carries over between copies.
     */
    private CompoundTag state = new CompoundTag();
    /**
     * Absolute deadlines keyed by name. end() never clears them, so a cooldown earned under one
     * copy still applies to the next.
     */
    private final Map<String, Long> cooldowns = new HashMap<>();

    /**
     * Name-derived UUIDs stay the same across restarts, so each refresh finds and replaces its own
     * modifier instead of stacking a new one.
     */
    private static final UUID ARMOR = id("armor"), TOUGHNESS = id("toughness"), RESISTANCE = id("resistance"), SPEED = id("speed");
    private static UUID id(String s){return UUID.nameUUIDFromBytes(("belnerix/coeus_copy/" + s).getBytes(StandardCharsets.UTF_8));}
    private static final Set<String> SUPPORTED = Set.of("golden_fleece","talos_brazen_core","blade_rejection_seal",
            "mountain_bearer_bone","lernaean_marrow","orpheus_lyre","hermes_winged_boots","impervious_hermes_winged_boots");

    public CoeusCopies(CoeusEntity boss){this.boss=boss;}
    private ServerLevel level(){return (ServerLevel)boss.m_9236_();}
    private long now(){return boss.m_9236_().m_46467_();}
    public String itemId(){return kind.isEmpty()?"":"belnerix:"+kind;}
    /**
     * Needs both a held item and an unexpired deadline. Between the deadline passing and the next
     * tick, the hooks already treat the copy as gone.
     */
    public boolean active(){return !item.m_41619_()&&now()<until;}

    public static boolean eligible(ItemStack stack){
        ResourceLocation key=ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // The item must be in the belnerix namespace, have a path in SUPPORTED, and have a
        // TitanForgeLevel of 0.
        return !stack.m_41619_()&&key!=null&&key.m_135827_().equals("belnerix")&&SUPPORTED.contains(key.m_135815_())&&dev.belnerix.titan.TitanForgeLevel.level(stack)==0;
    }

    /** Picks a random eligible item from the given players' inventories and starts copying it. */
    public void choose(List<ServerPlayer> players){
        // Collects every eligible slot of every given player; a player holding two eligible stacks
        // has two entries.
        ArrayList<Candidate> pool=new ArrayList<>();
        for(ServerPlayer p:players)for(int i=0;i<p.m_150109_().m_6643_();i++){
            ItemStack stack=p.m_150109_().m_8020_(i);
            if(eligible(stack))pool.add(new Candidate(p,stack));
        }
        // With no candidates, the current copy, if any, is left running.
        if(pool.isEmpty())return;
        // Uniform pick with the boss's random source.
        Candidate chosen=pool.get(boss.m_217043_().m_188503_(pool.size()));
        start(chosen.owner(),chosen.item());
    }

    public void start(ServerPlayer player, ItemStack source){
        // Ending first means a rejected source still removes the previous copy and its modifiers.
        end();
        if(!eligible(source))return;
        item=source.m_255036_(1);
        kind=ForgeRegistries.ITEMS.getKey(item.m_41720_()).m_135815_();
        donor=player.m_20148_();
        until=now()+200;
        state=new CompoundTag();
        // Boss position at copy time; the boots branch of reduce teleports back here.
        state.m_128347_("AnchorX",boss.m_20185_());state.m_128347_("AnchorY",boss.m_20186_());state.m_128347_("AnchorZ",boss.m_20189_());
        if(kind.equals("golden_fleece")){
            FleeceInventory.Binding binding=FleeceInventory.active(player);
            // The live binding data is used only when the bound stack is this very object;
            // otherwise the item's own tag is read.
            CompoundTag data=binding!=null&&binding.stack()==source?binding.data():source.m_41784_().m_128469_("belnerix:golden_fleece");
            // Reserve is capped at twice max health. It is written before Shield because
            // shieldCapacity reads it.
            state.m_128347_("Reserve",Math.min(boss.m_21233_()*2F,CoeusRules.finite(data.m_128459_("Reserve"))));
            state.m_128347_("Shield",Math.min(shieldCapacity(),CoeusRules.finite(data.m_128459_("Shield"))));
            // Clamped to 1..200 so the shield countdown in tick always has at least one step left.
            state.m_128405_("ShieldTicks",Math.max(1,Math.min(200,data.m_128451_("ShieldTicks"))));
        }
        // A locked core keeps its own capacity. Otherwise capacity is 40% of max health plus armor
        // plus toughness, e.g. (300+10+5)×0.4 = 126.
        if(kind.equals("talos_brazen_core")){state.m_128347_("Pressure",CoreData.pressure(source));state.m_128347_("Capacity",CoreData.locked(source)?CoreData.capacity(source):(boss.m_21233_()+boss.m_21230_()+boss.m_21133_(Attributes.f_22285_))*0.4);}
        // The player's remaining seal time is moved onto the boss's clock, so the copy keeps only
        // what is left of the window.
        if(kind.equals("blade_rejection_seal")){RelicAuthority.State authority=RelicAuthority.state(player);state.m_128405_("Stacks",RelicAuthority.stacks(player));state.m_128356_("SealUntil",now()+Math.max(0L,authority.sealUntil-RelicAuthority.now(player)));}
        // Lyre readiness times are moved to the boss's clock. Merging with max keeps any longer
        // cooldown already stored.
        if(kind.equals("orpheus_lyre")){CompoundTag lyre=LyrePower.data(player);cooldowns.merge("lyre.passive",now()+Math.max(0L,lyre.m_128454_("passiveReady")-LyrePower.now(player)),Math::max);cooldowns.merge("lyre.active",now()+Math.max(0L,lyre.m_128454_("activeReady")-LyrePower.now(player)),Math::max);}
        // Applies the new modifiers at once rather than waiting for the next tick.
        CoeusNetwork.cue(boss,12,player.m_146892_(),boss.combat.crystal(),35,0);refreshAttributes();
    }

    public double damageMultiplier(){return 1D;}
    /**
     * Excludes several damage tags and types, Coeus's own CoeusDamage, and sources whose artifact
     * policy bypasses confiscation.
     */
    private boolean physical(DamageSource source){return !source.m_269533_(DamageTypeTags.f_268738_)&&!source.m_269533_(DamageTypeTags.f_268490_)&&!source.m_269533_(DamageTypeTags.f_268745_)&&!source.m_269533_(DamageTypeTags.f_268415_)&&!source.m_276093_(DamageTypes.f_268515_)&&!source.m_276093_(DamageTypes.f_268530_)&&!source.m_276093_(DamageTypes.f_268440_)&&!(source instanceof CoeusDamage)&&!ArtifactSources.policy(source,boss).bypassConfiscation();}
    /**
     * Returning false rejects the hit. While a lyre debt is outstanding and its protection window
     * is open, every hit is refused. The seal refuses 20% of physical hits. Impervious boots
     * refuse raw hits under 10% of max health, e.g. under 40 at 400 max health.
     */
    public boolean accepts(DamageSource source,float raw){if(!active())return true;if(state.m_128459_("Debt")>0&&now()<state.m_128454_("ProtectionUntil"))return false;if(kind.equals("blade_rejection_seal")&&physical(source)&&boss.m_217043_().m_188501_()<0.20F)return false;return !kind.equals("impervious_hermes_winged_boots")||!(raw<boss.m_21233_()*0.1F);}

    /** Reduces incoming damage according to the copied artifact; returns 0 when an emergency effect cancels the hit. */
    public float reduce(DamageSource source,float amount,float before){
        // Zero or negative amounts pass through unchanged.
        if(!active()||amount<=0)return amount;
        // 10% less damage per stack, capped at 80%; for example, 5 stacks turn 40 into 20.
        if(kind.equals("blade_rejection_seal")&&physical(source))amount=(float)(amount*(1-Math.min(0.8,state.m_128451_("Stacks")*0.1)));
        // Applies only when resistance is at least 1, at 20% per point capped at 100%; for
        // example, resistance 2.5 halves the hit.
        if(kind.equals("mountain_bearer_bone")&&boss.m_21133_(Attributes.f_22278_)>=1&&RelicDefense.reducible(source))amount=(float)(amount*(1-Math.min(1D,boss.m_21133_(Attributes.f_22278_)*0.2)));
        // The shield pays 10% of the hit, and each absorbed point cancels ten points of damage.
        // For a 50 hit with shield 3: 3 is absorbed, shield drops to 0, and the hit becomes 50−30
        // = 20.
        if(kind.equals("golden_fleece")){double absorbed=Math.min(state.m_128459_("Shield"),amount*0.10D);state.m_128347_("Shield",Math.max(0,state.m_128459_("Shield")-absorbed));amount=(float)Math.max(0,amount-absorbed/0.10D);double reserve=state.m_128459_("Reserve");float preOath=amount;
            // Outside an oath window, the reserve soaks damage point for point until it runs out.
            if(now()>=state.m_128454_("OathUntil")){double converted=Math.min(reserve,amount);state.m_128347_("Reserve",reserve-converted);amount-=converted;}
            // With the pre-hit reserve at or above max health, each 20% of max health taken opens
            // a 40-tick oath window, and the remainder carries over. For example, at 200 max
            // health: progress 30 plus a 25 hit is 55, which opens an oath and leaves 15.
            if(reserve>=boss.m_21233_()){double progress=state.m_128459_("OathProgress")+preOath;if(progress>=boss.m_21233_()*0.2D){state.m_128356_("OathUntil",now()+40);progress%=boss.m_21233_()*0.2D;}state.m_128347_("OathProgress",progress);}else state.m_128347_("OathProgress",0D);}
        // A hit not lowered below before becomes a debt instead of damage. Accepts then refuses
        // hits for 140 ticks, tick repays the debt at 160, and the passive cooldown is 1200. A
        // second debt cannot start while one is owed.
        if(amount>=before&&kind.equals("orpheus_lyre")&&state.m_128459_("Debt")<=0&&cooldowns.getOrDefault("lyre.passive",0L)<=now()){state.m_128347_("Debt",amount);state.m_128356_("ProtectionUntil",now()+140);state.m_128356_("RepayAt",now()+160);cooldowns.put("lyre.passive",now()+1200);return 0;}
        // Cancels the hit only if the anchor's block is loaded and the boss's box fits there after
        // the move; otherwise the damage falls through.
        if(amount>=before&&(kind.equals("hermes_winged_boots")||kind.equals("impervious_hermes_winged_boots"))){Vec3 anchor=new Vec3(state.m_128459_("AnchorX"),state.m_128459_("AnchorY"),state.m_128459_("AnchorZ"));if(level().m_46805_(BlockPos.m_274446_(anchor))&&level().m_45756_(boss,boss.m_20191_().m_82383_(anchor.m_82546_(boss.m_20182_())))){boss.m_6021_(anchor.f_82479_,anchor.f_82480_,anchor.f_82481_);return 0;}}
        return Math.max(0,amount);
    }

    /** Runs after damage has removed health. */
    public void wounded(DamageSource source,float loss){
        // Runs only for a live copy and real health loss.
        if(!active()||loss<=0)return;
        // A hit outside the seal window opens a new 200-tick window with 0 stacks. Later hits
        // inside the window add one stack each, up to 8.
        if(kind.equals("blade_rejection_seal")&&physical(source)){if(state.m_128454_("SealUntil")<=now()){state.m_128356_("SealUntil",now()+200);state.m_128405_("Stacks",0);}else state.m_128405_("Stacks",Math.min(8,state.m_128451_("Stacks")+1));}
        // 2.5 pressure per health lost, e.g. a 10-point wound adds 25.
        if(kind.equals("talos_brazen_core"))charge(loss*2.5D);
        // Every wound is logged with its time and size, and the running total is summed over the
        // whole list.
        if(kind.equals("lernaean_marrow")){ListTag wounds=state.m_128437_("Wounds",10);CompoundTag wound=new CompoundTag();wound.m_128356_("At",now());wound.m_128350_("Loss",loss);wounds.add(wound);state.m_128365_("Wounds",wounds);double sum=0;for(Tag tag:wounds)sum+=((CompoundTag)tag).m_128457_("Loss");
            // At 20% of max health the log resets. A corrupt marrow infects nearby non-immune
            // players (squared distance up to 64). Otherwise it opens a 160-tick regeneration
            // window whose first heal comes 20 ticks later.
            if(sum>=boss.m_21233_()*0.2D){state.m_128365_("Wounds",new ListTag());if(dev.belnerix.hydra.HydraMarrowItem.corrupt(item)){for(ServerPlayer player:level().m_6907_())if(player.m_20280_(boss)<=64&&!CoeusEffects.immune(player))dev.belnerix.hydra.LernaeanMarsh.infectTemporary(player);}else{state.m_128356_("RegenerationUntil",now()+160);state.m_128356_("NextRegeneration",now()+20);}}}
    }

    /**
     * Each layer is worth 6% of max health.
     */
    private double shieldCapacity(){return boss.m_21233_()*0.06D*dev.belnerix.fleece.FleeceShield.layers(state.m_128459_("Reserve"),boss.m_21233_());}
    /**
     * Regeneration heals are returned unscaled; only the fleece and the core boost other heals.
     */
    public float healing(float base,boolean regeneration){if(!active()||regeneration)return base;if(kind.equals("golden_fleece"))return (float)(base*(1+dev.belnerix.fleece.FleeceHealing.enhancement(state.m_128459_("Reserve"))));if(kind.equals("talos_brazen_core"))return (float)(base*(1+CoreData.fortification(CoreData.level(item),state.m_128459_("Pressure"),state.m_128459_("Capacity"))));return base;}
    /**
     * Fleece healing that did not land is banked into the reserve, capped at twice max health. The
     * core gains 1.5 pressure per point actually healed.
     */
    public void recovered(float requested,float actual,boolean regeneration){if(!active())return;if(kind.equals("golden_fleece")&&!regeneration&&requested>actual)state.m_128347_("Reserve",Math.min(boss.m_21233_()*2F,state.m_128459_("Reserve")+requested-actual));if(kind.equals("talos_brazen_core"))charge(actual*1.5D);}

    /** Heals the boss through the shared guard; unless forced, the heal event may change or cancel the amount. */
    public void restore(float requested, boolean forced, boolean regeneration){
        // Dead bosses and non-positive requests are ignored.
        if(!boss.m_6084_()||requested<=0)return;
        float value=healing(requested,regeneration);float before=GuardLife.health(boss);
        // The heal event may shrink or cancel the value; a non-finite or non-positive result
        // aborts the heal.
        if(!forced){value=ForgeEventFactory.onLivingHeal(boss,value);if(!Float.isFinite(value)||value<=0)return;}
        // Health is capped at max health, so recovered receives the true gain, which may be less
        // than value.
        SharedGuard.recover(boss,Math.min(boss.m_21233_(),before+value));
        recovered(value,GuardLife.health(boss)-before,regeneration);
    }
    /**
     * Blocks charge calls nested inside a running discharge.
     */
    private boolean charging;
    private void charge(double contribution){if(charging||contribution<0)return;double capacity=state.m_128459_("Capacity"),pressure=state.m_128459_("Pressure")+contribution;int level=CoreData.level(item);state.m_128347_("Pressure",pressure);
        // Discharges at full capacity, or at 80% from level 4 (capacity 100 triggers at 80).
        // Pressure resets before the strikes. Only living, visible, non-creative, non-spectator
        // players in radius are struck, and level 5 widens the effective capacity. Corrosion
        // (level 2+) and erosion (level 3+) follow only a strike that lands.
        if(capacity<=0||pressure<capacity*(level>=4?0.8D:1D))return;charging=true;try{double strength=CoreData.fortification(level,pressure,capacity),effectiveCapacity=capacity+(level==5?0.4D*(boss.m_21230_()+boss.m_21133_(Attributes.f_22285_))*strength:0);state.m_128347_("Pressure",0);double radius=CoreData.radius(level);for(ServerPlayer player:level().m_6907_())if(player.m_20280_(boss)<=radius*radius&&boss.m_142582_(player)&&player.m_6084_()&&!player.m_7500_()&&!player.m_5833_()&&BrazenDamage.strike(player,boss,boss.m_20148_(),BrazenDamage.Kind.HEAT,level,effectiveCapacity,effectiveCapacity*CoreData.multiplier(level))){if(level>=2)dev.belnerix.brazen.BrazenStatuses.applyCorrosion(player,boss.m_20148_(),level,effectiveCapacity);if(level>=3)dev.belnerix.brazen.BrazenStatuses.applyErosion(player,CoreData.erosion(level),CoreData.erosionTicks(level));}CoeusNetwork.cue(boss,13,boss.m_20182_(),boss.m_20182_(),20,level);}finally{charging=false;}}

    public void tick(){
        // The lyre debt is read before end() wipes the state, so an unpaid debt is still dealt
        // once the copy expires.
        if(item.m_41619_())return;if(now()>=until){float owed=kind.equals("orpheus_lyre")?(float)state.m_128459_("Debt"):0F;end();if(owed>0)repay(owed);return;}refreshAttributes();
        if(kind.equals("blade_rejection_seal")&&state.m_128454_("SealUntil")<=now())state.m_128405_("Stacks",0);
        // Below capacity, the shield counts down and regains 6% of max health every 200 ticks. It
        // is clamped each tick because capacity follows a shrinking reserve.
        if(kind.equals("golden_fleece")){double capacity=shieldCapacity();double shield=Math.min(capacity,state.m_128459_("Shield"));int ticks=state.m_128451_("ShieldTicks");if(shield<capacity&&--ticks<=0){shield=Math.min(capacity,shield+boss.m_21233_()*0.06D);ticks=200;}state.m_128405_("ShieldTicks",Math.max(1,ticks));state.m_128347_("Shield",shield);
            // Heals 1 every 50>>(level−1) ticks (50, 25, 12…), paused during an oath, and skipped
            // when the boss's own regeneration effect is already at that level or higher.
            int regeneration=dev.belnerix.fleece.FleeceRegeneration.level(state.m_128459_("Reserve"),boss.m_21233_());if(regeneration>0&&now()>=state.m_128454_("OathUntil")){int clock=state.m_128451_("RegenerationClock")+1;int interval=Math.max(1,50>>(regeneration-1));state.m_128405_("RegenerationClock",clock%interval);MobEffectInstance effect=boss.m_21124_(MobEffects.f_19605_);if(clock%interval==0&&(effect==null||effect.m_19564_()+1<regeneration))restore(1,false,true);}}
        // Wounds older than 120 ticks drop off unless the marrow is corrupt. Inside the window, a
        // forced 5% heal lands every 20 ticks.
        if(kind.equals("lernaean_marrow")){ListTag wounds=state.m_128437_("Wounds",10);if(!dev.belnerix.hydra.HydraMarrowItem.corrupt(item))wounds.removeIf(tag->now()-((CompoundTag)tag).m_128454_("At")>=120);if(now()<=state.m_128454_("RegenerationUntil")&&now()>=state.m_128454_("NextRegeneration")){state.m_128356_("NextRegeneration",now()+20);restore(boss.m_21233_()*0.05F,true,false);}}
        // Debt is removed before repayment, so the same debt is never dealt twice.
        if(kind.equals("orpheus_lyre")&&state.m_128459_("Debt")>0&&now()>=state.m_128454_("RepayAt")){float debt=(float)state.m_128459_("Debt");state.m_128473_("Debt");repay(debt);}
    }
    /**
     * Deals the deferred amount as lyre_repayment damage, with Coeus as the source.
     */
    private void repay(float debt){boss.m_6469_(new DamageSource(ModDamageSources.holder(boss.m_9236_(),ResourceKey.m_135785_(Registries.f_268580_,new ResourceLocation("belnerix","lyre_repayment"))),boss),debt);}
    /**
     * Skips identical modifiers. Otherwise it removes the old one and adds the new one, so an
     * amount of 0 leaves none behind.
     */
    private void modifier(Attribute attribute,UUID id,double amount,AttributeModifier.Operation operation){AttributeInstance instance=boss.m_21051_(attribute);if(instance==null)return;AttributeModifier old=instance.m_22111_(id);if(old!=null&&old.m_22218_()==amount&&old.m_22217_()==operation)return;if(old!=null)instance.m_22120_(id);if(amount!=0)instance.m_22118_(new AttributeModifier(id,"Copied Olympian capability",amount,operation));}
    /**
     * Boots add flat armor (3, or 6 if impervious), 3 toughness and ×1.2 speed, and impervious
     * boots add 0.2 resistance. The core multiplies armor and toughness by its fortification, and
     * the bone adds 0.4 resistance. With no active copy, all four modifiers are removed.
     */
    private void refreshAttributes(){double brazen=active()&&kind.equals("talos_brazen_core")?CoreData.fortification(CoreData.level(item),state.m_128459_("Pressure"),state.m_128459_("Capacity")):0;boolean boots=active()&&(kind.equals("hermes_winged_boots")||kind.equals("impervious_hermes_winged_boots"));modifier(Attributes.f_22284_,ARMOR,boots?(kind.startsWith("impervious")?6:3):brazen,boots?AttributeModifier.Operation.ADDITION:AttributeModifier.Operation.MULTIPLY_TOTAL);modifier(Attributes.f_22285_,TOUGHNESS,boots?3:brazen,boots?AttributeModifier.Operation.ADDITION:AttributeModifier.Operation.MULTIPLY_TOTAL);modifier(Attributes.f_22278_,RESISTANCE,active()&&kind.equals("mountain_bearer_bone")?0.4D:(boots&&kind.startsWith("impervious")?0.2D:0),AttributeModifier.Operation.ADDITION);modifier(Attributes.f_22279_,SPEED,boots?0.2D:0,AttributeModifier.Operation.MULTIPLY_TOTAL);}
    /**
     * Donor and cooldowns are deliberately left in place.
     */
    public void end(){item=ItemStack.f_41583_;kind="";until=0;state=new CompoundTag();refreshAttributes();}
    /**
     * Stores the time remaining rather than the deadline, because game time on reload may differ.
     */
    public CompoundTag save(){CompoundTag tag=new CompoundTag();tag.m_128365_("Item",item.m_41739_(new CompoundTag()));tag.m_128365_("State",state.m_6426_());tag.m_128356_("Remaining",Math.max(0,until-now()));if(donor!=null)tag.m_128362_("Donor",donor);CompoundTag clocks=new CompoundTag();cooldowns.forEach(clocks::m_128356_);tag.m_128365_("Cooldowns",clocks);return tag;}
    /**
     * Remaining time is clamped to 0..200. Stored cooldowns overwrite matching keys, and an item
     * that is no longer eligible ends the copy.
     */
    public void load(CompoundTag tag){item=ItemStack.m_41712_(tag.m_128469_("Item"));kind=item.m_41619_()?"":ForgeRegistries.ITEMS.getKey(item.m_41720_()).m_135815_();state=tag.m_128469_("State").m_6426_();until=now()+Math.min(200,Math.max(0,tag.m_128454_("Remaining")));donor=tag.m_128403_("Donor")?tag.m_128342_("Donor"):null;CompoundTag clocks=tag.m_128469_("Cooldowns");for(String key:clocks.m_128431_())cooldowns.put(key,clocks.m_128454_(key));if(!eligible(item))end();}
}
