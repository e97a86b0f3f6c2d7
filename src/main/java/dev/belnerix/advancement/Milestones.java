/*
 * Tracks journey milestones per player and grants the advancements belnerix:journey/<id>. record
 * checks an id against IDS, stores a flag under the player's UUID in the ledger, and awards the
 * advancement at once if that player is online. The equipment listener, the inventory scan and the
 * login handler call record from game state, and login replays every stored flag.
 */
package dev.belnerix.advancement;

import dev.belnerix.ModItems;
import dev.belnerix.faith.FaithPatron;
import dev.belnerix.faith.FaithTrialData;
import dev.belnerix.forge.DivineForgeProgress;
import dev.belnerix.hebe.HebeSystem;
import dev.belnerix.mirror.rite.RiteData;
import dev.belnerix.oracle.OracleEntries;

import java.util.Set;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="belnerix")
public final class Milestones {
    /**
     * Each id names the advancement belnerix:journey/<id>. record drops any id not in this
     * set.
     */
    public static final Set<String> IDS=Set.of("root","gods_eye","trial","replica","forge","forge_three","awakening","blessings","ascension","mirror","reserve","frenzy","lyre","boots","pegasus");
    // Per-player record of reached milestones, kept in the overworld's saved data so they can be re-awarded on login
    public static final class Ledger extends SavedData { private CompoundTag records=new CompoundTag(); public static Ledger load(CompoundTag tag){Ledger r=new Ledger();r.records=tag.m_128469_("Players");return r;} @Override public CompoundTag m_7176_(CompoundTag tag){tag.m_128365_("Players",records);return tag;} }
    /**
     * The ledger is loaded, or created empty, on the overworld, so all dimensions share one
     * ledger.
     */
    private static Ledger ledger(MinecraftServer server){return server.m_129783_().m_8895_().m_164861_(Ledger::load,Ledger::new,"belnerix_milestones");}
    /**
     * Players that are not server players are ignored.
     */
    public static void record(Player player,String id){if(player instanceof ServerPlayer p)record(p.f_8924_,p.m_20148_(),id);}
    /**
     * A UUID with no entry yields a detached empty compound, which is why it is put back into
     * records. Only a flag set for the first time marks the ledger dirty. award runs even for
     * repeats, and an offline player (getPlayer returns null) gets the advancement at next login.
     */
    public static void record(MinecraftServer server,UUID uuid,String id){if(server==null||!IDS.contains(id))return;Ledger data=ledger(server);String key=uuid.toString();CompoundTag facts=data.records.m_128469_(key);if(!facts.m_128471_(id)){facts.m_128379_(id,true);data.records.m_128365_(key,facts);data.m_77762_();}ServerPlayer p=server.m_6846_().m_11259_(uuid);if(p!=null)award(p,id);}
    /**
     * Skips advancements that aren't loaded or are already done, so repeat calls change nothing.
     * Otherwise it grants the criterion named recorded.
     */
    private static void award(ServerPlayer p,String id){Advancement a=p.f_8924_.m_129889_().m_136041_(new ResourceLocation("belnerix","journey/"+id));if(a!=null&&!p.m_8960_().m_135996_(a).m_8193_())p.m_8960_().m_135988_(a,"recorded");}
    /**
     * The two checks are independent, so one stack can record both gods_eye and replica.
     */
    public static void inventory(ServerPlayer p,ItemStack stack){if(stack.m_41619_())return;if(OracleEntries.get(stack)!=null&&OracleEntries.GODS_EYE.equals(OracleEntries.get(stack).oracleId()))record(p,"gods_eye");if(DivineForgeProgress.isReplica(stack)||stack.m_150930_(ModItems.THYRSUS_IMITATION.get()))record(p,"replica");}
    /**
     * Only gaining either boot item in the feet slot counts; removing boots records nothing.
     */
    @SubscribeEvent public static void equipment(LivingEquipmentChangeEvent event){if(event.getEntity()instanceof ServerPlayer p&&event.getSlot()==EquipmentSlot.FEET&&(event.getTo().m_150930_(ModItems.HERMES_WINGED_BOOTS.get())||event.getTo().m_150930_(ModItems.IMPERVIOUS_HERMES_WINGED_BOOTS.get())))record(p,"boots");}
    /**
     * Rebuilds milestones from saved state. trial is recorded if any patron trial flag is set, and
     * the awakened flag records awakening, or ascension for HEBE. Feet are checked separately
     * because inventory() ignores boots. The final loop awards ids that were stored while the
     * player was offline.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event){if(event.getEntity()instanceof ServerPlayer p){record(p,"root");if(p.getPersistentData().m_128469_("belnerix:oracle_progress").m_128471_("firstOracleDecoded"))record(p,"gods_eye");for(FaithPatron patron:FaithPatron.values()){CompoundTag data=FaithTrialData.patron(p,patron);for(String trial:patron.trials)if(data.m_128471_("trial_"+trial))record(p,"trial");if(data.m_128471_("legal_replica_received"))record(p,"replica");if(data.m_128471_("legal_awakened_received"))record(p,patron==FaithPatron.HEBE?"ascension":"awakening");}if(HebeSystem.complete(p))record(p,"blessings");if(RiteData.get(p.f_8924_).player(p.m_20148_()).m_128471_("Rewarded"))record(p,"mirror");for(int i=0;i<p.m_150109_().m_6643_();i++)inventory(p,p.m_150109_().m_8020_(i));ItemStack feet=p.m_6844_(EquipmentSlot.FEET);if(feet.m_150930_(ModItems.HERMES_WINGED_BOOTS.get())||feet.m_150930_(ModItems.IMPERVIOUS_HERMES_WINGED_BOOTS.get()))record(p,"boots");CompoundTag facts=ledger(p.f_8924_).records.m_128469_(p.m_20148_().toString());for(String id:IDS)if(facts.m_128471_(id))award(p,id);}}
}
