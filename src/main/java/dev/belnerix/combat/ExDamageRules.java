/*
 * Records when a player with shared protection accepts damage, then cancels later attack events on
 * that player for a short window. Outside code must call acceptedDamage to open a window, which
 * stores the player's f_19797_ value. protect then compares the current value with the stored one,
 * and drops the entry once the window ends. tick drops entries at the start phase once shared
 * protection or m_6084_ fails. Every path does nothing when the level's f_46443_ is set.
 */
package dev.belnerix.combat;

import dev.belnerix.artifact.runtime.PlayerRuntimeState;

import java.util.Map;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class ExDamageRules {
    /**
     * Window length in f_19797_ units: with a stored 100, attacks at 100 to 139 are cancelled and
     * the entry is dropped at 140.
     */
    public static final int IMMUNITY_TICKS = 40;
    private static final Map<Player, Integer> LAST_HURT = PlayerRuntimeState.create();

    private ExDamageRules() {}

    public static void acceptedDamage(LivingEntity target, float amount) {
        // Zero, negative, NaN and infinite amounts never open a window, and a second accepted hit
        // overwrites the stored value, which restarts the window.
        if (!target.m_9236_().f_46443_ && amount > 0.0F && Float.isFinite(amount)
            && target instanceof Player player && ExProtectionRules.hasSharedProtection(player)) {
            LAST_HURT.put(player, player.f_19797_);
        }
    }

    /**
     * Lowest priority makes this handler run after higher-priority handlers of the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void protect(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().f_46443_ || !(event.getEntity() instanceof Player player)) {
            return;
        }
        if (!ExProtectionRules.hasSharedProtection(player) || !player.m_6084_()) {
            LAST_HURT.remove(player);
            return;
        }
        Integer last = LAST_HURT.get(player);
        if (last == null) {
            return;
        }
        int elapsed = player.f_19797_ - last;
        // A negative elapsed value goes to the else branch and drops the entry, the same as an
        // expired window.
        if (elapsed >= 0 && elapsed < IMMUNITY_TICKS) {
            DamageSource source = event.getSource();
            // Sources carrying either of these two tags get through even inside the window.
            if (!source.m_269533_(DamageTypeTags.f_273918_) && !source.m_269533_(DamageTypeTags.f_268738_)) {
                event.setCanceled(true);
            }
        } else {
            LAST_HURT.remove(player);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Clearing here means an entry cannot outlive the player's shared protection or m_6084_.
        if (event.phase == TickEvent.Phase.START && !event.player.m_9236_().f_46443_
            && (!ExProtectionRules.hasSharedProtection(event.player) || !event.player.m_6084_())) {
            LAST_HURT.remove(event.player);
        }
    }
}
