/*
 * Adds bonuses to a non-divine AresGauntletItem that has been through the divine forge. isFake
 * picks out the non-divine gauntlet, isForged also needs a DivineForgeProgress level above zero,
 * and forge turns a fake into its upgraded stack. While a forged gauntlet sits in the main hand,
 * attributes adds a flat damage and reach bonus.
 */
package dev.belnerix.relics;

import dev.belnerix.ares.AresGauntletItem;
import dev.belnerix.forge.DivineForgeProgress;

import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class ForgedGauntlet
{
	public static final String KEY = "belnerix:bronze_shackle_forged";
	/**
	 * Fixed UUIDs give both modifiers the same identity on every event, so each attribute gets at
	 * most one entry of its own.
	 */
	private static final UUID DAMAGE = UUID.fromString("2bc07668-307d-44d5-8854-a2b7c39597a2");
	private static final UUID REACH = UUID.fromString("8d56957a-6f19-4a93-99c1-6c059922a56a");

	/**
	 * A divine gauntlet or any other item counts as not fake, and so can never be forged.
	 */
	public static boolean isFake(final ItemStack stack)
	{
		return stack.m_41720_() instanceof AresGauntletItem gauntlet && !gauntlet.divine();
	}

	public static boolean isForged(final ItemStack stack)
	{
		return isFake(stack) && DivineForgeProgress.level(stack) > 0;
	}

	/**
	 * Input that is not a fake gauntlet yields f_41583_ rather than an upgraded copy.
	 */
	public static ItemStack forge(final ItemStack stack)
	{
		return isFake(stack) ? DivineForgeProgress.upgraded(stack) : ItemStack.f_41583_;
	}

	@SubscribeEvent
	public static void attributes(final ItemAttributeModifierEvent event)
	{
		// The bonus does not grow with forge level: any level above zero adds 2.0 to f_22281_ and
		// 1.0 to entity reach, and only in the main hand.
		if (event.getSlotType() == EquipmentSlot.MAINHAND && isForged(event.getItemStack()))
		{
			event.addModifier(Attributes.f_22281_, new AttributeModifier(
					DAMAGE,
					"Forged Ares damage",
					2.0,
					AttributeModifier.Operation.ADDITION
			));
			event.addModifier(ForgeMod.ENTITY_REACH.get(), new AttributeModifier(
					REACH,
					"Forged Ares reach",
					1.0,
					AttributeModifier.Operation.ADDITION
			));
		}
	}

	private ForgedGauntlet()
	{
	}
}
