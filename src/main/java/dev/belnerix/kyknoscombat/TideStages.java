/*
 * Tracks two health thresholds of a KyknosFighter and runs the stages they trigger. Dropping below
 * half health latches halfPending, and dropping below a fifth latches lowPending. tick runs a
 * state machine over these flags. A pending half stage forces the rage through forceHalf, and a
 * pending low stage later pins the boss at an anchor for DURATION ticks. save and load keep the
 * remaining low-stage ticks rather than the absolute start time.
 */
package dev.belnerix.kyknoscombat;

import dev.belnerix.protection.GuardLife;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class TideStages {

    /**
     * Length of the low-health stage, counted on the time value that tick reads as now.
     */
    public static final int DURATION = 40;

    private final KyknosFighter boss;
    private boolean halfSeen, halfPending;
    private boolean lowSeen, lowPending;
    private boolean active;
    private long started;
    private Vec3 anchor = Vec3.f_82478_;
    private float yaw;
    /**
     * Counters bumped at low-stage starts, low-stage ends and half triggers; they are read only
     * outside this class.
     */
    public int lowStarts, lowEnds, halfTriggers;

    public TideStages(KyknosFighter fighter){boss=fighter;}

    /**
     * The stored flag alone could outlive the boss, so the boss checks are repeated here.
     */
    public boolean active(){return active&&boss.m_6084_()&&!boss.m_213877_();}
    public long started(){return started;}
    public boolean lowPending(){return lowPending;}
    public boolean halfPending(){return halfPending;}
    public boolean halfSeen(){return halfSeen;}
    public void halfReleased(){halfPending=false;}

    public void observe(){
        if(!boss.m_6084_()||boss.m_213877_())return;
        // Each threshold latches once through its Seen flag, e.g. with max 200 half trips below
        // 100 and low below 40; one call can latch both.
        if(!halfSeen&&GuardLife.health(boss)<boss.m_21233_()*.50F){halfSeen=halfPending=true;halfTriggers++;}
        if(!lowSeen&&GuardLife.health(boss)<boss.m_21233_()*.20F){lowSeen=lowPending=true;}
    }

    public void tick(){
        if(!boss.m_6084_()||boss.m_213877_())return;
        observe();
        long now=boss.m_9236_().m_46467_();
        if(!boss.openingProtected()&&halfPending){
            // A running low stage is stopped and requeued so it restarts after the half stage.
            if(active){active=false;lowPending=true;}
            boss.rage.forceHalf(now);
            return;
        }
        // While rage from the half threshold runs, pin is skipped, but started stays fixed, so an
        // active stage still times out.
        if(boss.rage.active()&&boss.rage.source()==TidalRage.Source.HEALTH50)return;

        if(active){
            if(now-started>=DURATION){
                active=false;lowEnds++;
                // The stage's full length is handed to the rage clock pause when the stage ends.
                boss.rage.pauseClock(DURATION);
                boss.mobilityChanged();
            }else pin();
            return;
        }
        if(lowPending&&!boss.openingProtected()&&!boss.m_20096_()){
            boss.slash.interrupt(now);boss.slash.clear();
            if(boss.actions.busy())boss.actions.cancel(now);
            boss.m_21573_().m_26573_();
            // Hold the low-health stage until the boss is on the ground.
            boss.rage.pauseClock(1L);
            return;
        }
        if(lowPending&&!boss.openingProtected()&&boss.m_20096_()){
            // Recording started here makes the stage end DURATION ticks later, e.g. started 100
            // ends at 140.
            lowPending=false;active=true;started=now;lowStarts++;
            // Position and facing are captured once so pin can restore them on every active tick.
            anchor=boss.m_20182_();yaw=boss.m_146908_();
            boss.slash.interrupt(now);boss.slash.clear();
            boss.actions.cancel(now);boss.mobility.reset("phase20");
            boss.m_21573_().m_26573_();pin();boss.mobilityChanged();
            boss.m_5496_(SoundEvents.f_11767_,2,.6f);
        }
    }

    public void pin(){
        // Nothing is moved when the level flag f_46443_ is set.
        if(boss.m_9236_().f_46443_)return;
        boss.m_20256_(Vec3.f_82478_);boss.m_146884_(anchor);
        boss.m_146922_(yaw);boss.f_20883_=yaw;boss.f_20885_=yaw;boss.m_21573_().m_26573_();
    }
    public void visual(CompoundTag t){t.m_128379_("secondPhase",halfSeen);t.m_128379_("stage20",active());t.m_128356_("stage20Start",started);}
    public void save(CompoundTag t){
        t.m_128379_("KyknosHalfSeen",halfSeen);t.m_128379_("KyknosHalfPending",halfPending);
        t.m_128379_("KyknosLowSeen",lowSeen);t.m_128379_("KyknosLowPending",lowPending);
        // Only the remaining ticks are stored, clamped to 1..40 so an active stage never saves as
        // 0, e.g. started 100, now 130 gives 10.
        t.m_128405_("KyknosLowRemaining",active?Mth.m_14045_(DURATION-(int)(boss.m_9236_().m_46467_()-started),1,DURATION):0);
        t.m_128350_("KyknosLowYaw",yaw);
    }
    public void load(CompoundTag t){
        halfSeen=t.m_128471_("KyknosHalfSeen");halfPending=t.m_128471_("KyknosHalfPending");
        lowSeen=t.m_128471_("KyknosLowSeen");lowPending=t.m_128471_("KyknosLowPending");
        // A stored 0 means no active stage, and start is back-dated, e.g. r=10 gives now-30,
        // leaving 10 ticks.
        int r=Mth.m_14045_(t.m_128451_("KyknosLowRemaining"),0,DURATION);active=r>0&&boss.m_6084_();
        // The anchor is not saved, so it becomes the position at load time.
        started=boss.m_9236_().m_46467_()-(DURATION-r);anchor=boss.m_20182_();yaw=t.m_128457_("KyknosLowYaw");
        // Rechecking health re-latches any threshold already crossed but missing from the tag.
        observe();boss.mobilityChanged();
    }
    /**
     * The half flags are left as they are, so only the low stage is dropped.
     */
    public void removed(){active=false;lowPending=false;}
}
