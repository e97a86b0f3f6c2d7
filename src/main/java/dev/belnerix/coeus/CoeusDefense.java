/*
 * Gates and applies damage to a living owner, with extra rules when the owner is a CoeusEntity.
 * begin() screens an incoming hit and pushes it on a stack. commit() turns the requested health
 * into a multiplied, capped and reduced health write for the innermost hit. end() pops that hit
 * and reports any real loss to the boss's combat state. Calls must nest as begin, at most one
 * effective commit, then end with the same hit. A hit that lands opens a short immunity window,
 * which save() and load() carry through the tag.
 */
package dev.belnerix.coeus;

import dev.belnerix.ares.AresDamageSource;
import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.combat.ArtemisArrowDamageSource;
import dev.belnerix.combat.SpearDamageSource;
import dev.belnerix.protection.GuardBoundary;
import dev.belnerix.protection.GuardLife;
import dev.belnerix.protection.SharedGuard;

import java.util.ArrayDeque;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class CoeusDefense {
    private static final Object WRITE = GuardBoundary.issue(CoeusDefense.class, "guard$write");
    private final LivingEntity owner;
    /**
     * ex is fixed at construction and lets a hit skip the immunity, cage and copy checks, the
     * multiplier, the cap and copy reduction. loss is the health actually removed, measured after
     * the write.
     */
    public static final class Hit { public final DamageSource source; public final boolean ex; public float loss; boolean committed; Hit(DamageSource s){source=s;ex=BossDamagePolicy.verifiedEx(s);} }
    // Hits in progress, innermost first; begin() pushes, end() pops.
    private final ArrayDeque<Hit> hits=new ArrayDeque<>(); private long immuneUntil;
    public CoeusDefense(LivingEntity owner){this.owner=owner;}
    public boolean active(){return !hits.isEmpty();} public boolean bypass(){return active()&&hits.peek().ex;} public long remaining(){return Math.max(0,immuneUntil-owner.m_9236_().m_46467_());}
    /**
     * Returns null to reject, and the caller then has no hit to end. NaN, infinite, zero or
     * negative amounts, a dead owner, a shared guard block, or a source whose entity isn't living
     * (unless admin) are all rejected before any boss logic.
     */
    public Hit begin(DamageSource source, float amount){ if(!Float.isFinite(amount)||amount<=0||!owner.m_6084_()||SharedGuard.blockDamage(owner,source,amount)||!(source.m_7639_() instanceof LivingEntity||SharedGuard.admin(owner)))return null;
        // provoked() runs before the protection checks, so a hit still provokes the boss even when
        // the opening or cast window then rejects it.
        if(owner instanceof CoeusEntity boss){boss.combat.provoked(source);if((boss.combat.openingProtected()||boss.combat.castProtected())&&!SharedGuard.admin(owner))return null;}
        Hit hit=new Hit(source); if(!hit.ex&&(remaining()>0||(owner instanceof CoeusEntity boss&&boss.combat.cageProtected())))return null;
        if(owner instanceof CoeusEntity boss&&(!boss.combat.accepts(source,hit.ex)||(!hit.ex&&!boss.combat.copies.accepts(source,amount))))return null; hits.push(hit); return hit; }
    public static boolean titanWeapon(DamageSource s){return(s instanceof SpearDamageSource x&&x.isAwakened()&&x.titanLevel()>0)||(s instanceof ArtemisArrowDamageSource y&&y.isAwakened()&&y.titanLevel()>0)||(s instanceof AresDamageSource z&&z.divine()&&z.titanLevel()>0);}
    public static float cap(DamageSource source,float value,float max){return BossDamagePolicy.curve(value,max,titanWeapon(source));}
    /**
     * Only the innermost hit commits, and only once. The flag is set before the checks, so a
     * commit that yields no loss still uses up the hit.
     */
    public void commit(float requestedHealth){Hit hit=hits.peek(); if(hit==null||hit.committed)return; hit.committed=true; float before=GuardLife.health(owner); float loss=before-requestedHealth; if(!Float.isFinite(loss)||loss<=0)return; if(owner instanceof CoeusEntity boss&&boss.combat.castProtected()&&!SharedGuard.admin(owner))return;
        // Order matters: the boss multiplier scales the raw loss, cap then bends it against max
        // health, and copies reduce last using the pre-hit health.
        if(!hit.ex){if(owner instanceof CoeusEntity boss&&boss.combat.cageProtected())return; if(owner instanceof CoeusEntity boss)loss*=boss.combat.damageMultiplier(); loss=cap(hit.source,loss,owner.m_21233_()); if(owner instanceof CoeusEntity boss)loss=boss.combat.copies.reduce(hit.source,loss,before);}
        float value=owner instanceof CoeusEntity boss?boss.combat.swordHealth(before,Math.max(0,before-loss),hit.ex):Math.max(0,before-loss);
        // Loss is re-read from actual health, so anything the guarded write clamps or refuses
        // shows as a smaller or zero loss.
        GuardBoundary.write(WRITE,owner,value,()->SharedGuard.commit(owner,value)); hit.loss=Math.max(0,before-GuardLife.health(owner));
        // Example: a landed hit at game time 1000 sets immuneUntil to 1020 (1016 for a CoeusCage),
        // so remaining() reads 15 at 1005.
        if(hit.loss>0){immuneUntil=owner.m_9236_().m_46467_()+hitTicks();owner.m_21231_().m_289194_(hit.source,hit.loss);} }
    /**
     * Throws unless the hit is on top, so begin/end pairs must nest. Boss bookkeeping runs after
     * the pop.
     */
    public void end(Hit hit){if(hits.peek()!=hit)throw new IllegalStateException("Unbalanced Coeus hit");hits.pop(); if(hit.loss>0&&owner instanceof CoeusEntity boss){boss.combat.accepted(hit.source,hit.loss);boss.combat.copies.wounded(hit.source,hit.loss);}}
    private int hitTicks(){return owner instanceof CoeusCage?16:20;} public void reset(){immuneUntil=0;hits.clear();}
    public void save(CompoundTag tag){tag.m_128356_("CoeusImmuneUntil",immuneUntil);}
    /**
     * A saved time is capped at now plus one window, so it can't leave the owner immune longer
     * than a fresh hit would.
     */
    public void load(CompoundTag tag){immuneUntil=Math.min(tag.m_128454_("CoeusImmuneUntil"),owner.m_9236_().m_46467_()+hitTicks());}
}
