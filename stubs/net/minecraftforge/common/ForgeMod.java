// Stand-in for Forge's net.minecraftforge.common.ForgeMod: Forge's own content, here the reach attributes players get.
package net.minecraftforge.common;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.EventListenerHelper;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "forge");
    public static final RegistryObject<Attribute> BLOCK_REACH = ATTRIBUTES.register("block_reach", () -> new RangedAttribute("forge.block_reach", 4.5D, 0.0D, 1024.0D));
    public static final RegistryObject<Attribute> ENTITY_REACH = ATTRIBUTES.register("entity_reach", () -> new RangedAttribute("forge.entity_reach", 3.0D, 0.0D, 1024.0D));

    /** Host hook (Forge constructs its own mod): registers the attributes on the bus that fires registry events and gives them to players. */
    public ForgeMod(IEventBus modEventBus) {
        ATTRIBUTES.register(modEventBus);
        EventListenerHelper.getListenerList(EntityAttributeModificationEvent.class).add(modEventBus, EntityAttributeModificationEvent.class, EventPriority.NORMAL, false, e -> {
            EntityAttributeModificationEvent event = (EntityAttributeModificationEvent) e;
            event.add(EntityType.f_20532_, BLOCK_REACH.get());
            event.add(EntityType.f_20532_, ENTITY_REACH.get());
        });
    }
}
