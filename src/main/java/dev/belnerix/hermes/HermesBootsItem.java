/*
 * Builds a boots armor item in two variants, plain and impervious, chosen by a flag fixed at
 * construction. The constructor makes an inline material from that flag, then builds an immutable
 * feet map from the superclass's feet modifiers plus one fixed-UUID 0.20 MULTIPLY_TOTAL modifier,
 * and m_7167_ returns that map only for the feet slot. transfigure turns the single accepted input
 * item into this item: it carries the input's tag over, strips Damage and RepairCost, sets
 * Unbreakable and re-applies only enchantments whose level checks pass against the input stack.
 */
package dev.belnerix.hermes;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.belnerix.ModItems;
import dev.belnerix.hermes.client.HermesArmorExtensions;
import dev.belnerix.narrative.ArtifactKnowledgeRegistry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class HermesBootsItem extends ArmorItem {
    /**
     * Fixed UUID gives the added modifier the same identity on every stack; HermesForge collects
     * the default modifiers' UUIDs, this one included, to keep such defaults from being copied as
     * extras.
     */
    private static final UUID SPEED_UUID = UUID.fromString("78bb7142-6bc7-4c80-9f4b-7e017993914b");

    /**
     * Built once in the constructor and handed out unchanged for the feet slot, so every caller
     * shares the same immutable map.
     */
    private final Multimap<Attribute, AttributeModifier> attributes;
    private final boolean impervious;

    /**
     * Values depend only on the flag: the per-type int is nonzero only for BOOTS, 6 when
     * impervious and 3 otherwise, and the last float is 0.2 for impervious and 0 for plain.
     */
    private static ArmorMaterial material(boolean impervious) {
        return new ArmorMaterial() {
            @Override public int m_266425_(Type type) { return 0; }
            @Override public int m_7366_(Type type) {
                return type == Type.BOOTS ? (impervious ? 6 : 3) : 0;
            }
            @Override public int m_6646_() { return 15; }
            @Override public SoundEvent m_7344_() { return SoundEvents.f_11678_; }
            @Override public Ingredient m_6230_() { return Ingredient.f_43901_; }
            @Override public String m_6082_() { return "belnerix:hermes"; }
            @Override public float m_6651_() { return 3f; }
            @Override public float m_6649_() { return impervious ? 0.2f : 0f; }
        };
    }

    public HermesBootsItem() {
        this(false);
    }

    public HermesBootsItem(boolean impervious) {
        // The material is built from the flag before super runs, so the two variants differ from
        // construction on; m_41487_(1) caps the stack size at one.
        super(material(impervious), Type.BOOTS, new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
        this.impervious = impervious;
        // super.m_7167_ supplies the base armor modifiers, and the 0.20 MULTIPLY_TOTAL modifier is
        // appended; for example a total of 0.10 becomes 0.12.
        this.attributes = ImmutableMultimap.<Attribute, AttributeModifier>builder()
                .putAll(super.m_7167_(EquipmentSlot.FEET))
                .put(Attributes.f_22279_, new AttributeModifier(SPEED_UUID,
                        "Hermes winged boots speed", 0.20, AttributeModifier.Operation.MULTIPLY_TOTAL))
                .build();
    }

    /**
     * Other slots fall through to the superclass, so the extra modifier applies only in the feet
     * slot.
     */
    @Override public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return slot == EquipmentSlot.FEET ? attributes : super.m_7167_(slot);
    }

    public boolean impervious() { return impervious; }
    /**
     * Reports the stack as never damageable, whatever its tag holds.
     */
    @Override public boolean isDamageable(ItemStack stack) { return false; }
    @Override public boolean m_8120_(ItemStack stack) { return true; }

    @Override public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return "belnerix:textures/relic/hermes_armor_surface.png";
    }

    @Override public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new HermesArmorExtensions());
    }

    @Override public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // The blue line is added only when the stack lacks an Unbreakable=true tag, so stacks from
        // transfigure and HermesForge, which set that tag, do not get it added here.
        if (!stack.m_41782_() || !stack.m_41783_().m_128471_("Unbreakable")) {
            tooltip.add(Component.m_237115_("item.unbreakable").m_130940_(ChatFormatting.BLUE));
        }
        // When ArtifactKnowledgeRegistry returns a form for the stack, all lore lines below are
        // skipped.
        if (ArtifactKnowledgeRegistry.form(stack) != null) return;
        tooltip.add(Component.m_237115_("tooltip.belnerix.hermes.kind").m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.belnerix.hermes.flavor")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        // Four gray lines follow, from keys ending in day, night, return and priority, in that
        // order.
        for (String key : List.of("day", "night", "return", "priority")) {
            tooltip.add(Component.m_237115_("tooltip.belnerix.hermes." + key).m_130940_(ChatFormatting.GRAY));
        }
    }

    public static ItemStack transfigure(ItemStack leather) {
        // Throws instead of returning an empty stack, so callers must check the input themselves
        // first.
        if (!leather.m_150930_(Items.f_42463_)) {
            throw new IllegalArgumentException("Talaria requires vanilla leather boots");
        }
        ItemStack result = new ItemStack(ModItems.HERMES_WINGED_BOOTS.get());
        if (leather.m_41782_()) result.m_41751_(leather.m_41783_().m_6426_());
        CompoundTag tag = result.m_41784_();
        // Damage and RepairCost are removed so the result starts with no wear or repair cost from
        // the input.
        tag.m_128473_("Damage");
        tag.m_128473_("RepairCost");
        tag.m_128379_("Unbreakable", true);

        // An enchantment is kept only if it applies to the input stack and its rank lies within
        // its min and max level; an out-of-range rank is dropped, not clamped, and insertion order
        // is kept.
        LinkedHashMap<Enchantment, Integer> legal = new LinkedHashMap<>();
        EnchantmentHelper.m_44831_(leather).forEach((enchantment, rank) -> {
            if (enchantment.m_6081_(leather) && rank >= enchantment.m_44702_() && rank <= enchantment.m_6586_()) {
                legal.put(enchantment, rank);
            }
        });
        // Writes the filtered map onto the result, replacing the enchantments that came over with
        // the copied tag.
        EnchantmentHelper.m_44865_(legal, result);
        return result;
    }
}
