// Stand-in for Better Combat's net.bettercombat.logic.AttackHand: the hand and stack of one attack.
package net.bettercombat.logic;

import net.minecraft.world.item.ItemStack;

public record AttackHand(boolean isOffHand, ItemStack itemStack) {}
