// Stand-in for Minecraft's net.minecraft.world.item.DiggerItem: a tiered mining tool with attack modifiers.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Breaking blocks costs no durability and gets no tier speed here; Minecraft's DiggerItem takes
 * one point per block and mines its tagged blocks faster.
 */
public class DiggerItem extends TieredItem {
    private final Multimap<Attribute, AttributeModifier> modifiers;

    public DiggerItem(float damage, float speed, Tier tier, Item.Properties properties) {
        super(tier, properties);
        this.modifiers = ImmutableMultimap.of(
                Attributes.f_22281_, new AttributeModifier(f_41374_, "Tool modifier", damage + tier.m_6631_(), AttributeModifier.Operation.ADDITION),
                Attributes.f_22283_, new AttributeModifier(f_41375_, "Tool modifier", speed, AttributeModifier.Operation.ADDITION));
    }

    /** Any digging tool harvests blocks that need a tool (no per-block tool tags are kept). */
    @Override public boolean m_8096_(net.minecraft.world.level.block.state.BlockState state) { return true; }

    @Override public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        stack.m_41622_(2, attacker, e -> e.m_21190_(net.minecraft.world.InteractionHand.MAIN_HAND));
        return true;
    }

    @Override public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? modifiers : super.m_7167_(slot);
    }
}
