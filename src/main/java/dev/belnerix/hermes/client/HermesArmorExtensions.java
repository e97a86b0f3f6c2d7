/*
 * Supplies client rendering for the Hermes boots item: one lazily created CraftedRelicRenderer for
 * the item itself and, for the feet slot only, one of two shared HermesBootsModel instances. The
 * instance is picked by whether the stack's HermesBootsItem reports impervious(). Both live in
 * HermesBootsModel's static cached and cachedImpervious fields. They are built here on first use
 * and built again after HermesBootsModel clears them.
 */
package dev.belnerix.hermes.client;

import dev.belnerix.client.relicmodel.CraftedRelicRenderer;
import dev.belnerix.hermes.HermesBootsItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class HermesArmorExtensions implements IClientItemExtensions {
    private BlockEntityWithoutLevelRenderer itemRenderer;

    @Override
    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // Created on the first request and reused for every later call on this instance.
        if (itemRenderer == null) itemRenderer = new CraftedRelicRenderer();
        return itemRenderer;
    }

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                                                  EquipmentSlot slot,
                                                  HumanoidModel<?> original) {
        // Other slots get the vanilla model unchanged.
        if (slot != EquipmentSlot.FEET) return original;
        boolean impervious = stack.m_41720_() instanceof HermesBootsItem boots && boots.impervious();
        if (impervious) {
            if (HermesBootsModel.cachedImpervious == null) {
                HermesBootsModel.cachedImpervious = new HermesBootsModel(
                        Minecraft.m_91087_().m_167973_().m_171103_(
                                HermesBootsModel.IMPERVIOUS_LAYER), true);
            }
            // One cached model serves every wearer, so its wing angles are set for this entity
            // each time, just before it is returned.
            HermesBootsModel.cachedImpervious.prepare(entity);
            return HermesBootsModel.cachedImpervious;
        }
        if (HermesBootsModel.cached == null) {
            HermesBootsModel.cached = new HermesBootsModel(
                    Minecraft.m_91087_().m_167973_().m_171103_(
                            HermesBootsModel.LAYER));
        }
        HermesBootsModel.cached.prepare(entity);
        return HermesBootsModel.cached;
    }
}
