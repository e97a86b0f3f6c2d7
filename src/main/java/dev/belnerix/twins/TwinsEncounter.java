/*
 * Holds the state one pair of Twins brothers share in an encounter: member UUIDs, phase string,
 * deaths and revivals, combo marks and the attack slot. It is created from the first brother and
 * joined by assign, or rebuilt from a tag written by save. Revenge flags are derived again on
 * load. reserve and release hand one attack slot between the brothers so their hit timings do not
 * collide.
 */
package dev.belnerix.twins;

import dev.belnerix.alo.AloEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Shared Twins encounter state; tactics are not saved. */
public final class TwinsEncounter {
    public final UUID id;
    public UUID alo, ade, target, lastAttacker, attackOwner;
    public String dimension;
    /**
     * Keyed by target UUID; filled and pruned by TwinsDamage.strike and never saved.
     */
    public final Map<UUID, TwinsDamage.First> firstHits = new HashMap<>();
    public CompoundTag materialDamage = new CompoundTag();
    public String forgeGrowthKey = "";
    public CompoundTag finalKill = new CompoundTag();
    public boolean deadA, deadD, usedA, usedD, deathPending, rewardSettled;
    public UUID bodyA, bodyD;
    public CompoundTag savedA = new CompoundTag(), savedD = new CompoundTag();
    public long phaseUntil;
    public int victories;
    public long occupiedUntil;
    public String state = "DUAL";
    public boolean hasAnyBrotherRevived;
    public boolean revengeA, revengeD;
    public final TwinsTactics tactics = new TwinsTactics();
    public TwinsEncounter(AloEntity entity) { id = UUID.randomUUID(); dimension = entity.m_9236_().m_46472_().m_135782_().toString(); assign(entity); }
    public TwinsEncounter(CompoundTag t) {
        materialDamage = t.m_128469_("materialDamage").m_6426_(); forgeGrowthKey = t.m_128461_("forgeGrowthKey");
        finalKill = t.m_128469_("finalKill").m_6426_(); id = t.m_128342_("id"); dimension = t.m_128461_("dimension");
        alo = uuid(t,"alo"); ade = uuid(t,"ade"); target = uuid(t,"target"); state = t.m_128461_("state");
        deadA = t.m_128471_("deadA"); deadD = t.m_128471_("deadD"); usedA = t.m_128471_("usedA"); usedD = t.m_128471_("usedD"); deathPending = t.m_128471_("pending"); rewardSettled = t.m_128471_("settled");
        bodyA = uuid(t,"bodyA"); bodyD = uuid(t,"bodyD");
        savedA = t.m_128469_("savedA"); savedD = t.m_128469_("savedD"); phaseUntil = t.m_128454_("until");
        victories = t.m_128451_("victories");
        // Any recorded revival also sets this, so tags lacking the key still load with revival
        // status right.
        hasAnyBrotherRevived = t.m_128471_("hasAnyBrotherRevived") || usedA || usedD;
        revengeA = t.m_128471_("revengeA");
        revengeD = t.m_128471_("revengeD");
        // In these phases a dead brother forces the survivor's revenge flag. Example: deadD sets
        // revengeA.
        if (state.equals("REVENGE") || state.equals("FINAL_REVENGE") || state.equals("LAST_STAND")) {
            if (deadD) revengeA = true;
            if (deadA) revengeD = true;
        }
    }
    /**
     * Returns null when the check on key fails, so an absent brother or body stays null.
     */
    private static UUID uuid(CompoundTag t, String key) { return t.m_128403_(key) ? t.m_128342_(key) : null; }
    public void assign(AloEntity entity) { if (entity.isAde()) ade = entity.m_20148_(); else alo = entity.m_20148_(); entity.encounterId = id; }
    /**
     * Searches every level of the server for the wanted UUID. Returns null if the slot is unset,
     * nothing is found, or the match is not an AloEntity.
     */
    public AloEntity entity(MinecraftServer server, boolean isAde){ UUID wanted=isAde?ade:alo; if(wanted==null)return null; for(ServerLevel level:server.m_129785_()) if(level.m_8791_(wanted) instanceof AloEntity found)return found; return null;}
    /**
     * A partner in a different level object counts as absent.
     */
    public AloEntity partner(AloEntity entity){AloEntity other=entity(entity.m_20194_(),!entity.isAde());return other!=null&&other.m_9236_()==entity.m_9236_()?other:null;}
    /** Claims the attack slot unless one of the partner's hit windows would land too close to this windup. */
    public boolean reserve(AloEntity entity,long now,int duration,int windup){
        if(state.equals("ROAR")||state.equals("VICTORY"))return false;
        AloEntity other=partner(entity);
        if(other!=null&&other.m_6084_()&&other.combat.move!=null&&other.manualAnimation()){
            double time=other.animationSeconds();double rate=dev.belnerix.twins.TwinsMoves.rate(other,other.combat.move);
            // Each partner window not yet ended gets the tick it starts, or now if already
            // started. The claim is refused when this windup ends within min(7, max(4, windup/2))
            // ticks of it. Example: windup 10 gives a threshold of 5; a window 0.5 s away at rate
            // 1 lands at now+10, a distance of 0, so the claim is refused.
            for(dev.belnerix.twins.TwinsMoves.Window w:other.combat.move.windows()){if(w.end()<time)continue;long hit=now+(long)Math.ceil(Math.max(0,w.begin()-time)*20.0/rate);if(Math.abs(now+windup-hit)<Math.min(7,Math.max(4,windup/2)))return false;}
        }
        attackOwner=entity.m_20148_();occupiedUntil=now+duration;lastAttacker=entity.m_20148_();
        return true;
    }
    public void release(AloEntity entity,long now){
        if(entity.m_20148_().equals(attackOwner)){
            attackOwner=null;
            // Frees the slot 5 ticks after release, or 5 ticks after an earlier expiry. Example:
            // occupiedUntil 200, now 150 gives 155.
            occupiedUntil=Math.min(occupiedUntil,now)+5L;
        }
    }
    /**
     * Writes the keys the tag constructor reads ("pending", "settled" and "until" hold
     * deathPending, rewardSettled and phaseUntil). Null UUIDs are omitted. Attacker, slot timing
     * and combo marks are not stored.
     */
    public CompoundTag save(){CompoundTag t=new CompoundTag();t.m_128365_("materialDamage",materialDamage.m_6426_());t.m_128359_("forgeGrowthKey",forgeGrowthKey);t.m_128365_("finalKill",finalKill.m_6426_());t.m_128362_("id",id);t.m_128359_("dimension",dimension);t.m_128359_("state",state);if(alo!=null)t.m_128362_("alo",alo);if(ade!=null)t.m_128362_("ade",ade);if(target!=null)t.m_128362_("target",target);t.m_128379_("deadA",deadA);t.m_128379_("deadD",deadD);t.m_128379_("usedA",usedA);t.m_128379_("usedD",usedD);t.m_128379_("hasAnyBrotherRevived",hasAnyBrotherRevived);t.m_128379_("revengeA",revengeA);t.m_128379_("revengeD",revengeD);t.m_128379_("pending",deathPending);t.m_128379_("settled",rewardSettled);if(bodyA!=null)t.m_128362_("bodyA",bodyA);if(bodyD!=null)t.m_128362_("bodyD",bodyD);t.m_128365_("savedA",savedA);t.m_128365_("savedD",savedD);t.m_128356_("until",phaseUntil);t.m_128405_("victories",victories);return t;}
}
