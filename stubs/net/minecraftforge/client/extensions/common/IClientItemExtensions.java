// Stand-in for Forge's net.minecraftforge.client.extensions.common.IClientItemExtensions: an item's client-side rendering hooks (custom renderer, armor model, hand transform).
package net.minecraftforge.client.extensions.common;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {};

    /** The extensions the item gave in initializeClient (DEFAULT when none), asked once per item. */
    static IClientItemExtensions of(Item item) {
        synchronized (Cache.BY_ITEM) {
            return Cache.BY_ITEM.computeIfAbsent(item, i -> {
                IClientItemExtensions[] given = { DEFAULT };
                i.initializeClient(e -> given[0] = e);
                return given[0];
            });
        }
    }

    static IClientItemExtensions of(ItemStack stack) { return of(stack.m_41720_()); }

    /** The renderer for items whose model says "builtin/entity" (the vanilla one by default). */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() { return Minecraft.m_91087_().m_91291_().getBlockEntityRenderer(); }

    /** The armor model to draw for the slot (the original by default). */
    default HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot, HumanoidModel<?> original) { return original; }

    /** Moves the first-person hand pose; true when done (vanilla transform skipped). */
    default boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player, HumanoidArm arm, ItemStack itemInHand, float partialTick, float equipProcess, float swingProcess) { return false; }

    /** Per-item cache for of(Item). */
    final class Cache {
        private static final Map<Item, IClientItemExtensions> BY_ITEM = new WeakHashMap<>();

        private Cache() {}
    }
}
