/*
 * Applies fixed protections to each entity that BossRegistry recognizes. Attacks are cancelled for
 * the damage types listed in immune, and fall and knockback events are always cancelled. On each
 * server tick, the Attributes.f_22278_ value is forced back to 1.0, bosses that cannot burn are
 * passed to m_20095_ when m_6060_ is true, and the BossCore presentation of PathfinderMob bosses
 * is observed.
 */
package dev.belnerix.bosscore;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class BossEnvironment {
    private BossEnvironment() {}

    /**
     * Returns false for any entity without a definition. For bosses, the tag and the two listed
     * types always match, while the third type matches only when canBurn is false.
     */
    public static boolean immune(LivingEntity entity, DamageSource source) {
        var definition = BossRegistry.get(entity);
        return definition != null && (source.m_269533_(DamageTypeTags.f_268549_)
            || source.m_276093_(DamageTypes.f_268612_) || source.m_276093_(DamageTypes.f_268722_)
            || !definition.canBurn() && source.m_276093_(DamageTypes.f_268468_));
    }

    /**
     * HIGHEST priority cancels the attack before lower-priority listeners handle it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingAttackEvent event) { if (immune(event.getEntity(), event.getSource())) event.setCanceled(true); }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fall(LivingFallEvent event) { if (BossRegistry.isBoss(event.getEntity())) event.setCanceled(true); }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void knockback(LivingKnockBackEvent event) { if (BossRegistry.isBoss(event.getEntity())) event.setCanceled(true); }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Ticks where the level's f_46443_ flag is set do nothing.
        if (entity.m_9236_().f_46443_) return;
        var definition = BossRegistry.get(entity);
        if (definition == null) return;
        AttributeInstance attribute = entity.m_21051_(Attributes.f_22278_);
        // The value is written only when it differs: 0.6 is set to 1.0, while 1.0 is left as it
        // is.
        if (attribute != null && attribute.m_22115_() != 1.0D) attribute.m_22100_(1.0D);
        if (!definition.canBurn() && entity.m_6060_()) entity.m_20095_();
        // Only PathfinderMob bosses have a BossCore to update.
        if (entity instanceof PathfinderMob mob) BossCore.of(mob).observePresentation();
    }
}
