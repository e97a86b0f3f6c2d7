/*
 * Supplies Forge's client item hooks for the crown: a lazily created item renderer, and a
 * replacement armor model used only when the crown is worn in the head slot.
 */
package dev.belnerix.crown.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/** Client rendering of the Seeker's Crown: the item renderer, and the crown model on the head. */
public final class CrownExtensions implements IClientItemExtensions {
    private BlockEntityWithoutLevelRenderer itemRenderer;

    @Override
    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // Created on the first request and then reused, so every later call returns the same
        // renderer instance.
        if (itemRenderer == null) itemRenderer = new CrownItemRenderer();
        return itemRenderer;
    }

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                                                  EquipmentSlot slot, HumanoidModel<?> original) {
        // Any other slot gets the vanilla model unchanged; for the head, CrownModel.prepare is
        // given the wearer each time the model is asked for.
        return slot == EquipmentSlot.HEAD ? CrownModel.prepare(entity) : original;
    }
}
