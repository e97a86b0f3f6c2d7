package dev.belnerix;

import dev.belnerix.entity.SwordWaveEntity;
import dev.belnerix.sanctuary.gateway.GatewayEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Builders run inside the suppliers, so entity types are created when the registry fires rather
 * than at class load.
 */
public final class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "belnerix");

    /**
     * MISC keeps this type out of the creature spawn categories. The final id string repeats the
     * registered name and must change with it.
     */
    public static final RegistryObject<EntityType<SwordWaveEntity>> SWORD_WAVE =
            ENTITIES.register("sword_wave", () -> EntityType.Builder
                    .<SwordWaveEntity>m_20704_(SwordWaveEntity::new, MobCategory.MISC)
                    .m_20699_(0.8F, 0.8F)
                    .m_20702_(4)
                    .m_20717_(1)
                    .m_20698_()
                    .m_20716_()
                    .m_20719_()
                    .m_20712_("belnerix:sword_wave"));

    /**
     * As with SWORD_WAVE, the id string passed at the end must match the name "sanctuary_gateway".
     */
    public static final RegistryObject<EntityType<GatewayEntity>> SANCTUARY_GATEWAY =
            ENTITIES.register("sanctuary_gateway", () -> EntityType.Builder
                    .<GatewayEntity>m_20704_(GatewayEntity::new, MobCategory.MISC)
                    .m_20699_(3.8F, 4.9F)
                    .m_20702_(12)
                    .m_20717_(5)
                    .m_20719_()
                    .m_20698_()
                    .m_20712_("belnerix:sanctuary_gateway"));

    private ModEntities() {
    }
}
