/*
 * Decides status-effect immunity. CoeusGuarded, ColchianDragon and PegasusEntity instances are
 * immune, as are MirrorShade instances whose isSelf is true. rejectsEffect still admits effects
 * that a CoeusEntity's combat field reports through ownsCopiedEffect.
 */
package dev.belnerix.combat;

import dev.belnerix.coeus.CoeusEntity;
import dev.belnerix.coeus.CoeusGuarded;
import dev.belnerix.dragon.ColchianDragon;
import dev.belnerix.mirror.MirrorShade;
import dev.belnerix.pegasus.PegasusEntity;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

public final class StatusImmunity {
    public static boolean all(LivingEntity e) {
        return e instanceof CoeusGuarded || e instanceof ColchianDragon
                || e instanceof PegasusEntity || e instanceof MirrorShade s && s.isSelf(); }
    public static boolean rejectsEffect(LivingEntity e,MobEffect effect) {
        return all(e) && (!(e instanceof CoeusEntity c) || !c.combat.ownsCopiedEffect(effect)); }
    private StatusImmunity() {}
}
