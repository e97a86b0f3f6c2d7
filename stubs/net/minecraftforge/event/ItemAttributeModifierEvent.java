// Stand-in for Forge's net.minecraftforge.event.ItemAttributeModifierEvent: the attribute modifiers an item stack gives in a slot, editable.
package net.minecraftforge.event;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

public class ItemAttributeModifierEvent extends Event {
    private final ItemStack stack;
    private final EquipmentSlot slotType;
    private final Multimap<Attribute, AttributeModifier> original;
    private Multimap<Attribute, AttributeModifier> modifiable;

    public ItemAttributeModifierEvent(ItemStack stack, EquipmentSlot slotType, Multimap<Attribute, AttributeModifier> modifiers) {
        this.stack = stack;
        this.slotType = slotType;
        this.original = modifiers;
    }

    /** The modifiers as they now stand (read-only view). */
    public Multimap<Attribute, AttributeModifier> getModifiers() {
        return Multimaps.unmodifiableMultimap(modifiable == null ? original : modifiable);
    }

    private Multimap<Attribute, AttributeModifier> modifiable() {
        if (modifiable == null) modifiable = HashMultimap.create(original);
        return modifiable;
    }

    public boolean addModifier(Attribute attribute, AttributeModifier modifier) { return modifiable().put(attribute, modifier); }

    public boolean removeModifier(Attribute attribute, AttributeModifier modifier) { return modifiable().remove(attribute, modifier); }

    public ItemStack getItemStack() { return stack; }

    public EquipmentSlot getSlotType() { return slotType; }
}
