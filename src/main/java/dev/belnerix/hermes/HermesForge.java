/*
 * Turns a single plain winged-boots stack into the impervious variant, carrying over its tag, its
 * legal enchantments and its extra feet attribute modifiers. input decides eligibility, and
 * upgrade returns the empty stack when the input fails it. Otherwise upgrade filters the copied
 * tag, re-applies enchantments, calls inheritAttributes to rebuild the modifier list, and sets
 * Unbreakable last.
 */
package dev.belnerix.hermes;

import com.google.common.collect.Multimap;

import dev.belnerix.ModItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.registries.ForgeRegistries;

public final class HermesForge {
    private HermesForge() {}

    public static boolean input(ItemStack stack) {
        // Needs a count of exactly one, so a larger stack is rejected rather than split.
        return stack.m_150930_(ModItems.HERMES_WINGED_BOOTS.get()) && stack.m_41613_() == 1;
    }

    public static ItemStack upgrade(ItemStack input) {
        if (!input(input)) return ItemStack.f_41583_;
        ItemStack result = new ItemStack(ModItems.IMPERVIOUS_HERMES_WINGED_BOOTS.get());
        if (input.m_41782_()) {
            CompoundTag tag = input.m_41783_().m_6426_();
            // Loops over a copy of the key set because keys are removed inside the loop;
            // AttributeModifiers is dropped here and rebuilt by inheritAttributes.
            for (String key : new ArrayList<>(tag.m_128431_())) {
                if (key.equals("AttributeModifiers") || key.equals("Damage")
                        || key.equals("RepairCost")
                        || key.startsWith("belnerix:hermes_")
                        || key.startsWith("belnerix:forge_")) {
                    tag.m_128473_(key);
                }
            }
            result.m_41751_(tag);
        }
        LinkedHashMap<Enchantment, Integer> legal = new LinkedHashMap<>();
        EnchantmentHelper.m_44831_(input).forEach((enchantment, rank) -> {
            // Keep enchantments that fit either the impervious boots or plain leather boots,
            // within their level range.
            if ((enchantment.m_6081_(result) || enchantment.m_6081_(new ItemStack(Items.f_42463_)))
                    && rank >= enchantment.m_44702_()
                    && rank <= enchantment.m_6586_()
                    // Skip enchantments incompatible with ones already kept.
                    && legal.keySet().stream().allMatch(other -> other.m_44695_(enchantment))) {
                // Among incompatible enchantments the first one met wins, in the order the input's
                // map yields them.
                legal.put(enchantment, rank);
            }
        });
        // Replaces the enchantments that came over with the copied tag.
        EnchantmentHelper.m_44865_(legal, result);
        // Runs after the tag is set on the result, because it writes modifiers into that tag.
        inheritAttributes(input, result);
        result.m_41784_().m_128379_("Unbreakable", true);
        return result;
    }

    private static void inheritAttributes(ItemStack input, ItemStack result) {
        if (!input.m_41782_()) return;
        // UUIDs of the input item's own default feet modifiers, the fixed speed one included, are
        // reserved so those defaults are never copied as extras.
        Multimap<Attribute, AttributeModifier> defaults =
                input.m_41720_().m_7167_(EquipmentSlot.FEET);
        HashSet<UUID> reserved = new HashSet<>();
        defaults.values().forEach(existing -> reserved.add(existing.m_22209_()));
        LinkedHashMap<UUID, Map.Entry<Attribute, AttributeModifier>> extras = new LinkedHashMap<>();
        // Only compound entries are read, and an entry without Slot counts as feet; unknown
        // attributes, missing or reserved UUIDs, non-finite amounts and operations outside 0..2
        // are skipped.
        for (Tag element : input.m_41783_().m_128437_("AttributeModifiers", 10)) {
            CompoundTag tag = (CompoundTag) element;
            if (tag.m_128441_("Slot") && !tag.m_128461_("Slot").equals("feet")) continue;
            ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("AttributeName"));
            Attribute attribute = id == null ? null : ForgeRegistries.ATTRIBUTES.getValue(id);
            if (attribute == null || !tag.m_128403_("UUID")
                    || reserved.contains(tag.m_128342_("UUID"))
                    || !Double.isFinite(tag.m_128459_("Amount"))
                    || tag.m_128451_("Operation") < 0 || tag.m_128451_("Operation") > 2) {
                continue;
            }
            AttributeModifier modifier = AttributeModifier.m_22212_(tag);
            // putIfAbsent keeps the first entry per UUID, so later duplicates are ignored.
            if (modifier != null) extras.putIfAbsent(modifier.m_22209_(), Map.entry(attribute, modifier));
        }
        if (extras.isEmpty()) return;
        // A stack with explicit modifiers uses them instead of its item defaults, so the result's
        // defaults are written first and the extras after; with no extras nothing is written and
        // the defaults still apply.
        result.m_41720_().m_7167_(EquipmentSlot.FEET)
                .forEach((attribute, modifier) ->
                        result.m_41643_(attribute, modifier, EquipmentSlot.FEET));
        extras.values().forEach(extra ->
                result.m_41643_(extra.getKey(), extra.getValue(), EquipmentSlot.FEET));
    }
}
