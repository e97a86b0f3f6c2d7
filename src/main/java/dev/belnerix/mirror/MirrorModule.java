/*
 * Declares the mirror item, the shade entity type and four sounds in deferred registers, and
 * register wires them to the mod event bus. register must run with that bus for the entries to
 * exist. It also initializes MirrorNetwork and supplies the shade's attribute set when entity
 * attributes are created.
 */
package dev.belnerix.mirror;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class MirrorModule {
    /**
     * Every register uses the belnerix namespace, matching the ResourceLocations built in
     * MirrorDamage and for sounds.
     */
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS,
            "belnerix");
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(
            ForgeRegistries.ENTITY_TYPES, "belnerix");
    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(
            ForgeRegistries.SOUND_EVENTS, "belnerix");

    /**
     * Registered with MirrorItem::new as a supplier, so the item is constructed when the registry
     * fires rather than at class load.
     */
    public static final RegistryObject<Item> MIRROR = ITEMS.register("dionysus_shattered_mirror",
            MirrorItem::new);
    /**
     * The shade is a MISC-category entity with a 0.6 by 1.8 box, and the string passed to the
     * final build call matches the registered id under the belnerix namespace.
     */
    public static final RegistryObject<EntityType<MirrorShade>> SHADE =
            ENTITIES.register("dionysus_mirror_shade", () ->
                    EntityType.Builder.<MirrorShade>m_20704_(MirrorShade::new, MobCategory.MISC)
                            .m_20699_(0.6F, 1.8F).m_20702_(12).m_20717_(1)
                            .m_20698_()
                            .m_20712_("belnerix:dionysus_mirror_shade"));

    public static final RegistryObject<SoundEvent> CAPTURE = sound("capture");
    public static final RegistryObject<SoundEvent> RELEASE = sound("release");
    public static final RegistryObject<SoundEvent> BREAK = sound("shatter");
    public static final RegistryObject<SoundEvent> SWORD = sound("sword");

    /**
     * The registry name and the sound location are both shattered_mirror.<name>. For example,
     * BREAK becomes belnerix:shattered_mirror.shatter.
     */
    private static RegistryObject<SoundEvent> sound(String name) {
        return SOUNDS.register("shattered_mirror." + name, () -> SoundEvent.m_262824_(
                new ResourceLocation("belnerix", "shattered_mirror." + name)));
    }

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        ENTITIES.register(bus);
        SOUNDS.register(bus);
        MirrorNetwork.init();

        // SHADE.get() is called only inside the listener, after the entity registry has filled it;
        // calling it directly at register time would be too early.
        bus.addListener((EntityAttributeCreationEvent event) ->
                event.put(SHADE.get(), MirrorShade.attributes().m_22265_()));
    }

    private MirrorModule() {}
}
