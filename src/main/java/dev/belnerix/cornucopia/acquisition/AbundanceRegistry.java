/*
 * Registers AbundanceGiftEntity's entity type as belnerix:abundance_gift during the mod-bus
 * RegisterEvent and keeps it in GIFT.
 */
package dev.belnerix.cornucopia.acquisition;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AbundanceRegistry {
    /**
     * Null until this registration runs; AmaltheaRitual builds reward gifts from it, so none can
     * be spawned before then.
     */
    public static EntityType<AbundanceGiftEntity> GIFT;

    @SubscribeEvent public static void register(RegisterEvent event) {
        event.register(ForgeRegistries.Keys.ENTITY_TYPES, h -> {
            GIFT = EntityType.Builder.<AbundanceGiftEntity>m_20704_(AbundanceGiftEntity::new, MobCategory.MISC)
                    .m_20699_(0.30f, 0.40f).m_20702_(8).m_20717_(2).m_20719_()
                    .m_20712_("belnerix:abundance_gift");
            // The key here repeats the id string given to the builder.
            h.register(new ResourceLocation("belnerix", "abundance_gift"), GIFT);
        });
    }
    private AbundanceRegistry() {}
}
