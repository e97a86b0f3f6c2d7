/*
 * Builds the ritual artifact entity type when the mod bus fires RegisterEvent for entity types,
 * and stores it in ITEM_ENTITY. The type creates ArtifactItemEntity through its constructor in the
 * MISC category with a 0.25 by 0.25 box. ITEM_ENTITY is null until that event has run.
 */
package dev.belnerix.statue;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "belnerix",
    bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ArtifactRitualRegistry
{
    public static EntityType<ArtifactItemEntity> ITEM_ENTITY;

    private ArtifactRitualRegistry()
    {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event)
    {
        event.register(ForgeRegistries.Keys.ENTITY_TYPES, helper ->
        {
            ITEM_ENTITY = EntityType.Builder
                .<ArtifactItemEntity>m_20704_(ArtifactItemEntity::new,
                    MobCategory.MISC)
                .m_20699_(0.25F, 0.25F).m_20702_(10).m_20717_(1)
                .m_20719_().m_20712_("belnerix:ritual_artifact");
            helper.register(StatueRegistry.id("ritual_artifact"), ITEM_ENTITY);
        });
    }
}
