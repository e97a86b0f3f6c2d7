/*
 * Draws cooldown overlays on the inventory icons of five mod items. clock turns a stack into
 * remaining ticks and a fixed full length, taking the remaining count from each item's own
 * client-side cooldown source. register attaches one decorator per item that turns that pair into
 * a filled area plus a seconds label. A stack with no ticks left gets no overlay. The lyre gets a
 * thin bar along its bottom edge in its own colour, where the other items get a shade that rises
 * from the bottom.
 */
package dev.belnerix.mirror.client;

import dev.belnerix.ModItems;
import dev.belnerix.cornucopia.CornucopiaData;
import dev.belnerix.cornucopia.CornucopiaText;
import dev.belnerix.mirror.MirrorModule;
import dev.belnerix.orpheus.OrpheusModule;
import dev.belnerix.orpheus.client.LyreCooldownView;
import dev.belnerix.relics.RelicStatusNetwork;
import dev.belnerix.relics.client.RelicFeedback;
import dev.belnerix.thyrsus.ThyrsusText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterItemDecorationsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ItemCooldownDisplay {
    /**
     * Remaining ticks and the full cooldown length they are measured against. total is the divisor
     * of the fill fraction, so it must stay above zero.
     */
    public record Clock(int ticks, int total) {}

    /**
     * Picks the cooldown source by item, and the first matching check wins. The cornucopia's full
     * length depends on its stored mode: 200 ticks when harvest is set, 600 otherwise. Any other
     * stack gets (0, 1), which the decorator treats as idle.
     */
    public static Clock clock(ItemStack stack) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (stack.m_150930_(MirrorModule.MIRROR.get())) return new Clock(MirrorCooldownView.remaining(), 1200);
        if (stack.m_150930_(ModItems.THYRSUS.get())) return new Clock(ThyrsusText.remaining(player), 600);
        if (stack.m_150930_(ModItems.CORNUCOPIA.get())) {
            boolean harvest = CornucopiaData.harvest(stack);
            return new Clock(CornucopiaText.remaining(player, harvest), harvest ? 200 : 600);
        }
        if (stack.m_150930_(ModItems.MOON_CHASING_EYE.get())) {
            RelicStatusNetwork.Status status = RelicFeedback.status();
            // If no relic status has arrived yet, the eye reads as ready instead of failing on
            // null.
            return new Clock(status == null ? 0 : RelicFeedback.remaining(status.eyeTicks()), 100);
        }
        if (stack.m_150930_(OrpheusModule.LYRE.get())) return new Clock(LyreCooldownView.remaining(), 1200);
        return new Clock(0, 1);
    }

    @SubscribeEvent
    public static void register(RegisterItemDecorationsEvent event) {
        // All five items share the same decorator body, and clock identifies the item again for
        // each stack.
        for (Item item : new Item[]{MirrorModule.MIRROR.get(), ModItems.THYRSUS.get(), ModItems.CORNUCOPIA.get(), ModItems.MOON_CHASING_EYE.get(), OrpheusModule.LYRE.get()})
            event.register(item, (graphics, font, stack, x, y) -> {
                Clock time = clock(stack);
                // Idle stacks return here before the pose is touched, so nothing needs undoing.
                if (time.ticks() <= 0) return false;
                // Fill size in pixels is the fraction of 16 rounded up and clamped to 1..16. With
                // 300 of 1200 ticks left, 16*300/1200 = 4 pixels. Any positive remainder shows at
                // least one pixel, and ticks above total cannot spill past the 16-pixel slot.
                int height = Mth.m_14045_(Mth.m_14167_(16F * time.ticks() / time.total()), 1, 16);
                // Seconds are rounded up at 20 ticks per second: 21 ticks gives (21+19)/20 = 2,
                // and 1 tick still shows 1.
                String text = Integer.toString((time.ticks() + 19) / 20);
                graphics.m_280168_().m_85836_();
                try {
                    boolean passive = stack.m_150930_(OrpheusModule.LYRE.get());
                    // Lifts the overlay 200 units forward in depth so it draws over the item
                    // model.
                    graphics.m_280168_().m_252880_(0F, 0F, 200F);
                    // Lyre: a dark two-pixel track across the bottom, then a bar whose width uses
                    // the same rounding and clamp as height. Every other item gets a translucent
                    // white block rising height pixels from the bottom edge.
                    if (passive) {
                        graphics.m_280509_(x, y + 14, x + 16, y + 16, 0xB0201630);
                        graphics.m_280509_(x, y + 14, x + Mth.m_14045_(Mth.m_14167_(16F * time.ticks() / time.total()), 1, 16), y + 16, 0xFFE0A7FF);
                    } else graphics.m_280509_(x, y + 16 - height, x + 16, y + 16, 0x70FFFFFF);
                    // Right-aligns the label against the slot edge using the text width times the
                    // 0.6 scale applied next. The lyre's label sits at the top of the slot and the
                    // others 10 pixels down.
                    graphics.m_280168_().m_252880_(x + 16 - font.m_92895_(text) * 0.6F, y + (passive ? 0 : 10), 1F);
                    graphics.m_280168_().m_85841_(0.6F, 0.6F, 1F);
                    graphics.m_280056_(font, text, 0, 0, passive ? 0xFFE0A7FF : 0xFFFFFFFF, true);
                } finally {
                    graphics.m_280168_().m_85849_();
                }
                return true;
            });
    }

    private ItemCooldownDisplay() {}
}
