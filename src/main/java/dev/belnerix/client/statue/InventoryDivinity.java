/*
 * Draws an animated halo behind a fixed set of items in GUI slots, with one style per item.
 * beforeItem checks the capture flag, a system property and ArtifactSlotGlowProfiles, then looks
 * up the style and resolves the item's model. It passes both to InventoryHalo.draw with a pulsing
 * opacity from strength. A client reload listener empties InventoryHalo's cache, so halos are
 * rebuilt from the reloaded models.
 */
package dev.belnerix.client.statue;

import dev.belnerix.ModItems;
import dev.belnerix.client.gui.ArtifactSlotGlowProfiles;
import dev.belnerix.sacred.SacredRegistry;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class InventoryDivinity {
    /**
     * color is a packed 0xRRGGBB tint; floor and amplitude bound the opacity pulse; period is in
     * clock/50 units; motion selects the pattern case in InventoryHalo.motion.
     */
    public record Style(int color, float floor, float amplitude,
                        double period, int motion) {}

    private static final Style EX = new Style(0xddeeff, .86F, .12F, 88, 0);
    private static final Style STONE = new Style(0xffda86, .71F, .10F, 112, 1);
    private static final Style SPEAR = new Style(0xffe0a6, .57F, .095F, 96, 2);
    private static final Style BOW = new Style(0xc5e9ff, .57F, .095F, 120, 3);
    private static final Style ARES = new Style(0xffae77, .57F, .095F, 100, 4);
    private static final Style HEBE = new Style(0xceffbd, .57F, .095F, 128, 5);
    private static final Style ORACLE = new Style(0xffe3a6, .46F, .075F, 128, 6);
    private static final Style NAMELESS = new Style(0xd7d9df, .46F, .075F, 104, 7);

    /**
     * Tests the stack against each item in order, and the first match wins; null means no halo,
     * which beforeItem treats as a skip.
     */
    public static Style style(ItemStack stack) {
        if (stack.m_150930_(ModItems.IMAGINATION_KILLER_EX.get())) return EX;
        if (stack.m_150930_(SacredRegistry.OMPHALOS)) return STONE;
        if (stack.m_150930_(ModItems.ACHILLES_SPEAR.get())) return SPEAR;
        if (stack.m_150930_(ModItems.ARTEMIS_BOW.get())) return BOW;
        if (stack.m_150930_(ModItems.ARES_GAUNTLET.get())) return ARES;
        if (stack.m_150930_(ModItems.HEBE_CHALICE.get())) return HEBE;
        if (stack.m_150930_(SacredRegistry.ORACLE)) return ORACLE;
        if (stack.m_150930_(SacredRegistry.NAMELESS_ORACLE)) return NAMELESS;
        return null;
    }

    /**
     * Opacity swings between floor and floor + amplitude: for EX it is .86 at time 0, .98 at time
     * 44 and .86 again at 88.
     */
    public static float strength(Style style, double time) {
        return style.floor + style.amplitude *
                (float) (.5 - .5 * Math.cos(time * Math.PI * 2 / style.period));
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener)
                manager -> InventoryHalo.clear());
    }

    public static void beforeItem(GuiGraphics graphics, LivingEntity entity,
                                  Level level, ItemStack stack,
                                  int x, int y, int seed) {
        // The capture check stops a nested halo while InventoryHalo renders the item itself;
        // setting the property to true turns halos off.
        if (!InventoryHalo.capturing()
                && !Boolean.getBoolean(
                "belnerix.inventoryHalo.disabled")
                && !ArtifactSlotGlowProfiles.isArtifact(stack)) {
            Style style = style(stack);
            if (style == null) return;
            BakedModel model = Minecraft.m_91087_().m_91291_()
                    .m_174264_(stack, level, entity, seed);
            // Uses the same clock/50 time unit that draw uses to pick the frame, so the pulse and
            // the frame share one clock.
            InventoryHalo.draw(graphics, stack, model, style, x, y,
                    strength(style, Util.m_137550_() / 50.0));
        }
    }

    private InventoryDivinity() {}
}
