/*
 * Pins an AloEntity to its BronzeSite seat until a player comes near. It then starts timing from
 * the level's game time, sends dialogue lines every LINE_TICKS ticks, and releases the entity
 * after WAKE_TICKS. tick drives the whole sequence and returns true while it still holds the
 * entity. It starts the partner with the same player and time, so both ages match. save and load
 * carry the site and the state fields.
 */
package dev.belnerix.bronze;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.dialogue.InventoryDialogue;
import dev.belnerix.forge.growth.ForgeBossGrowth;
import dev.belnerix.twins.TwinsEncounter;
import dev.belnerix.twins.TwinsWorldData;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class BronzeIntro {
    /**
     * This is shorter than one line, so the entity is released while the first line is still
     * showing. Later lines still go out because tick sends them before it checks finished.
     */
    public static final int WAKE_TICKS=40;
    public static final int LINE_TICKS=65;
    private final AloEntity self;
    private BronzeSite site;
    /**
     * -1 means not started. For sent, -1 means no line has been sent yet.
     */
    private long begin=-1;
    private int branch;
    private int sent=-1;
    private boolean finished;

    public BronzeIntro(AloEntity self){this.self=self;}

    public void bind(BronzeSite target){site=target;self.m_7678_(target.seat(self.isAde()).m_123341_()+.5,target.seat(self.isAde()).m_123342_(),target.seat(self.isAde()).m_123343_()+.5,target.yaw(),0);self.m_5616_(target.yaw());self.f_20883_=target.yaw();}
    /**
     * Does nothing without a site. It resets the timing and line state, rebinds to the seat, and
     * passes -1 as the visual age.
     */
    public void restart(){if(site==null)return;begin=-1;branch=0;sent=-1;finished=false;self.combat.cancel();self.halt();bind(site);self.bronzeVisual(-1,0);}
    public BlockPos center(){return site==null?null:site.center();}
    public boolean protectedNow(){return site!=null&&!finished;}
    public static int branch(ServerPlayer player){return InventoryDialogue.branch(player,"belnerix:ares_gauntlet","belnerix:ares_gauntlet_fake",true);}
    /**
     * Returns -2 with no site and -1 before start. Otherwise it returns ticks since begin, clamped
     * to 0 to 10000. Example: begin 1000, now 1130 gives 130.
     */
    public int age(){return site==null?-2:begin<0?-1:(int)Math.min(10000,Math.max(0,self.m_9236_().m_46467_()-begin));}
    public static String line(int branch,int line){return "dialogue.belnerix.twins."+branch+"."+line;}
    public static boolean speakerAde(int branch,int line){return branch==1?line!=1:line==1;}
    /**
     * Branch 1 runs 3 × 65 = 195 ticks of dialogue. Other branches run 130.
     */
    public static int count(int branch){return branch==1?3:2;}

    /**
     * The guard makes repeated calls, including the one made for the partner, do nothing. The
     * growth key combines the encounter id with its victory count.
     */
    private void start(ServerPlayer player,long now){if(begin>=0||finished)return;begin=now;branch=branch(player);TwinsEncounter encounter=self.combat.encounter();encounter.forgeGrowthKey="twins:"+encounter.id+":"+encounter.victories;Vec3 center=Vec3.m_82512_(site.center());ForgeBossGrowth.lock(self,encounter.forgeGrowthKey,"twins",center,48.0,ForgeBossGrowth.nearby((ServerLevel)self.m_9236_(),center,32.0));TwinsWorldData.get(self.m_20194_()).m_77762_();self.m_6710_(player);}

    public boolean tick(){
        if(site==null)return false;
        ServerLevel level=(ServerLevel)self.m_9236_();
        long now=level.m_46467_();
        if(begin<0&&!finished){
            BlockPos center=site.center();
            ServerPlayer chosen=null;
            double best=Double.MAX_VALUE;
            // Keeps players that pass the three state checks and are within ±18 x, ±20 z and ±6 y
            // of the centre. Of those, it picks the one nearest this entity.
            for(ServerPlayer player:level.m_6907_())if(player.m_6084_()&&!player.m_7500_()&&!player.m_5833_()&&Math.abs(player.m_20185_()-center.m_123341_())<=18&&Math.abs(player.m_20189_()-center.m_123343_())<=20&&Math.abs(player.m_20186_()-center.m_123342_())<=6){double d=player.m_20280_(self);if(d<best){best=d;chosen=player;}}
            if(chosen!=null){start(chosen,now);AloEntity other=self.combat.encounter().partner(self);if(other!=null&&other.bronze.site!=null)other.bronze.start(chosen,now);}
        }
        int idle=age();
        // Caps the visual age at the end of the dialogue.
        self.bronzeVisual(Math.min(idle,count(branch)*LINE_TICKS),branch);
        if(idle>=0&&idle<count(branch)*LINE_TICKS&&!self.isAde()){
            int line=idle/LINE_TICKS;
            if(line>sent){
                sent=line;
                MutableComponent speaker=Component.m_237115_(speakerAde(branch,line)?"entity.belnerix.ade_afterimage":"entity.belnerix.alo_afterimage");
                for(ServerPlayer player:level.m_6907_())if(player.m_20280_(self)<4096)player.m_213846_(speaker.m_6881_().m_130946_("：").m_7220_(Component.m_237115_(line(branch,line))));
            }
        }
        // Only the Alo side has sent lines by this point.
        if(finished)return false;
        if(idle>=WAKE_TICKS){finished=true;self.halt();return false;}
        // While held, this clears navigation and movement every tick and snaps the entity back to
        // its seat and yaw.
        self.m_21573_().m_26573_();self.m_21566_().m_6849_(self.m_20185_(),self.m_20186_(),self.m_20189_(),0);self.m_20256_(Vec3.f_82478_);
        BlockPos seat=site.seat(self.isAde());self.m_6034_(seat.m_123341_()+.5,seat.m_123342_(),seat.m_123343_()+.5);self.m_146922_(site.yaw());self.f_20883_=site.yaw();self.m_5616_(site.yaw());self.m_20095_();
        String clip=(self.isAde()?"Ade":"Alo")+(idle<0?"_Bronze_Dormant":"_Bronze_Awaken");
        // Switches clips only on a change. When idle is positive, it seeks to idle/20, so a reload
        // at idle 30 resumes at 1.5.
        if(!self.currentAnimation().equals(clip)){self.play(clip,idle<0);if(idle>0)self.seekIntroAnimation(idle/20.0);}
        return true;
    }
    /**
     * Writes nothing without a site. load likewise skips when the tag is absent.
     */
    public void save(CompoundTag root){if(site==null)return;CompoundTag tag=site.save();tag.m_128356_("Begin",begin);tag.m_128405_("Branch",branch);tag.m_128405_("Sent",sent);tag.m_128379_("Finished",finished);root.m_128365_("BronzeIntro",tag);}
    public void load(CompoundTag root){if(!root.m_128441_("BronzeIntro"))return;CompoundTag tag=root.m_128469_("BronzeIntro");site=BronzeSite.load(tag);begin=tag.m_128454_("Begin");branch=tag.m_128451_("Branch");sent=tag.m_128451_("Sent");finished=tag.m_128471_("Finished");}
}
