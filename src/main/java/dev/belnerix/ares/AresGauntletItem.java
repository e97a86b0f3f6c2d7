/*
 * Sword-based gauntlet item in a divine or a non-divine form, chosen at construction. It has no
 * durability, reports enchantability 15, and accepts at the enchanting table whatever suits
 * Items.f_42393_. Its main-hand attribute modifiers are replaced by its own damage, speed and
 * reach set. A main-hand right-click starts an unbounded BLOCK-animation use unless a cooldown
 * applies, and canPerformAction adds shield blocking. Each inventory tick syncs the stance through
 * BetterCombatCompat.
 */
package dev.belnerix.ares;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.belnerix.compat.BetterCombatCompat;
import dev.belnerix.forge.DivineForgeProgress;
import dev.belnerix.narrative.ArtifactKnowledgeRegistry;
import dev.belnerix.relics.ForgedGauntlet;

import java.util.List;
import java.util.function.Supplier;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;

public final class AresGauntletItem extends SwordItem {
    /**
     * Fixed id, so every gauntlet's reach modifier shares one stable UUID.
     */
    private static final UUID REACH = UUID.fromString("2b57a480-026a-4bc0-943e-06d10716eaea");
	private final boolean divine;
	private final Supplier<Multimap<Attribute, AttributeModifier>> attributes;

    @Override
    public Component m_7626_(ItemStack stack) {
        // The display name is built by DivineForgeProgress from the stack and the default name.
        return DivineForgeProgress.name(stack, super.m_7626_(stack));
    }

	public AresGauntletItem(boolean divine) {
		// The tier values passed to SwordItem are not what the main hand receives; m_7167_ serves
		// the memoized set instead.
		super(Tiers.NETHERITE, 0, -1.5F, new Item.Properties().m_41487_(1).m_41497_(divine ? Rarity.EPIC : Rarity.RARE));
		this.divine = divine;
		// Reuses the inherited modifier ids f_41374_ and f_41375_. Reach is +1 for divine
		// gauntlets and -1 otherwise. Built on first use: Forge's reach attribute is registered
		// after the items.
		this.attributes = Suppliers.memoize(() -> ImmutableMultimap.<Attribute, AttributeModifier>builder()
				.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Ares attack damage",
						divine ? 11.0 : 5.0, AttributeModifier.Operation.ADDITION))
				.put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Ares attack speed", -1.5,
						AttributeModifier.Operation.ADDITION))
				.put(ForgeMod.ENTITY_REACH.get(), new AttributeModifier(REACH, "Ares close combat reach",
						divine ? 1.0 : -1.0, AttributeModifier.Operation.ADDITION))
				.build());
	}

	@Override
	public int getMaxDamage(ItemStack stack) {
		// Together with isDamageable returning false, the stack has no durability to lose.
		return 0;
	}

	@Override
	public boolean isDamageable(ItemStack stack) {
		return false;
	}
	@Override
	public boolean m_8120_(ItemStack stack) {
		return true;
	}

	@Override
	public int m_6473_() {
		return 15;
	}

	@Override
	public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
		return enchantment.m_6081_(new ItemStack(Items.f_42393_));
	}

	public boolean divine() {
		return divine;
	}

    /**
     * reach() ignores forging, while reach(stack) gives forged non-divine gauntlets 3.0 instead of
     * 2.0.
     */
    public double reach() {
        return divine ? 4.0 : 2.0;
    }

    public double reach(ItemStack stack) {
        return divine ? 4.0 : ForgedGauntlet.isForged(stack) ? 3.0 : 2.0;
    }

	@Override
	public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
		// Only the main hand gets the gauntlet set; every other slot falls back to SwordItem.
		return slot == EquipmentSlot.MAINHAND ? attributes.get() : super.m_7167_(slot);
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		// Off-hand use returns early without starting a use.
		if (hand != InteractionHand.MAIN_HAND) return InteractionResultHolder.m_19098_(stack);
		// The item cooldown is checked on both sides, but AresSystem's block cooling only on the
		// server.
		if (player.m_36335_().m_41519_(this) || !level.f_46443_ && AresSystem.blockCooling(player))
			return InteractionResultHolder.m_19100_(stack);
		// Starts using the item; m_6164_ and m_8105_ make it a BLOCK-animation use lasting 72000
		// ticks.
		player.m_6672_(hand);
		return InteractionResultHolder.m_19096_(stack);
	}

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity owner, int slot, boolean selected) {
        // The client accepts the synced stance while the server sends it, and the inherited tick
        // runs either way.
        if (level.f_46443_) BetterCombatCompat.acceptSyncedStance(stack);
        else BetterCombatCompat.syncGauntlet(stack);
        super.m_6883_(stack, level, owner, slot, selected);
    }

	@Override
	public UseAnim m_6164_(ItemStack stack) {
		return UseAnim.BLOCK;
	}

	@Override
	public int m_8105_(ItemStack stack) {
		return 72000;
	}

	private static void tooltip(List<Component> lines, String key, int color, boolean italic) {
		// Splits the translated text on any line break, so each line becomes its own tooltip
		// component in the given color and italic state.
		for (String line : Component.m_237115_(key).getString().split("\\R"))
			lines.add(Component.m_237113_(line).m_130938_(style -> style.m_178520_(color).m_131155_(italic)));
	}

	@Override
	public boolean canPerformAction(ItemStack stack, ToolAction action) {
		// Adds shield blocking on top of the sword's own actions.
		return action == ToolActions.SHIELD_BLOCK || super.canPerformAction(stack, action);
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
		if (ArtifactKnowledgeRegistry.form(stack) != null) return;
	}

}
