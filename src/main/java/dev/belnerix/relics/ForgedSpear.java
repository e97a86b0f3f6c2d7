/*
 * Adds a level-scaled bonus to an AchillesSpearItem that is not awakened and has been through the
 * divine forge. isFake picks out the unawakened spear, isForged also needs a DivineForgeProgress
 * level above zero, and forge turns a fake into its upgraded stack. ArtifactDurability also counts
 * forged spears as protected.
 */
package dev.belnerix.relics;

import dev.belnerix.AchillesSpearItem;
import dev.belnerix.forge.DivineForgeProgress;

import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class ForgedSpear
{
	public static final String KEY = "belnerix:hephaestus_forged";
	private static final UUID BONUS = UUID.fromString("6b69450a-eaa3-4e8d-b0c4-a95290ca394a");

	public static boolean isFake(final ItemStack stack)
	{
		// An awakened spear or any other item returns false, so only unawakened spears can be
		// forged.
		return stack.m_41720_() instanceof AchillesSpearItem spear && !spear.isAwakened();
	}

	public static boolean isForged(final ItemStack stack)
	{
		return isFake(stack) && DivineForgeProgress.level(stack) > 0;
	}

	/**
	 * Input that is not an unawakened spear yields f_41583_ rather than an upgraded copy.
	 */
	public static ItemStack forge(final ItemStack input)
	{
		return isFake(input) ? DivineForgeProgress.upgraded(input) : ItemStack.f_41583_;
	}

	@SubscribeEvent
	public static void attributes(final ItemAttributeModifierEvent event)
	{
		// Only main-hand events for a forged spear get the bonus; other slots and unforged spears
		// pass through with no change.
		if (event.getSlotType() == EquipmentSlot.MAINHAND && isForged(event.getItemStack()))
		{
			// Drop any existing bonus before applying the one for the current forge level.
			event.removeModifier(Attributes.f_22281_, new AttributeModifier(
					BONUS,
					"Hephaestus forged spear",
					2 * DivineForgeProgress.level(event.getItemStack()),
					AttributeModifier.Operation.ADDITION
			));
			// The bonus is twice the forge level with ADDITION; for example, level 3 adds 6 to
			// f_22281_, all under the single BONUS UUID.
			event.addModifier(Attributes.f_22281_, new AttributeModifier(
					BONUS,
					"Hephaestus forged spear",
					2 * DivineForgeProgress.level(event.getItemStack()),
					AttributeModifier.Operation.ADDITION
			));
		}
	}

	private ForgedSpear()
	{
	}
}
