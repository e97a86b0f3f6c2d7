/*
 * Registers the pegasus entity type and its attribute set with Forge under the belnerix namespace.
 * register must receive the mod event bus during setup. It attaches the deferred entity register
 * and initialises the network and forge-ritual parts, and the annotated attributes handler then
 * supplies attributes for the registered type.
 */
package dev.belnerix.pegasus;

import dev.belnerix.forge.ForgeRitual;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PegasusModule {
   public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "belnerix");
   public static final RegistryObject<EntityType<PegasusEntity>> PEGASUS = ENTITIES.register("pegasus_afterimage", () -> EntityType.Builder.m_20704_(PegasusEntity::new, MobCategory.MISC).m_20699_(1.3f, 2.15f).m_20702_(12).m_20717_(1).m_20719_().m_20712_("belnerix:pegasus_afterimage"));
   public static void register(IEventBus bus) { ENTITIES.register(bus); PegasusNetwork.init(); ForgeRitual.init(); }
   /**
    * PEGASUS.get() works here because this event fires after the deferred register has created the
    * entity type.
    */
   @SubscribeEvent public static void attributes(EntityAttributeCreationEvent event) { event.put(PEGASUS.get(), Mob.m_21552_().m_22268_(Attributes.f_22276_, 20).m_22268_(Attributes.f_22279_, 0.675).m_22268_(Attributes.f_22284_, 0).m_22268_(Attributes.f_22285_, 0).m_22268_(Attributes.f_22278_, 0).m_22265_()); }
   private PegasusModule() {}
}
