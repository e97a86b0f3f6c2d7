// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent: an equipment slot's stack changed.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class LivingEquipmentChangeEvent extends LivingEvent {
    private final EquipmentSlot slot;
    private final ItemStack to;

    /**
     * The from stack is not kept, so there is no getFrom, unlike Forge's event.
     */
    public LivingEquipmentChangeEvent(LivingEntity entity, EquipmentSlot slot, ItemStack from, ItemStack to) {
        super(entity);
        this.slot = slot;
        this.to = to;
    }

    public EquipmentSlot getSlot() { return slot; }

    public ItemStack getTo() { return to; }
}
