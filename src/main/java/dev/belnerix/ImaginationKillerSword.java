/*
 * Netherite-tier sword whose main-hand attribute map is built once in the constructor: the
 * inherited damage and speed entries plus three flat bonuses of 20. m_7167_ returns that stored
 * map with 2.0 entity reach added for the main hand, and the inherited map for every other slot.
 */
package dev.belnerix;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.belnerix.narrative.ArtifactKnowledgeRegistry;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;

import org.jetbrains.annotations.Nullable;

public final class ImaginationKillerSword extends SwordItem {
    private static final AttributeModifier REACH_BONUS = new AttributeModifier(
            UUID.fromString("c19e12dd-cb5f-46d5-8896-18a7cd03b91b"),
            "EX entity reach", 2.0D,
            AttributeModifier.Operation.ADDITION);

    private final Multimap<Attribute, AttributeModifier> mainHandModifiers;

    public ImaginationKillerSword() {
        // Adds 15 to the tier's attack damage, with a -2.4 attack speed offset.
        super(Tiers.NETHERITE, 15, -2.4F, new Item.Properties().m_41486_().m_41497_(Rarity.EPIC));
        var modifiers = ImmutableMultimap.<Attribute, AttributeModifier>builder();
        // Reads the inherited main-hand entries before the extras are appended, so damage and
        // speed stay in the stored map.
        modifiers.putAll(super.m_7167_(EquipmentSlot.MAINHAND));
        // Each bonus has its own fixed UUID, so the three modifiers stay distinct and are
        // recognised when reapplied.
        modifiers.put(Attributes.f_22284_, bonus("39377e6f-9b79-4f2e-b9e4-f85f3bcb9951", "EX armor"));
        modifiers.put(Attributes.f_22276_, bonus("841f94b7-b5e3-4b8d-8445-636939f2cf14", "EX health"));
        modifiers.put(Attributes.f_22285_, bonus("4c1d3a95-3335-4f0c-ab3c-9ac244d2428b", "EX toughness"));
        mainHandModifiers = modifiers.build();
    }

    private static AttributeModifier bonus(String uuid, String name) {
        // Flat addition of 20.0 to whichever attribute it is stored under.
        return new AttributeModifier(UUID.fromString(uuid), name, 20.0D, AttributeModifier.Operation.ADDITION);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        if (slot != EquipmentSlot.MAINHAND) {
            return super.m_7167_(slot);
        }

        // A fresh map is built on each call from the stored entries plus REACH_BONUS;
        // mainHandModifiers itself is never changed.
        return ImmutableMultimap.<Attribute, AttributeModifier>builder()
                .putAll(mainHandModifiers)
                .put(ForgeMod.ENTITY_REACH.get(), REACH_BONUS)
                .build();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        if (ArtifactKnowledgeRegistry.form(stack) != null) {
            return;
        }
    }
}
