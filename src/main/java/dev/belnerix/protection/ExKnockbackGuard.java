/*
 * Shields players that CombatEvents reports as holding from knockback and pushes. impulse excludes
 * the player's own teleport, and forcedMove covers piston and shulker movers plus velocity coming
 * from another entity's tick. The knockback listener cancels at lowest priority, after other
 * listeners have run.
 */
package dev.belnerix.protection;

import dev.belnerix.combat.CombatEvents;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Cancels knockback and forced movement for players that CombatEvents reports as holding. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class ExKnockbackGuard {
    private ExKnockbackGuard() {}

    public static boolean protects(Entity entity) {
        return entity instanceof Player player
                && player.m_150109_() != null
                && !player.m_213877_()
                && player.m_6084_()
                && CombatEvents.isHolding(player);
    }

    public static boolean impulse(Entity entity) {
        return protects(entity) && !ControlGuard.teleporting(entity);
    }

    /**
     * A firework rocket actor counts only while the player's m_21255_() is false, and the Player
     * cast holds because impulse implies protects.
     */
    public static boolean externalVelocity(Entity entity) {
        if (!impulse(entity)) return false;
        Entity actor = ControlGuard.externalActor(entity);
        return actor != null
                && (!(actor instanceof FireworkRocketEntity)
                        || !((Player) entity).m_21255_());
    }

    /**
     * For example, a PISTON move of a holding player is forced whatever the actor, while other
     * mover types need externalVelocity.
     */
    public static boolean forcedMove(Entity entity, MoverType type) {
        return impulse(entity)
                && (type == MoverType.PISTON
                        || type == MoverType.SHULKER
                        || type == MoverType.SHULKER_BOX
                        || externalVelocity(entity));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void knockback(LivingKnockBackEvent event) {
        if (impulse(event.getEntity())) event.setCanceled(true);
    }
}
