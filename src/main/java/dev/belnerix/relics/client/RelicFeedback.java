/*
 * Shows live relic state in item tooltips on the client, using status packets that the network
 * layer passes to receive. The latest status is cached with the level and time it arrived;
 * status() drops it once the level changes or the owner no longer matches. remaining turns a tick
 * count from that packet into ticks still left, counting time since it arrived. tooltip runs last
 * on each tooltip event and adds one or two state lines for four relic items, but only when the
 * viewer knows the item's details.
 */
package dev.belnerix.relics.client;

import dev.belnerix.ModItems;
import dev.belnerix.narrative.ArtifactKnowledgeRegistry;
import dev.belnerix.narrative.MythicTooltipStyle;
import dev.belnerix.orionextras.MoonRelicItem;
import dev.belnerix.relics.RelicItems;
import dev.belnerix.relics.RelicStatusNetwork;
import dev.belnerix.titan.TitanForgeLevel;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class RelicFeedback {
    /**
     * Latest status for the local player, or null before any packet arrives; valid only together
     * with level and received.
     */
    private static RelicStatusNetwork.Status status;
    /**
     * level holds the level object current when the status arrived and is compared by identity;
     * received is that level's time at arrival.
     */
    private static Object level; private static long received;

    public static void receive(RelicStatusNetwork.Status value) {
        var mc = Minecraft.m_91087_();
        // Packets for another player are dropped, as are any that arrive with no level or player
        // loaded, so the cache only ever holds the local player's own status.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_20148_().equals(value.owner())) return;
        status = value; level = mc.f_91073_; received = mc.f_91073_.m_46467_();
    }

    /**
     * Returns the cached status only while the same level object is loaded and the player's UUID
     * still matches its owner, so a status from a previous world or level reads as null.
     */
    public static RelicStatusNetwork.Status status() {
        var mc = Minecraft.m_91087_();
        return mc.f_91073_ == level && mc.f_91074_ != null && status != null
            && mc.f_91074_.m_20148_().equals(status.owner()) ? status : null;
    }

    /**
     * Counts down from the packet's tick value by the time elapsed since it arrived. For example,
     * 100 ticks received at time 1000 and read at 1030 give 70. A negative elapsed time counts as
     * 0, the result never drops below 0, and with no status it is 0.
     */
    public static int remaining(int ticks) {
        var mc = Minecraft.m_91087_();
        return status() == null ? 0 : (int) Math.max(0, ticks - Math.max(0, mc.f_91073_.m_46467_() - received));
    }

    /**
     * Formats a fraction as a whole-number percent, e.g. 0.3 becomes "30".
     */
    private static String percent(double value) { return String.format(Locale.ROOT, "%.0f", value * 100.0D); }

    /**
     * Converts ticks to seconds at 20 ticks per second with one decimal, e.g. 50 becomes "2.5".
     */
    private static String seconds(int ticks) { return String.format(Locale.ROOT, "%.1f", ticks / 20.0D); }

    /**
     * Splits the translated text on newlines and adds each part as its own literal line in the
     * colour 0xADB7C9.
     */
    private static void description(List<Component> lines, String key) {
        for (var line : Component.m_237115_(key).getString().split("\n"))
            lines.add(Component.m_237113_(line).m_130938_(style -> style.m_178520_(0xADB7C9)));
    }

    /**
     * Lowest priority, so these lines come after those added by other handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        var lines = event.getToolTip();
        var state = status();
        // Nothing is shown until the viewer knows the item's details; this check runs before the
        // item type is checked.
        if (!ArtifactKnowledgeRegistry.detailsKnown(event.getEntity(), stack)) return;
        if (!stack.m_150930_(RelicItems.SEAL) && !stack.m_150930_(ModItems.MOON_CHASING_EYE.get()) && !stack.m_150930_(RelicItems.FATE_RING)
            && !stack.m_150930_(RelicItems.MOUNTAIN_BONE)) return;
        // Every line added below uses the item's muted palette colour.
        int color = MythicTooltipStyle.palette(stack).muted();
        if (stack.m_150930_(RelicItems.SEAL) && state != null) {
            int time = remaining(state.sealTicks());
            // Stacks count only while the seal timer is still running and bit 0 of carried is set;
            // otherwise 0 is shown.
            int stacks = time > 0 && (state.carried() & 1) != 0 ? state.stacks() : 0;
            // The bonus is stacks times 10, or times 20 at forge level 1 or higher, capped at 80,
            // or at 100 for level 2. For example, 5 stacks at level 1 give min(80, 100) = 80.
            lines.add(Component.m_237110_("tooltip.belnerix.power.seal.state", stacks,
                Math.min(TitanForgeLevel.level(stack) == 2 ? 100 : 80, stacks * (TitanForgeLevel.level(stack) > 0 ? 20 : 10)),
                seconds(time)).m_130938_(style -> style.m_178520_(color)));
        } else if (stack.m_150930_(ModItems.MOON_CHASING_EYE.get())) {
            // The mode line shows even without a status, since it depends only on the stack; the
            // cooldown line after it needs a status.
            lines.add(Component.m_237110_("message.belnerix.eye.mode", Component.m_237115_(MoonRelicItem.hounds(stack)
                ? "power.belnerix.eye.hounds" : "power.belnerix.eye.moon")).m_130938_(style -> style.m_178520_(color)));
            if (state != null) lines.add(Component.m_237110_("tooltip.belnerix.power.cooldown", seconds(remaining(state.eyeTicks())))
                .m_130938_(style -> style.m_178520_(color)));
        } else if (stack.m_150930_(RelicItems.FATE_RING) && state != null) {
            // An empty bound name picks the "none" text; otherwise the name is shown with a loaded
            // or unavailable note based on accessible.
            Component text = state.bound().isEmpty() ? Component.m_237115_("tooltip.belnerix.power.fate.none")
                : Component.m_237110_("tooltip.belnerix.power.fate.target", Component.m_237113_(state.bound()), Component
                    .m_237115_(state.accessible() ? "tooltip.belnerix.power.fate.loaded" : "tooltip.belnerix.power.fate.unavailable"));
            lines.add(text.m_6881_().m_130938_(style -> style.m_178520_(color)));
        } else if (stack.m_150930_(RelicItems.MOUNTAIN_BONE) && state != null) {
            // Reduction applies only when bit 1 of carried is set and resistance is at least 1.0.
            // At forge level 1 or higher it is a flat 0.30; otherwise it is resistance times 0.20,
            // capped at 1.0. For example, resistance 2.0 gives 0.40, shown as "40".
            double reduction = (state.carried() & 2) != 0 && state.resistance() >= 1.0
                ? TitanForgeLevel.level(stack) > 0 ? 0.30D : Math.min(1.0D, state.resistance() * 0.20D) : 0.0D;
            lines.add(Component.m_237110_("tooltip.belnerix.power.bone.state", percent(state.resistance()),
                percent(state.attack()), percent(reduction)).m_130938_(style -> style.m_178520_(color)));
        }
    }

    private RelicFeedback() {}
}
