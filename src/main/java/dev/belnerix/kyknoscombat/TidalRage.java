/*
 * Drives a charged area attack for the boss: a charge (phase 1) of 40 to 60 ticks, a release that
 * damages eligible living entities inside a cylinder, and a 12-tick recovery (phase 2) before idle
 * (0). tick starts a charge for a pending half-health stage, or after the tracked player has gone
 * UNHIT_TICKS without contact once ready has passed; fromSlash starts one when a slash is
 * converted. contact restarts the unhit clock, including for each entity release hits. Public
 * counters tally starts and releases per source plus slash conversions, releases, contacts and
 * cancellations.
 */
package dev.belnerix.kyknoscombat;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TidalRage {
    /**
     * Ticks without contact after which an UNHIT charge may start and confiscationChance rises to
     * PRESSURE_CHANCE.
     */
    public static final int UNHIT_TICKS = 100;
    public static final int MIN_CHARGE = 40;
    public static final int MAX_CHARGE = 60;
    public static final int COOLDOWN = 100;
    public static final int RECOVERY = 12;
    public static final double RADIUS = 12D;
    public static final double HALF_HEIGHT = 6D;
    public static final float HEALTH_FRACTION = .2F;
    public static final float NORMAL_CHANCE = .8F;
    public static final float PRESSURE_CHANCE = .9F;
    private final KyknosFighter boss;
    private java.util.UUID target;
    private long lastContact;
    private long started;
    /**
     * Earliest tick for the next UNHIT charge; only an UNHIT release moves it, to release time
     * plus COOLDOWN, and clear zeroes it.
     */
    private long ready;
    private int phase;
    private int duration;
    private int serial;
    private Vec3 center = Vec3.f_82478_;
    private boolean fromSlash;

    public enum Source { UNHIT, SLASH, HEALTH50 }
    private boolean releasing;
    private Source source = Source.UNHIT;
    public final int[] sourceStarts = new int[3];
    public final int[] sourceReleases = new int[3];
    public int slashConversions, releases, contacts, cancellations;

    public Source source() { return source; }
    /**
     * True during a HEALTH50 charge and while release runs for one, so targetChanged cannot cancel
     * the forced attack.
     */
    public boolean forcedProtected() { return source == Source.HEALTH50 && (phase == 1 || releasing); }
    /**
     * Ignored during an active HEALTH50 charge; any other running charge is replaced, since begin
     * overwrites source and restarts the clock.
     */
    public void forceHalf(long now) {
        if (active() && source == Source.HEALTH50) return;
        boss.mobility.reset("health50"); boss.slash.clear(); begin(now, Source.HEALTH50);
    }

    /**
     * Moving started forward keeps the charge age, now minus started, from counting paused ticks.
     */
    public void pauseClock(long ticks) { if (active()) started += ticks; }
    public TidalRage(KyknosFighter boss){this.boss=boss;}
    /**
     * Only players pass; range is the boss's f_22277_ attribute value, squared and compared with
     * m_20280_.
     */
    public boolean valid(LivingEntity e){double r=boss.m_21133_(Attributes.f_22277_);return e instanceof Player p&&p.m_9236_()==boss.m_9236_()&&p.m_6084_()&&!p.m_213877_()&&!p.m_7500_()&&!p.m_5833_()&&!boss.m_7307_(p)&&boss.m_20280_(p)<=r*r&&boss.m_6084_()&&!boss.m_213877_();}
    /**
     * Zero unless the tracked UUID is still the boss's current, valid target; otherwise ticks
     * since lastContact, clamped to the int range.
     */
    public int unhit(){return target!=null&&valid(boss.m_5448_())&&target.equals(boss.m_5448_().m_20148_())?(int)Math.min(Integer.MAX_VALUE,Math.max(0,boss.m_9236_().m_46467_()-lastContact)):0;}
    public float confiscationChance(){return unhit()>=UNHIT_TICKS?PRESSURE_CHANCE:NORMAL_CHANCE;}
    public boolean active(){return phase!=0;} public int phase(){return phase;} public long started(){return started;} public int duration(){return duration;} public long ready(){return ready;} public int serial(){return serial;}
    public void contact(LivingEntity e){if(boss.m_9236_().f_46443_||target==null||!valid(e)||e!=boss.m_5448_()||!target.equals(e.m_20148_()))return;lastContact=boss.m_9236_().m_46467_();contacts++;}
    /**
     * Counts a cancellation only if a charge was running; source and ready are kept, and clear
     * also zeroes ready.
     */
    public void reset(){boolean changed=active();if(changed)cancellations++;target=null;lastContact=0;phase=0;duration=0;fromSlash=false;if(changed)boss.mobilityChanged();}
    /**
     * Tracking restarts at the current time, so a new target must go a full UNHIT_TICKS without
     * contact before an UNHIT charge.
     */
    public void targetChanged(LivingEntity next){if(forcedProtected())return;reset();if(valid(next)){target=next.m_20148_();lastContact=boss.m_9236_().m_46467_();}}
    public void clear(){reset();ready=0;}
    public void write(CompoundTag s){s.m_128405_("rage",phase);s.m_128356_("rageStart",started);s.m_128405_("rageDuration",duration);s.m_128405_("rageSerial",serial);s.m_128347_("rageX",center.f_82479_);s.m_128347_("rageY",center.f_82480_);s.m_128347_("rageZ",center.f_82481_);}

    public boolean tick(LivingEntity target,long now,boolean manual){
        // Nothing runs while the boss is phase- or opening-protected, or while a low stage is
        // pending unless this is a HEALTH50 charge.
        if(boss.phaseProtected()||boss.openingProtected()||boss.stages.lowPending()&&source!=Source.HEALTH50)return false;
        boolean validTarget=valid(target);
        if(validTarget&&!target.m_20148_().equals(this.target)){this.target=target.m_20148_();lastContact=now;}
        // Non-forced charges end when the target leaves skill range; HEALTH50 continues
        // regardless.
        if(active()&&source!=Source.HEALTH50&&!validSkillTarget(target)){reset();return false;}
        if(phase==0){
            if(manual||boss.stages.lowPending()||boss.slash.active()||boss.slash.projectiles()>0||boss.actions.busy()||boss.mobility.active()||!boss.m_20096_())return false;
            // Starting needs every other boss system idle and m_20096_ true; a pending half stage
            // takes precedence over the unhit trigger.
            if(boss.stages.halfPending()){begin(now,Source.HEALTH50);}
            else if(validTarget&&unhit()>=UNHIT_TICKS&&now>=ready){begin(now,Source.UNHIT);}
            else return false;
        }
        boss.m_21573_().m_26573_();boss.m_20256_(boss.m_20184_().m_82542_(.15,1,.15));
        if(phase==1){
            long age=now-started;
            // Cues fire at half the duration and 10 ticks before its end; with duration 50 that is
            // ages 25 and 40, volumes 1.7 and 2.0.
            if(age==duration/2||age==duration-10)boss.m_5496_(SoundEvents.f_11777_,1.2F+(float)age/duration,.6F+.25F*age/duration);
            // center is re-read here, so the blast lands where the boss stands at release;
            // releasing keeps forcedProtected true during the damage loop.
            if(age>=duration){phase=2;started=now;if(source==Source.UNHIT)ready=now+COOLDOWN;center=boss.m_20182_();boss.mobilityChanged();releasing=true;try{release();}finally{releasing=false;boss.mobilityChanged();}}
        }else{
            // Returns false on the tick recovery ends, so callers see the action finished.
            if(now-started>=RECOVERY){phase=0;boss.mobilityChanged();return false;}
            if(now-started==8)boss.m_5496_(SoundEvents.f_12277_,1.6F,.65F);
        }
        return active();
    }
    /**
     * Unlike valid, any eligible living entity qualifies, not only players.
     */
    private boolean validSkillTarget(LivingEntity e){double r=boss.m_21133_(Attributes.f_22277_);return e!=null&&eligible(e)&&boss.m_6084_()&&!boss.m_213877_()&&boss.m_20280_(e)<=r*r;}
    public boolean fromSlash(LivingEntity target,long now){
        if(boss.presentationProtected()||boss.stages.lowPending()||active()||!validSkillTarget(target)||target!=boss.m_5448_()||boss.mobility.active())return false;
        begin(now,Source.SLASH);slashConversions++;return true;}
    /**
     * Every start cancels slash and pending actions; duration is MIN_CHARGE plus m_188503_(21),
     * where 21 is MAX_CHARGE minus MIN_CHARGE plus one.
     */
    private void begin(long now,Source trigger){source=trigger;sourceStarts[trigger.ordinal()]++;fromSlash=trigger==Source.SLASH;boss.slash.cancel();boss.actions.cancel(now);phase=1;started=now;duration=MIN_CHARGE+boss.m_217043_().m_188503_(21);serial++;center=boss.m_20182_();boss.mobilityChanged();boss.m_5496_(SoundEvents.f_11822_,1.6F,.55F);}
    public boolean eligible(LivingEntity e){return e!=boss&&e.m_9236_()==boss.m_9236_()&&e.m_6084_()&&!e.m_213877_()&&!e.m_5833_()&&!boss.m_7307_(e)&&!(e instanceof Player p&&p.m_7500_());}
    // Cylinder test: horizontal distance to the box within RADIUS, vertical overlap within HALF_HEIGHT
    public static boolean intersects(Vec3 c,AABB b){double x=Math.max(b.f_82288_,Math.min(c.f_82479_,b.f_82291_))-c.f_82479_,z=Math.max(b.f_82290_,Math.min(c.f_82481_,b.f_82293_))-c.f_82481_;return b.f_82292_>=c.f_82480_-HALF_HEIGHT&&b.f_82289_<=c.f_82480_+HALF_HEIGHT&&x*x+z*z<=RADIUS*RADIUS;}
    private void release(){releases++;sourceReleases[source.ordinal()]++;if(source==Source.HEALTH50)boss.stages.halfReleased();
        boss.m_5496_(SoundEvents.f_11913_,2.3F,.58F);boss.m_5496_(SoundEvents.f_12278_,2.8F,.65F);
        // The query box bounds the cylinder; intersects then trims it. Example: center (0,64,0)
        // and a box spanning 11..12 and 5..6 on the outer axes gives 121+25=146, above 144, so it
        // is missed.
        AABB area=new AABB(center.f_82479_-RADIUS,center.f_82480_-HALF_HEIGHT,center.f_82481_-RADIUS,center.f_82479_+RADIUS,center.f_82480_+HALF_HEIGHT,center.f_82481_+RADIUS);
        for(LivingEntity victim:boss.m_9236_().m_6443_(LivingEntity.class,area,this::eligible)){
            // Stops if the boss died or was removed, or the phase changed, during earlier hits.
            if(!boss.m_6084_()||boss.m_213877_()||phase!=2)break;
            // Damage is HEALTH_FRACTION of each victim's m_21233_ value; non-finite or
            // non-positive amounts are skipped.
            if(!intersects(center,victim.m_20191_()))continue;float amount=victim.m_21233_()*HEALTH_FRACTION;
            // contact runs in finally so the unhit clock restarts even if the damage call throws.
            if(!Float.isFinite(amount)||amount<=0)continue;try{victim.m_6469_(new TidalRageDamageSource(boss,victim,amount),amount);}finally{contact(victim);}}}
}
