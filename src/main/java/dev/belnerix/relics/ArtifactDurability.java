/*
 * Keeps chosen belnerix items permanently unbreakable. protectedStack decides which stacks
 * qualify: forged spears, plus the four listed registry paths under the belnerix namespace. Each
 * player tick, persist writes the Unbreakable flag onto every qualifying slot that lacks it, and
 * tooltip adds the unbreakable line only while that flag is still missing.
 */
package dev.belnerix.relics;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class ArtifactDurability
{
	/**
	 * These are registry paths, matched only under the belnerix namespace. The same path in
	 * another namespace does not qualify.
	 */
	private static final Set<String> TRUE_ARTIFACTS = Set.of(
			"achilles_spear",
			"artemis_bow",
			"ares_gauntlet",
			"imagination_killer_ex"
	);

	/**
	 * An empty stack is rejected before the registry lookup, and a forged spear is accepted
	 * without one; a null key or any other namespace yields false.
	 */
	public static boolean protectedStack(final ItemStack stack)
	{
		if (stack.m_41619_()) return false;
		if (ForgedSpear.isForged(stack)) return true;
		final ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		return id != null && id.m_135827_().equals("belnerix") && TRUE_ARTIFACTS.contains(id.m_135815_());
	}

	@SubscribeEvent
	public static void persist(final net.minecraftforge.event.TickEvent.PlayerTickEvent event)
	{
		// Runs once per tick at END and skips when the level's f_46443_ flag is set, so the write
		// happens on one side only.
		if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) return;
		for (int i = 0; i < event.player.m_150109_().m_6643_(); i++)
		{
			final ItemStack stack = event.player.m_150109_().m_8020_(i);
			// The flag is written only when it is missing or false, so a slot already marked is
			// left alone on later ticks.
			if (protectedStack(stack) && (!stack.m_41782_() || !stack.m_41783_().m_128471_("Unbreakable")))
			{
				stack.m_41784_().m_128379_("Unbreakable", true);
			}
		}
	}

	@SubscribeEvent
	public static void tooltip(final ItemTooltipEvent event)
	{
		final ItemStack stack = event.getItemStack();
		// Once the tag is set the vanilla tooltip shows the line itself.
		if (protectedStack(stack) && (!stack.m_41782_() || !stack.m_41783_().m_128471_("Unbreakable")))
		{
			event.getToolTip().add(Component.m_237115_("item.unbreakable").m_130940_(ChatFormatting.BLUE));
		}
	}

	private ArtifactDurability()
	{
	}
}
