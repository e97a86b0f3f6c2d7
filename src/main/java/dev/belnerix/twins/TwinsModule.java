/*
 * Declares deferred registries under the "belnerix" namespace for two ranged attributes, a sound
 * event, a corpse entity type and a beneficial mob effect, and attaches them to the mod event bus
 * in register. The registry objects resolve only after that attachment and the registry events
 * that follow, so get() is valid only later. One example is the attribute-modification handler,
 * which adds both new attributes to one entity type.
 */
package dev.belnerix.twins;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class TwinsModule {
    private static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "belnerix");
    /**
     * Default 1.0, and RangedAttribute clamps any value to 0.0 through 1024.0, so a value can
     * never go negative.
     */
    public static final RegistryObject<Attribute> HEALING_RECEIVED = ATTRIBUTES.register("twins_healing_received",
            () -> new RangedAttribute("attribute.name.belnerix.twins_healing_received", 1.0, 0.0, 1024.0).m_22084_(true));
    public static final RegistryObject<Attribute> PHYSICAL_DAMAGE = ATTRIBUTES.register("twins_physical_damage",
            () -> new RangedAttribute("attribute.name.belnerix.twins_physical_damage", 1.0, 0.0, 1024.0).m_22084_(true));

    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "belnerix");
    /**
     * The registry name and the ResourceLocation path are the same string, so the sound event's id
     * matches its registry key.
     */
    public static final RegistryObject<SoundEvent> COMBO_HIT = SOUNDS.register(
            "entity.twins.combo_hit",
            () -> SoundEvent.m_262824_(
                    new ResourceLocation("belnerix", "entity.twins.combo_hit")));

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "belnerix");
    /**
     * TwinsCorpse::new is the factory the type uses to create each instance, and the builder's id
     * string repeats the registry key.
     */
    public static final RegistryObject<EntityType<TwinsCorpse>> CORPSE = ENTITIES.register(
            "twins_corpse",
            () -> EntityType.Builder.<TwinsCorpse>m_20704_(TwinsCorpse::new, MobCategory.MISC)
                    .m_20699_(3.5F, 1.1F).m_20702_(10).m_20717_(20)
                    .m_20712_("belnerix:twins_corpse"));

    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "belnerix");

    /**
     * Each modifier has its own UUID. For effect modifiers the amount is scaled by amplifier plus
     * one, and MULTIPLY_TOTAL multiplies by one plus that amount. At amplifier 0, the first three
     * attributes are doubled and the fourth is multiplied by 1.25. At amplifier 1, they become ×3
     * and ×1.5.
     */
    public static final RegistryObject<MobEffect> REVENGE = EFFECTS.register("twins_revenge", () ->
            new MobEffect(MobEffectCategory.BENEFICIAL, 0xab583a) {}
                    .m_19472_(Attributes.f_22281_, "248be2bf-9127-45f6-a02d-98d2f5a27201", 1.0D, AttributeModifier.Operation.MULTIPLY_TOTAL)
                    .m_19472_(Attributes.f_22284_, "248be2bf-9127-45f6-a02d-98d2f5a27202", 1.0D, AttributeModifier.Operation.MULTIPLY_TOTAL)
                    .m_19472_(Attributes.f_22285_, "248be2bf-9127-45f6-a02d-98d2f5a27203", 1.0D, AttributeModifier.Operation.MULTIPLY_TOTAL)
                    .m_19472_(Attributes.f_22279_, "248be2bf-9127-45f6-a02d-98d2f5a27204", 0.25D, AttributeModifier.Operation.MULTIPLY_TOTAL));

    /**
     * Call this during mod construction, before the mod bus fires its registry events. Otherwise
     * the RegistryObjects never resolve and get() fails.
     */
    public static void register(IEventBus bus) {
        ATTRIBUTES.register(bus);
        SOUNDS.register(bus);
        EFFECTS.register(bus);
        ENTITIES.register(bus);
        TwinsNetwork.init();
    }

    /**
     * Subscribed on the MOD bus because EntityAttributeModificationEvent fires there, after
     * registration, so HEALING_RECEIVED.get() and PHYSICAL_DAMAGE.get() are already bound.
     */
    @Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class PlayerAttributes {
        @SubscribeEvent
        public static void modify(EntityAttributeModificationEvent event) {
            event.add(EntityType.f_20532_, HEALING_RECEIVED.get());
            event.add(EntityType.f_20532_, PHYSICAL_DAMAGE.get());
        }
    }
}
