// Stand-in for Minecraft's net.minecraft.world.item.ArmorItem: wearable armour giving armour, toughness and knockback resistance in its slot.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.UUID;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class ArmorItem extends Item {
    public enum Type {
        HELMET(EquipmentSlot.HEAD, "845DB27C-C624-495F-8C9F-6020A9A58B6B"),
        CHESTPLATE(EquipmentSlot.CHEST, "D8499B04-0E66-4726-AB29-64469D734E0D"),
        LEGGINGS(EquipmentSlot.LEGS, "9F3D476D-C118-4544-8365-64846904B48E"),
        BOOTS(EquipmentSlot.FEET, "2AD3F246-FEE1-4E67-B886-69FD380BB150");

        private final EquipmentSlot slot;
        final UUID modifierId;

        Type(EquipmentSlot slot, String uuid) {
            this.slot = slot;
            this.modifierId = UUID.fromString(uuid);
        }

        public EquipmentSlot m_266308_() { return slot; }
    }

    protected final ArmorMaterial f_40380_;
    protected final Type f_265916_;
    private final Multimap<Attribute, AttributeModifier> modifiers;

    /**
     * Unlike Minecraft, no dispenser behaviour is registered, so a dispenser does not put this
     * armour on an entity in front of it.
     */
    public ArmorItem(ArmorMaterial material, Type type, Item.Properties properties) {
        super(properties.maxDamage > 0 ? properties : durability(properties, material.m_266425_(type)));
        this.f_40380_ = material;
        this.f_265916_ = type;
        ImmutableMultimap.Builder<Attribute, AttributeModifier> b = ImmutableMultimap.builder();
        b.put(Attributes.f_22284_, new AttributeModifier(type.modifierId, "Armor modifier", material.m_7366_(type), AttributeModifier.Operation.ADDITION));
        b.put(Attributes.f_22285_, new AttributeModifier(type.modifierId, "Armor toughness", material.m_6651_(), AttributeModifier.Operation.ADDITION));
        if (material.m_6649_() > 0) {
            b.put(Attributes.f_22278_, new AttributeModifier(type.modifierId, "Armor knockback resistance", material.m_6649_(), AttributeModifier.Operation.ADDITION));
        }
        this.modifiers = b.build();
    }

    private static Item.Properties durability(Item.Properties p, int damage) {
        p.maxDamage = damage;
        if (damage > 0) p.maxStackSize = 1;
        return p;
    }

    @Override public int m_6473_() { return f_40380_.m_6646_(); }

    /** Equipable.swapWithEquipmentSlot: the used piece goes to its slot, what was worn there comes to the hand. */
    @Override
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_7203_(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        EquipmentSlot slot = f_265916_.m_266308_();
        ItemStack worn = player.m_6844_(slot);
        // No item-used statistic is awarded on a swap here, unlike Minecraft.
        if (ItemStack.m_41728_(held, worn)) return net.minecraft.world.InteractionResultHolder.m_19100_(held);
        ItemStack back = worn.m_41619_() ? held : clearedCopy(worn);
        player.m_8061_(slot, clearedCopy(held));
        return net.minecraft.world.InteractionResultHolder.m_19092_(back, level.f_46443_);
    }

    private static ItemStack clearedCopy(ItemStack stack) {
        ItemStack copy = stack.m_41777_();
        stack.m_41764_(0);
        return copy;
    }

    @Override public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return slot == f_265916_.m_266308_() ? modifiers : super.m_7167_(slot);
    }
}
