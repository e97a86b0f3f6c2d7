/*
 * Runs a multi-stage passage puzzle on the server for instances stored in OrpheusWorldData.
 * Right-clicks on lamp, inlay or altar cells are routed to interact, which creates one player's
 * PassageAttempt and advances its stage. The server tick handler drives the timed parts: the lamp
 * gaze and lamp timeout, the bridge crossing or collapse, the return corridor with its look-back
 * rule, and the ritual that ends in deliver granting a tagged lyre. An attempt ends through end(),
 * which flags the instance resetPending so a later tick can rebuild it. Block events keep instance
 * cells and the anchor column intact.
 */
package dev.belnerix.orpheus;

import dev.belnerix.orpheus.mixin.PlayerListAccessor;
import dev.belnerix.underworld.UnderworldAltarBlock;
import dev.belnerix.underworld.UnderworldInlayBlock;
import dev.belnerix.underworld.UnderworldLampBlock;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class PassageController {
    public static final Logger LOG = LoggerFactory.getLogger("belnerix/Passage");
    /**
     * Boolean.getBoolean reads the JVM system property belnerix.orpheusDebug once at class load.
     * The field is not final, so it can also be changed while running.
     */
    public static boolean debug = Boolean.getBoolean("belnerix.orpheusDebug");
    /**
     * Scans every instance linearly and returns the first one in the same dimension whose original
     * map holds the position in instance-local coordinates, meaning a cell the instance placed.
     * Returns null if none matches.
     */
    public static PassageInstance instance(ServerLevel l, BlockPos p) { for (PassageInstance i : OrpheusWorldData.get(l.m_7654_()).instances.values()) if (i.dimension.equals(l.m_46472_()) && i.original.containsKey(i.local(p))) return i; return null; }
    /**
     * Protects every instance cell plus a three-block vertical column on safeAnchor. For an anchor
     * at (10,64,5), y 63 to 65 at x=10, z=5 is protected, but (10,66,5) is not.
     */
    public static boolean protectedCell(ServerLevel l, BlockPos p) { if (instance(l, p) != null) return true; for (PassageInstance i : OrpheusWorldData.get(l.m_7654_()).instances.values()) if (i.dimension.equals(l.m_46472_()) && i.safeAnchor != null && p.m_123341_()==i.safeAnchor.m_123341_() && p.m_123343_()==i.safeAnchor.m_123343_() && p.m_123342_()>=i.safeAnchor.m_123342_()-1 && p.m_123342_()<=i.safeAnchor.m_123342_()+1) return true; return false; }
    /**
     * Does nothing without an attempt and does not validate the order of stages. The data is
     * marked dirty before the debug log, so stage changes persist whether or not debug is on.
     */
    public static void transition(ServerPlayer p, PassageInstance i, PassageAttempt.Stage s, String r) { PassageAttempt a = i.attempt; if (a == null) return; PassageAttempt.Stage was=a.stage; a.stage=s; OrpheusWorldData.get(p.m_20194_()).m_77762_(); if (debug) LOG.info("STATE instance={} player={} tick={} {} -> {} reason={}", i.id, p.m_20148_(), p.m_20194_().m_129783_().m_46467_(), was, s, r); }
    /**
     * Uses the same clock expression as tick's n, so stored ticks such as first, lastActivity and
     * grantReadyAt compare consistently.
     */
    public static long now(ServerPlayer p) { return p.m_20194_().m_129783_().m_46467_(); }
    /**
     * cue sends an OrpheusNetwork packet with key k, duration d, position v and a trailing 0.
     * message prefixes its key with message.belnerix.orpheus.
     */
    private static void cue(ServerPlayer p,String k,int d,Vec3 v){OrpheusNetwork.send(p,k,d,v,0.0F);} private static void message(ServerPlayer p,String m){p.m_5661_(Component.m_237115_("message.belnerix.orpheus."+m),true);}
    /**
     * HIGHEST priority lets this handler cancel before other listeners run. Clicks outside an
     * instance, or on cells other than lamps, inlays and the altar or the block above it, pass
     * through. A matching click is cancelled with SUCCESS even off-hand or with an item held, but
     * interact runs only for the main hand when both player checks pass.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void use(PlayerInteractEvent.RightClickBlock e){if(!(e.getEntity() instanceof ServerPlayer p))return;PassageInstance i=instance(p.m_284548_(),e.getPos());if(i==null)return;BlockPos q=i.local(e.getPos());boolean lamp=Arrays.asList(PassageGeometry.LAMPS).contains(q),inlay=Arrays.asList(PassageGeometry.INLAYS).contains(q),altar=q.equals(PassageGeometry.ALTAR)||q.equals(PassageGeometry.ALTAR.m_7494_());if(!lamp&&!inlay&&!altar)return;e.setCanceled(true);e.setCancellationResult(InteractionResult.SUCCESS);if(e.getHand()==InteractionHand.MAIN_HAND&&p.m_21205_().m_41619_()&&!p.m_5833_())interact(p,i,q);}
    /**
     * Requires the player to be inside a loaded instance and within 6 blocks of the cell centre
     * (squared distance at most 36). A pending reward is delivered from the altar before the
     * resetPending check, so it can be collected while a reset is waiting, unless another player's
     * attempt holds the instance.
     */
    public static void interact(ServerPlayer p,PassageInstance i,BlockPos q){if(!i.contains(p)||!i.loaded(p.m_284548_())||p.m_20182_().m_82557_(Vec3.m_82512_(i.world(q)))>36)return;OrpheusWorldData data=OrpheusWorldData.get(p.m_20194_());CompoundTag player=data.player(p.m_20148_());boolean altar=q.equals(PassageGeometry.ALTAR)||q.equals(PassageGeometry.ALTAR.m_7494_());if(altar&&player.m_128461_("reward").equals("pending")&&(i.attempt==null||i.attempt.player.equals(p.m_20148_()))&&!p.m_7500_()){deliver(p,i);return;}if(i.resetPending){message(p,"reset_pending");return;}
        // Only a lamp click can start an attempt. The creative refusal is skipped in safeMode. The
        // attempt records the player, the local start position and the start tick.
        if(i.attempt==null){if(!Arrays.asList(PassageGeometry.LAMPS).contains(q)){message(p,"incomplete");return;}if(p.m_7500_()&&!i.safeMode){message(p,"creative");return;}if(i.safeAnchor==null||!PassageCommands.safe(p.m_284548_(),i.safeAnchor)){message(p,"unsafe_anchor");return;}i.attempt=new PassageAttempt(p.m_20148_(),i.local(p.m_20182_()),now(p));data.m_77762_();}
        // Each accepted click refreshes lastActivity, which tick compares against its 12000-tick
        // idle limit.
        PassageAttempt a=i.attempt;if(!a.player.equals(p.m_20148_())){message(p,"occupied");return;}if(a.failed()||a.stage==PassageAttempt.Stage.COMPLETED){message(p,"incomplete");return;}a.lastActivity=now(p);ServerLevel w=p.m_284548_();BlockPos wp=i.world(q);BlockState s=w.m_8055_(wp);
        // Lamp clicks are ignored while a gaze flip is pending (gazeRestore >= 0), because
        // restoring the a.gaze snapshot would erase the change. The first change sets a.first,
        // which starts tick's 200-tick gaze clock and 400-tick failure clock.
        if(Arrays.asList(PassageGeometry.LAMPS).contains(q)){if(a.lamp||a.gazeRestore>=0||!(s.m_60734_() instanceof UnderworldLampBlock))return;w.m_7731_(wp,s.m_61124_(UnderworldLampBlock.STATE,s.m_61143_(UnderworldLampBlock.STATE).next()),3);boolean first=a.first<0;if(first){a.first=now(p);transition(p,i,PassageAttempt.Stage.LAMP_ACTIVE,"first actual main-hand change");}
            // A solved pattern clears any gaze snapshot. On an unsolved first change the effect
            // and cue last 60 ticks. In the following inlay branch, sneaking rotates FACING while
            // a plain click cycles SHAPE, and all four inlays are recounted after each change. The
            // altar branch requires a passed return, reserves a transaction UUID ready 50 ticks
            // later, dims the AMBIENT lamps and sets the altar RESONATING.
            if(lampsCorrect(w,i)){a.lamp=true;a.gaze=null;a.gazeRestore=-1;transition(p,i,PassageAttempt.Stage.LAMP_SOLVED,"off/dim/off");cue(p,"clear",0,p.m_20182_());message(p,"lamp_solved");}else if(first){p.m_7292_(new MobEffectInstance(MobEffects.f_216964_,60,0,false,false));cue(p,"lamp_first",60,p.m_20182_());}
        }else if(Arrays.asList(PassageGeometry.INLAYS).contains(q)){if(!a.lamp){message(p,"incomplete");return;}if(a.bridge||!(s.m_60734_() instanceof UnderworldInlayBlock))return;BlockState n=p.m_6144_()?s.m_61124_(UnderworldInlayBlock.FACING,s.m_61143_(UnderworldInlayBlock.FACING).m_122427_()):s.m_61124_(UnderworldInlayBlock.SHAPE,s.m_61143_(UnderworldInlayBlock.SHAPE).next());w.m_7731_(wp,n,3);transition(p,i,PassageAttempt.Stage.BRIDGE_ACTIVE,"inlay changed; no penalty");a.correct=correct(w,i);bridgeLight(p,i,a.correct);if(a.correct==4){transition(p,i,PassageAttempt.Stage.BRIDGE_SOLVED,"four geometric inlays correct; crossing remains required");message(p,"bridge_ready");}
        }else if(altar){if(!a.lamp||!a.bridge||!a.returned||a.stage!=PassageAttempt.Stage.RETURN_PASSED||player.m_128461_("reward").equals("awarded")||p.m_7500_()||p.m_5833_()){message(p,"incomplete");return;}BlockState as=w.m_8055_(i.world(PassageGeometry.ALTAR));if(!(as.m_60734_() instanceof UnderworldAltarBlock b)||as.m_61143_(UnderworldAltarBlock.STATE)!=UnderworldAltarBlock.RitualState.INACTIVE)return;player.m_128359_("reward","pending");player.m_128356_("grantReadyAt",now(p)+50);player.m_128362_("transaction",UUID.randomUUID());player.m_128362_("passage",i.id);data.m_77762_();p.m_20194_().m_129783_().m_8895_().m_78151_();for(BlockPos ambient:PassageGeometry.AMBIENT){BlockPos at=i.world(ambient);BlockState st=w.m_8055_(at);if(st.m_61138_(UnderworldLampBlock.STATE))w.m_7731_(at,st.m_61124_(UnderworldLampBlock.STATE,UnderworldLampBlock.LampState.DIM),3);}b.setRitualState(w,i.world(PassageGeometry.ALTAR),UnderworldAltarBlock.RitualState.RESONATING);a.ritualStart=now(p);transition(p,i,PassageAttempt.Stage.RITUAL_PENDING,"eligible transaction reserved");OrpheusNetwork.send(p,"ritual",50,Vec3.m_82512_(i.world(PassageGeometry.ALTAR.m_7494_())),w.m_8055_(i.world(PassageGeometry.ALTAR)).m_61143_(UnderworldAltarBlock.FACING).m_122416_());}}
    /**
     * Sends one cue per inlay, 0.51 above its centre, with intensity c where that inlay's mask bit
     * is set and 0 otherwise. For example, mask 0b0101 with c=2 lights inlays 0 and 2.
     */
    public static void bridgeLight(ServerPlayer p,PassageInstance i,int c){int mask=correctMask(p.m_284548_(),i);for(int j=0;j<4;j++)OrpheusNetwork.send(p,"bridge_light",60,Vec3.m_82512_(i.world(PassageGeometry.INLAYS[j])).m_82520_(0,.51,0),(mask&(1<<j))!=0?c:0.0F);}
    /**
     * The solution is exactly OFF, DIM, OFF across LAMPS[0..2]. A missing lamp block fails the
     * check.
     */
    public static boolean lampsCorrect(ServerLevel w,PassageInstance i){for(int j=0;j<3;j++){BlockState s=w.m_8055_(i.world(PassageGeometry.LAMPS[j]));if(!(s.m_60734_() instanceof UnderworldLampBlock)||s.m_61143_(UnderworldLampBlock.STATE)!=(j==1?UnderworldLampBlock.LampState.DIM:UnderworldLampBlock.LampState.OFF))return false;}return true;}
    /**
     * Counts the set mask bits, giving 0 to 4.
     */
    public static int correct(ServerLevel w,PassageInstance i){return Integer.bitCount(correctMask(w,i));}
    /**
     * Builds each inlay's expected template state (shapes at value indices 0,3,1,2, facings
     * N,S,W,E) and then mirrors and rotates it like the instance. Only inlays whose f_55923_ is
     * Axis.Y count. Inlay 1 needs only the shape, inlay 0 accepts either direction on the expected
     * axis (SOUTH matches NORTH), and inlays 2 and 3 need the exact facing.
     */
    public static int correctMask(ServerLevel w,PassageInstance i){int n=0;UnderworldInlayBlock.InlayShape[] base=UnderworldInlayBlock.InlayShape.values();UnderworldInlayBlock.InlayShape[] s={base[0],base[3],base[1],base[2]};Direction[] f={Direction.NORTH,Direction.SOUTH,Direction.WEST,Direction.EAST};for(int j=0;j<4;j++){BlockState c=w.m_8055_(i.world(PassageGeometry.INLAYS[j]));if(!(c.m_60734_() instanceof UnderworldInlayBlock)||c.m_61143_(UnderworldInlayBlock.f_55923_)!=Direction.Axis.Y)continue;BlockState e=c.m_60734_().m_49966_().m_61124_(UnderworldInlayBlock.f_55923_,Direction.Axis.Y).m_61124_(UnderworldInlayBlock.SHAPE,s[j]).m_61124_(UnderworldInlayBlock.FACING,f[j]).m_60715_(i.mirror).m_60717_(i.rotation);if(c.m_61143_(UnderworldInlayBlock.SHAPE)!=e.m_61143_(UnderworldInlayBlock.SHAPE))continue;Direction a=c.m_61143_(UnderworldInlayBlock.FACING),b=e.m_61143_(UnderworldInlayBlock.FACING);if(j==1||(j==0&&a.m_122434_()==b.m_122434_())||(j>=2&&a==b))n|=1<<j;}return n;}
    /**
     * Damage is the ratio times max, so max 20 and ratio 0.5 gives 10. Non-finite or non-positive
     * amounts are skipped. In safeMode no damage is applied but the claim is still logged.
     */
    public static void claim(ServerPlayer p,PassageInstance i,float ratio,String reason){if(!p.m_6084_()||p.m_7500_()||p.m_5833_())return;float before=p.m_21223_();float max=p.m_21233_();float amount=max*ratio;if(!Float.isFinite(amount)||amount<=0)return;boolean accepted=false;if(!i.safeMode)accepted=p.m_6469_(OrpheusModule.damage(p,"passage_claim"),amount);if(debug||i.safeMode)LOG.info("CLAIM dim={} instance={} player={} tick={} reason={} max={} planned={} before={} after={} accepted={} safe={}",p.m_9236_().m_46472_().m_135782_(),i.id,p.m_20148_(),now(p),reason,max,amount,before,p.m_21223_(),accepted,i.safeMode);}
    /**
     * p may be null when the owner is offline. In that case only the instance state is cleared,
     * and the data is not marked dirty here; the tick caller does that.
     */
    private static void end(ServerPlayer p,PassageInstance i,String reason){if(p!=null){cue(p,"clear",0,p.m_20182_());if(debug)LOG.info("END instance={} player={} reason={}",i.id,p.m_20148_(),reason);}i.attempt=null;i.resetPending=true;if(p!=null)OrpheusWorldData.get(p.m_20194_()).m_77762_();}
    /**
     * Searches square rings of radius 0 to 8 around safeAnchor, nearest ring first, with y offsets
     * from -3 to 3. Radius 2 tests only the 16 cells where max(|x|,|z|)=2. Candidates inside the
     * instance box or failing PassageCommands.safe are skipped. The player lands at the block
     * centre with pitch 0, and f_19789_ and motion are reset.
     */
    public static boolean safeOutside(ServerPlayer p,PassageInstance i){ServerLevel l=p.m_284548_();if(i.safeAnchor==null)return false;for(int r=0;r<=8;r++)for(int y=-3;y<=3;y++)for(int x=-r;x<=r;x++)for(int z=-r;z<=r;z++){if(r>0&&Math.max(Math.abs(x),Math.abs(z))!=r)continue;BlockPos pos=i.safeAnchor.m_7918_(x,y,z);if(PassageGeometry.in(i.local(Vec3.m_82539_(pos)),0,0,0,29,30,19)||!PassageCommands.safe(l,pos))continue;p.m_8999_(l,pos.m_123341_()+.5,pos.m_123342_(),pos.m_123343_()+.5,p.m_146908_(),0);p.f_19789_=0;p.m_20256_(Vec3.f_82478_);return true;}return false;}
    /**
     * Runs only in the END phase. Instances without an attempt are reset once pending and canReset
     * allows it. An owner who is missing, dead, outside or unloaded ends the attempt. Movement
     * above 0.02 blocks per tick (0.0004 squared) counts as activity.
     */
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e){if(e.phase!=TickEvent.Phase.END)return;MinecraftServer s=ServerLifecycleHooks.getCurrentServer();if(s==null)return;OrpheusWorldData data=OrpheusWorldData.get(s);long n=s.m_129783_().m_46467_();for(PassageInstance i:data.instances.values()){ServerLevel l=s.m_129880_(i.dimension);if(l==null)continue;PassageAttempt a=i.attempt;if(a==null){if(i.resetPending&&i.canReset(l)){i.reset(l);data.m_77762_();}continue;}ServerPlayer p=s.m_6846_().m_11259_(a.player);if(p==null||!p.m_6084_()||!i.contains(p)||!i.loaded(l)){end(p,i,"left/dead/offline/unloaded");data.m_77762_();continue;}if(!a.failed()&&a.lamp&&!a.bridge&&n%40==0)bridgeLight(p,i,correct(l,i));Vec3 v=i.local(p.m_20182_());if(v.m_82557_(a.previous)>0.0004)a.lastActivity=n;if(n-a.lastActivity>12000){end(p,i,"idle lock timeout");continue;}
 // Gaze and corridor.
 if(!a.failed()&&!a.lamp&&a.first>=0){if(a.gazeRestore>=0&&n>=a.gazeRestore){for(int j=0;j<3;j++)l.m_7731_(i.world(PassageGeometry.LAMPS[j]),a.gaze[j],3);a.gazeRestore=-1;a.gaze=null;}if(n>=a.first+400){transition(p,i,PassageAttempt.Stage.FAILED,"CLAIMED_BY_GAZE");claim(p,i,1F,"LAMP_CLAIM");if(p.m_6084_()&&!safeOutside(p,i))LOG.error("No safe external anchor instance={}; reward revoked; admin relocation needed",i.id);end(p,i,"lamp timeout");continue;}
  // With first=T, lamps advance one state at T+200 and are restored at T+208 by the block above,
  // and failure comes at T+400. Switching to LAMP_GAZE makes the flip fire once.
  if(n>=a.first+200&&a.stage==PassageAttempt.Stage.LAMP_ACTIVE){a.gaze=new BlockState[3];for(int j=0;j<3;j++){BlockPos wp=i.world(PassageGeometry.LAMPS[j]);a.gaze[j]=l.m_8055_(wp);if(a.gaze[j].m_61138_(UnderworldLampBlock.STATE))l.m_7731_(wp,a.gaze[j].m_61124_(UnderworldLampBlock.STATE,a.gaze[j].m_61143_(UnderworldLampBlock.STATE).next()),3);}a.gazeRestore=n+8;transition(p,i,PassageAttempt.Stage.LAMP_GAZE,"200 ticks");cue(p,"lamp_gaze",100,p.m_20182_());}}
 // A crossing counts only with solved lamps, four correct inlays and a step under 3 blocks
 // (squared distance below 9), so a teleport cannot pass. Otherwise every i.bridge cell is
 // replaced with Blocks.f_50016_.
 if(!a.failed()&&PassageGeometry.crossesWest(a.previous,v,19.35,21,25,13,16)&&!a.bridge){if(a.lamp&&correct(l,i)==4&&a.previous.m_82557_(v)<9){a.bridge=true;transition(p,i,PassageAttempt.Stage.BRIDGE_SOLVED,"connected bridge crossed");}else{a.bridgeCollapsed=true;transition(p,i,PassageAttempt.Stage.FAILED,"unconnected bridge crossed");for(BlockPos q:i.bridge)l.m_7731_(i.world(q),Blocks.f_50016_.m_49966_(),3);cue(p,"clear",0,p.m_20182_());}}
 // The claim fires once per attempt. The second test catches a fall that skips the thin band in
 // one tick, for example from y 2.5 to y 1.0 inside the box.
 if(a.bridgeCollapsed&&!a.bottomClaimed&&(PassageGeometry.in(v,19,1.45,9,28,2.1,18)||(a.previous.f_82480_>2.1&&v.f_82480_<1.45&&PassageGeometry.in(v,19,0,9,28,2.1,18)))){a.bottomClaimed=true;claim(p,i,1F,"BRIDGE_BOTTOM");}
 // The corridor runs westward from local x 18 to x 6.7, and any step of 3 blocks or more fails it.
 // A look counts as backward when the horizontal look has f.x/h > 0.5, i.e. within 60° of +x.
 // Thirteen consecutive backward ticks fail the attempt. Footsteps trail by d, where x=18 gives
 // 2.3 and x=12.5 gives 1.5.
 if(!a.failed()&&a.bridge&&!a.returned){if(a.stage==PassageAttempt.Stage.BRIDGE_SOLVED&&PassageGeometry.crossesWest(a.previous,v,18,21.4,25,13,16)&&a.previous.m_82557_(v)<9)transition(p,i,PassageAttempt.Stage.RETURN_ACTIVE,"east corridor entrance");if(a.stage==PassageAttempt.Stage.RETURN_ACTIVE){if(a.previous.m_82557_(v)>9)transition(p,i,PassageAttempt.Stage.FAILED,"teleport cannot grant corridor credit");else if(PassageGeometry.crossesWest(a.previous,v,6.7,21,25,13,16)){a.returned=true;transition(p,i,PassageAttempt.Stage.RETURN_PASSED,"entire body beyond west exit");cue(p,"clear",0,p.m_20182_());}else if(!PassageGeometry.in(v,6.7,21.4,13,18,25,16))transition(p,i,PassageAttempt.Stage.FAILED,"left corridor through unauthorised side");else{Vec3 gaze=i.local(p.m_20182_().m_82549_(p.m_20154_()));Vec3 f=gaze.m_82546_(v);double h=Math.sqrt(f.f_82479_*f.f_82479_+f.f_82481_*f.f_82481_);boolean back=h>.15&&-f.f_82479_/h<-.5;a.lookTicks=back?a.lookTicks+1:0;if(a.lookTicks>=13){a.lookViolated=true;a.nextClaim=n+20;transition(p,i,PassageAttempt.Stage.FAILED,"LOOK_BACK_VIOLATED");cue(p,"look_back",120,p.m_20182_());}else if(v.m_82557_(a.previous)>.0005&&n%10==0){double d=.7+1.6*Math.max(0,Math.min(1,(v.f_82479_-7.0)/11.0));cue(p,"footstep",1,i.world(v.m_82520_(d,0,0)));if(v.f_82479_<9.0&&!a.breathPlayed){a.breathPlayed=true;cue(p,"breath",12,i.world(v.m_82520_(.7,.9,0)));}}}}}
 // After a violation, half-ratio claims repeat every 20 ticks while this attempt exists.
 if(a.lookViolated&&n>=a.nextClaim){a.nextClaim+=20;claim(p,i,.5F,"LOOK_BACK_CLAIM");}
 // AMBIENT[j] turns OFF exactly at ritual offsets 10, 18, 26 and 34.
 if(a.stage==PassageAttempt.Stage.RITUAL_PENDING){long d=n-a.ritualStart;for(int j=0;j<4;j++)if(d==10+j*8){BlockPos at=i.world(PassageGeometry.AMBIENT[j]);BlockState st=l.m_8055_(at);if(st.m_61138_(UnderworldLampBlock.STATE))l.m_7731_(at,st.m_61124_(UnderworldLampBlock.STATE,UnderworldLampBlock.LampState.OFF),3);}
 // COMPLETED is set even when deliver returns early (full inventory). The reward stays pending and
 // an altar click retries it. a.previous updates last so the crossing checks compare against the
 // previous tick.
 if(d>=50){deliver(p,i);transition(p,i,PassageAttempt.Stage.COMPLETED,"ritual complete or pending inventory space");}}a.previous=v;}}
    /**
     * The inventory is scanned for a lyre tagged with this transaction so a rerun after a failure
     * between saving and marking awarded does not insert a second lyre. The player is saved
     * through PlayerListAccessor before the tag becomes awarded.
     */
    public static void deliver(ServerPlayer p,PassageInstance i){OrpheusWorldData data=OrpheusWorldData.get(p.m_20194_());CompoundTag player=data.player(p.m_20148_());if(!player.m_128461_("reward").equals("pending")||p.m_7500_()||p.m_5833_())return;if(now(p)<player.m_128454_("grantReadyAt"))return;UUID tx=player.m_128342_("transaction");boolean already=false;for(int j=0;j<p.m_150109_().m_6643_();j++){ItemStack s=p.m_150109_().m_8020_(j);if(s.m_150930_(OrpheusModule.LYRE.get())&&s.m_41782_()&&s.m_41783_().m_128403_("OrpheusGrant")&&s.m_41783_().m_128342_("OrpheusGrant").equals(tx))already=true;}if(!already){if(p.m_150109_().m_36062_()<0){message(p,"inventory_full");return;}ItemStack lyre=new ItemStack(OrpheusModule.LYRE.get());lyre.m_41784_().m_128362_("OrpheusGrant",tx);if(!p.m_150109_().m_36054_(lyre))throw new IllegalStateException("Prechecked lyre insertion failed");p.m_150109_().m_6596_();p.f_36096_.m_38946_();((PlayerListAccessor)p.m_20194_().m_6846_()).orpheus$save(p);}player.m_128359_("reward","awarded");data.m_77762_();p.m_20194_().m_129783_().m_8895_().m_78151_();cue(p,"reward",100,p.m_20182_());if(debug)LOG.info("AWARD instance={} player={} transaction={}",i.id,p.m_20148_(),tx);}
    /**
     * Ends the leaving player's attempts. The reward tag is untouched, so a pending grant
     * survives.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){if(!(e.getEntity() instanceof ServerPlayer p))return;for(PassageInstance i:OrpheusWorldData.get(p.m_20194_()).instances.values())if(i.attempt!=null&&i.attempt.player.equals(p.m_20148_()))end(p,i,"logout");}
    /**
     * Drops protected cells from the affected list. The rest of the explosion proceeds.
     */
    @SubscribeEvent public static void explosion(ExplosionEvent.Detonate e){if(!(e.getLevel() instanceof ServerLevel l))return;e.getAffectedBlocks().removeIf(p->protectedCell(l,p));}
    /**
     * Non-player entities are always blocked on protected cells. Players are blocked unless
     * m_7500_ is true.
     */
    @SubscribeEvent public static void placement(BlockEvent.EntityPlaceEvent e){if(e.getLevel() instanceof ServerLevel l&&protectedCell(l,e.getPos())&&(!(e.getEntity() instanceof Player pl)||!pl.m_7500_()))e.setCanceled(true);}
    @SubscribeEvent public static void protect(BlockEvent.BreakEvent e){if(e.getLevel() instanceof ServerLevel l&&!e.getPlayer().m_7500_()&&protectedCell(l,e.getPos()))e.setCanceled(true);}
    /**
     * Private constructor; only static members are used.
     */
    private PassageController(){}
}
