// Stand-in for Better Combat's net.bettercombat.logic.PlayerAttackHelper (mixin target): dual wield and cooldown queries.
package net.bettercombat.logic;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class PlayerAttackHelper {
    private PlayerAttackHelper() {}

    /** Dual wielding: both hands hold a non-empty stack. */
    public static boolean isDualWielding(Player player) {
        ItemStack main = player.m_21205_(), off = player.m_21206_();
        return !main.m_41619_() && !off.m_41619_();
    }

    /** Attack cooldown in ticks from the attack speed attribute (20 / speed), at least one. */
    public static float getAttackCooldownTicksCapped(Player player) {
        double speed = player.m_21133_(Attributes.f_22283_);
        return speed <= 0 ? 20.0F : Math.max(1.0F, (float) (20.0 / speed));
    }
}
