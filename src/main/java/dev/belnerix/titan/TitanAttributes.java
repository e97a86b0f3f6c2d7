/*
 * Adds forge-level bonuses to the attribute modifiers Forge gathers for an item stack in a slot.
 * Stacks at forge level 0 get nothing. In the main hand, the spear and the gauntlet get a flat
 * addition that grows with level. On the feet, the winged boots get a fixed toughness addition and
 * a speed modifier that multiplies the total. Fixed UUIDs make each modifier identifiable, so the
 * boots speed entry can be found and replaced instead of added twice.
 */
package dev.belnerix.titan;

import dev.belnerix.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class TitanAttributes {
    /**
     * These UUIDs must stay constant, because later code finds an existing modifier by comparing
     * UUIDs.
     */
    private static final UUID DAMAGE = UUID.fromString("98fa603e-72b9-40ce-a061-ec996cedaa20");
    private static final UUID TOUGHNESS = UUID.fromString("98fa603e-72b9-40ce-a061-ec996cedaa21");
    private static final UUID SPEED = UUID.fromString("78bb7142-6bc7-4c80-9f4b-7e017993914b");

    @SubscribeEvent
    public static void attributes(ItemAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        int level = TitanForgeLevel.level(stack);
        if (level == 0) return;
        if (event.getSlotType() == EquipmentSlot.MAINHAND) {
            // Worked values: the spear gives 6.0 at level 1 and 10.0 at level 2, and the gauntlet
            // gives 4.0 and 6.0. Any other eligible item yields 0.0 and gets no weapon modifier.
            double extra = stack.m_150930_(ModItems.ACHILLES_SPEAR.get()) ? TitanForgeLevel.value(level, 0.0, 6.0, 10.0)
                    : stack.m_150930_(ModItems.ARES_GAUNTLET.get()) ? TitanForgeLevel.value(level, 0.0, 4.0, 6.0) : 0.0;
            if (extra != 0.0) {
                event.addModifier(Attributes.f_22281_, new AttributeModifier(DAMAGE, "Titan weapon", extra, AttributeModifier.Operation.ADDITION));
            }
        }
        if (event.getSlotType() == EquipmentSlot.FEET && stack.m_150930_(ModItems.IMPERVIOUS_HERMES_WINGED_BOOTS.get())) {
            event.addModifier(Attributes.f_22285_, new AttributeModifier(TOUGHNESS, "Titan talaria toughness", 3.0, AttributeModifier.Operation.ADDITION));
            // Replace any existing boots speed modifier so it is not stacked twice
            for (AttributeModifier modifier : List.copyOf(event.getModifiers().get(Attributes.f_22279_))) {
                if (modifier.m_22209_().equals(SPEED)) event.removeModifier(Attributes.f_22279_, modifier);
            }
            // With MULTIPLY_TOTAL, 0.30 scales the final value by 1.30 after all additions; for
            // example, a total of 0.1 becomes 0.13.
            event.addModifier(Attributes.f_22279_, new AttributeModifier(SPEED, "Hermes winged boots speed", 0.30,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    private TitanAttributes() {}
}
