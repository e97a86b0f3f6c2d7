/*
 * Turns the oracle pages a player has read into bonuses: pages are counted per patron from the
 * player's persistent data. reconcile mirrors the Ares, Artemis and Hebe counts into attribute
 * modifiers, and the Achilles count becomes a chance to force a critical hit. reconcile runs on
 * login, clone, respawn, dimension change and every 20 ticks, so a change in readings takes effect
 * without any call from the code that records it. Tooltips name a page's patron blessing once the
 * item's details are known.
 */
package dev.belnerix.oracle;

import dev.belnerix.faith.FaithPatron;
import dev.belnerix.mirror.rite.RiteRules;
import dev.belnerix.narrative.ArtifactKnowledgeRegistry;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Applies read-holder blessings through stable removable modifiers. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class OracleBlessings {
    /**
     * Fixed ids let ensure find and replace its own modifier on each reconcile instead of adding
     * another; changing one would make ensure stop seeing modifiers added under the old id.
     */
    public static final UUID ARMOR_ID = UUID.fromString("ad509c65-ec56-41b0-a61d-9f570f8967f5");
    public static final UUID TOUGHNESS_ID = UUID.fromString("e40df20a-e589-41bd-a958-911e095e21e1");
    public static final UUID SPEED_ID = UUID.fromString("b85b8a9a-2d9f-4d25-a590-7f6d14e851c3");
    public static final UUID HEALTH_ID = UUID.fromString("363cf378-c774-4636-9d99-4b5846a490a2");

    public static int completedPages(Player player, FaithPatron patron) {
        // A page counts only when its id string is stored as true under readings inside the oracle
        // progress compound.
        CompoundTag readings = player.getPersistentData().m_128469_("belnerix:oracle_progress").m_128469_("readings");
        int count = 0;
        // The result ranges from zero to the number of that patron's entries in
        // FourGodOracles.PAGES.
        for (FourGodOracles.Page page : FourGodOracles.PAGES) {
            if (page.patron() == patron && readings.m_128471_(page.id().toString())) {
                count++;
            }
        }
        return count;
    }

    public static double criticalChance(Player player) {
        // Five percent per Achilles page before RiteRules.chance adjusts it; for example, three
        // pages pass 0.15.
        return RiteRules.chance(player, "oracle", completedPages(player, FaithPatron.ACHILLES) * 0.05);
    }

    public static void reconcile(ServerPlayer player) {
        if (player instanceof FakePlayer) return;
        int ares = completedPages(player, FaithPatron.ARES);
        // Ares adds a flat 2 armour and 1 toughness per page, so two pages give +4 and +2; the
        // Artemis and Hebe values are MULTIPLY_TOTAL at 0.05 per page, so four Hebe pages give 0.2
        // on health.
        ensure(player, Attributes.f_22284_, ARMOR_ID, "belnerix.oracle.ares.armor", 2.0 * ares, AttributeModifier.Operation.ADDITION);
        ensure(player, Attributes.f_22285_, TOUGHNESS_ID, "belnerix.oracle.ares.toughness", ares, AttributeModifier.Operation.ADDITION);
        ensure(player, Attributes.f_22279_, SPEED_ID, "belnerix.oracle.artemis.speed", 0.05 * completedPages(player, FaithPatron.ARTEMIS), AttributeModifier.Operation.MULTIPLY_TOTAL);
        ensure(player, Attributes.f_22276_, HEALTH_ID, "belnerix.oracle.hebe.health", 0.05 * completedPages(player, FaithPatron.HEBE), AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    private static void ensure(ServerPlayer player, Attribute attribute, UUID id, String name, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;
        AttributeModifier current = instance.m_22111_(id);
        // An identical modifier is left alone, which keeps the once-a-second reconcile from
        // removing and re-adding it; the amount must match exactly.
        if (current != null && current.m_22217_() == operation && Double.compare(current.m_22218_(), amount) == 0) {
            return;
        }
        // Replacement is remove then add; an amount of zero, as with no pages, leaves no modifier,
        // so losing every page removes the bonus.
        if (current != null) instance.m_22120_(id);
        if (amount > 0) instance.m_22125_(new AttributeModifier(id, name, amount, operation));
    }

    /**
     * LOW priority lets higher-priority handlers decide first; any result they set other than
     * DEFAULT is kept, because the check below returns early.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void critical(CriticalHitEvent event) {
        // Only a swing by a real, non-m_5833_ ServerPlayer against a living target that is not
        // already a vanilla critical qualifies, and only when m_36403_(0.5F) is above 0.9.
        if (!(event.getEntity() instanceof ServerPlayer player) || player instanceof FakePlayer
                || player.m_5833_() || !(event.getTarget() instanceof LivingEntity) || event.isVanillaCritical()
                || event.getResult() != Event.Result.DEFAULT || player.m_36403_(0.5F) <= 0.9F) {
            return;
        }
        double chance = criticalChance(player);
        // A chance of zero skips the roll; otherwise the player's own random source decides.
        if (chance > 0 && player.m_217043_().m_188501_() < chance) {
            // The multiplier is raised to at least 1.5 before RiteRules.criticalMultiplier adjusts
            // it, and ALLOW forces the hit to count as critical.
            event.setDamageModifier(RiteRules.criticalMultiplier(player, Math.max(1.5F, event.getDamageModifier())));
            event.setResult(Event.Result.ALLOW);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) reconcile(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void clone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) reconcile(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) reconcile(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) reconcile(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs in the END phase and only on ticks where f_19797_ is a multiple of 20.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player && player.f_19797_ % 20 == 0) {
            reconcile(player);
        }
    }

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        if (!ArtifactKnowledgeRegistry.detailsKnown(event.getEntity(), event.getItemStack())) return;
        OracleEntry entry = OracleEntries.get(event.getItemStack());
        // Only items whose oracle entry matches a FourGodOracles page get a blessing line; other
        // oracle items and plain items add nothing.
        FourGodOracles.Page page = entry == null ? null : FourGodOracles.get(entry.oracleId());
        if (page == null) return;
        // The switch has no default, so each FaithPatron constant needs a case here.
        String key = switch (page.patron()) {
            case ARTEMIS -> "tooltip.belnerix.oracle_blessing.artemis";
            case ARES -> "tooltip.belnerix.oracle_blessing.ares";
            case ACHILLES -> "tooltip.belnerix.oracle_blessing.achilles";
            case HEBE -> "tooltip.belnerix.oracle_blessing.hebe";
        };
        event.getToolTip().add(Component.m_237115_(key).m_130940_(ChatFormatting.GOLD));
    }

    private OracleBlessings() {
    }
}
