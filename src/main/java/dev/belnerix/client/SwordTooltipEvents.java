/*
 * Restyles the mod's item tooltips on the client through Forge events. openingLore finds a known
 * translated quote or subtitle on the second line and repaints it character by character in an
 * accent-to-cream gradient. tooltip recolours the name line of the bow, spear and sword. On the
 * render side, wrapProse caps the wrap width and colors sets the panel and border gradients.
 * fitTallTooltip redraws, scaled down, any of the mod's tooltips that would overflow the screen.
 * Both text handlers skip items that have an artifact knowledge form.
 */
package dev.belnerix.client;

import dev.belnerix.AchillesSpearItem;
import dev.belnerix.ArtemisBowItem;
import dev.belnerix.BowLore;
import dev.belnerix.ModItems;
import dev.belnerix.SpearLore;
import dev.belnerix.SwordLore;
import dev.belnerix.faith.FaithProofItem;
import dev.belnerix.narrative.ArtifactKnowledgeRegistry;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector2ic;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class SwordTooltipEvents {
    private SwordTooltipEvents() {
    }

    /**
     * Lowest priority lets other listeners finish the text first. Only a line that exactly equals
     * the translation of the item's opening key is restyled, so a changed or differently worded
     * second line is left alone.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void openingLore(ItemTooltipEvent event) {
        if (ArtifactKnowledgeRegistry.form(event.getItemStack()) != null) {
            return;
        }
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(event.getItemStack().m_41720_());
        if (itemId == null || !"belnerix".equals(itemId.m_135827_()) || event.getToolTip().size() < 2) {
            return;
        }
        String key = openingKey(event.getItemStack(), itemId.m_135815_());
        if (key == null) {
            return;
        }

        Component rendered = event.getToolTip().get(1);
        String source = rendered.getString();
        if (source.isBlank() || !source.equals(Component.m_237115_(key).getString())) {
            return;
        }
        int accent = openingAccent(itemId.m_135815_());
        MutableComponent styled = Component.m_237113_("✦  ").m_130938_(style -> style.m_178520_(0xE5CE98));
        // Works on code points so that characters outside the basic plane are not split across two
        // components.
        int[] characters = source.codePoints().toArray();
        for (int index = 0; index < characters.length; index++) {
            // This is the position along the text, from 0 to 1: the gradient runs from the accent
            // to cream at the middle and back to the accent. With five characters the steps are 0,
            // 0.25, 0.5, 0.75 and 1, so both ends take the accent. A single character sits at 0.5
            // and is pure cream.
            double local = characters.length < 2 ? 0.5D : (double) index / (characters.length - 1);
            int color = local < 0.5D
                    ? blend(accent, 0xFFF1D0, local * 2.0D)
                    : blend(0xFFF1D0, accent, (local - 0.5D) * 2.0D);
            styled.m_7220_(Component.m_237113_(new String(Character.toChars(characters[index]))).m_130938_(style -> style.m_178520_(color).m_131136_(true).m_131155_(true)));
        }
        event.getToolTip().set(1, styled.m_7220_(Component.m_237113_("  ✦").m_130938_(style -> style.m_178520_(0xE5CE98))));
        // When the next line has text, a new component is inserted at index 2 to separate it from
        // the restyled line; if that line already reads blank, nothing is added.
        if (event.getToolTip().size() > 2 && !event.getToolTip().get(2).getString().isBlank()) {
            event.getToolTip().add(2, Component.m_237119_());
        }
    }

    /**
     * Maps an item to the translation key its opening line must match, or to null when it has
     * none. Faith proofs build the key from their patron id, and other items go by registry path.
     * The four temple blueprints share one pattern, so ares_temple_blueprint gives
     * item.belnerix.ares_temple_blueprint.subtitle.
     */
    private static String openingKey(ItemStack stack, String path) {
        ArtifactKnowledgeRegistry.Form knowledge = ArtifactKnowledgeRegistry.form(stack);
        if (knowledge != null) {
            return knowledge.identity();
        }
        if (stack.m_41720_() instanceof FaithProofItem proof) {
            return "tooltip.belnerix.faith." + proof.patron.id + ".patron";
        }
        return switch (path) {
            case "moon_hunt_string" -> "tooltip.belnerix.moon_hunt_string.quote";
            case "bronze_giant_shackle" -> "tooltip.belnerix.bronze_giant_shackle.quote";
            case "unbreakable_bone" -> "tooltip.belnerix.unbreakable_bone.quote";
            case "castalian_spring_blueprint" -> "tooltip.belnerix.castalia.subtitle";
            case "kyknos_afterimage_spawn_egg" -> "tooltip.belnerix.spawn_egg.kyknos.quote";
            case "orion_spawn_egg" -> "tooltip.belnerix.spawn_egg.orion.quote";
            case "alo_afterimage_spawn_egg" -> "tooltip.belnerix.spawn_egg.alo_afterimage.quote";
            case "ade_afterimage_spawn_egg" -> "tooltip.belnerix.spawn_egg.ade_afterimage.quote";
            case "achilles_temple_blueprint", "artemis_temple_blueprint", "ares_temple_blueprint", "hebe_temple_blueprint" ->
                    "item.belnerix." + path + ".subtitle";
            case "oracle", "nameless_oracle" -> "tooltip.belnerix.oracle." + path;
            default -> null;
        };
    }

    /**
     * The first match wins, so order matters: the two afterimage eggs are tested before the name
     * checks, and ares_temple_blueprint takes the ares colour. Any path that matches no check gets
     * the final colour.
     */
    private static int openingAccent(String path) {
        if (path.equals("alo_afterimage_spawn_egg")) return 0xD7A092;
        if (path.equals("ade_afterimage_spawn_egg")) return 0xA7BDD7;
        if (path.contains("ares") || path.equals("proof_of_war")) return 0xEEA68A;
        if (path.contains("hebe") || path.equals("proof_of_vitality")) return 0xB7D58C;
        if (path.contains("achilles") || path.equals("proof_of_valor")) return 0xE7B965;
        if (path.contains("artemis") || path.contains("moon") || path.contains("orion") || path.equals("proof_of_serenity")) return 0xA7C7FF;
        if (path.equals("omphalos")) return 0xD8B3EC;
        if (path.equals("imagination_killer_ex")) return 0xADCEFF;
        if (path.equals("apollo_solar_laurel")) return 0xE7B965;
        if (path.equals("orpheus_lyre")) return 0xAFBEDD;
        return 0xA8DDD6;
    }

    /**
     * Mixes two 0xRRGGBB colours channel by channel after easing amount with a smoothstep, so the
     * blend lingers near either end; amount 0.25 becomes 0.0625 * 2.5 = 0.15625. Channels are
     * truncated, and amount is expected in 0..1, which both callers supply.
     */
    private static int blend(int first, int second, double amount) {
        amount = amount * amount * (3.0D - 2.0D * amount);
        int red = (int) (((first >> 16) & 255) * (1.0D - amount) + ((second >> 16) & 255) * amount);
        int green = (int) (((first >> 8) & 255) * (1.0D - amount) + ((second >> 8) & 255) * amount);
        int blue = (int) ((first & 255) * (1.0D - amount) + (second & 255) * amount);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Caps the wrap width for the mod's items at 380 pixels or the screen width less 18, whichever
     * is smaller, and keeps any smaller positive limit already set; on a 300-wide screen the cap
     * is 282. Screens 18 pixels wide or less are left as they are.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void wrapProse(RenderTooltipEvent.GatherComponents event) {
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(event.getItemStack().m_41720_());
        if (itemId == null || !"belnerix".equals(itemId.m_135827_())) {
            return;
        }
        int width = Math.min(380, event.getScreenWidth() - 18);
        if (width <= 0) {
            return;
        }
        event.setMaxWidth(event.getMaxWidth() > 0 ? Math.min(width, event.getMaxWidth()) : width);
    }

    /**
     * Repaints the name line of the bow, spear and sword with their lore gradients, built from the
     * line's plain string; the bow and spear gradients also follow the awakened state. Nothing
     * changes when m_41788_ is true on the stack or when the list is empty.
     */
    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        if (ArtifactKnowledgeRegistry.form(event.getItemStack()) != null) {
            return;
        }
        if (event.getItemStack().m_41720_() instanceof ArtemisBowItem bow && !event.getItemStack().m_41788_() && !event.getToolTip().isEmpty()) {
            event.getToolTip().set(0, BowLore.gradient(event.getToolTip().get(0).getString(), true, bow.isAwakened()));
        } else if (event.getItemStack().m_41720_() instanceof AchillesSpearItem spear && !event.getItemStack().m_41788_() && !event.getToolTip().isEmpty()) {
            event.getToolTip().set(0, SpearLore.gradient(event.getToolTip().get(0).getString(), true, spear.isAwakened()));
        } else if (event.getItemStack().m_150930_(ModItems.IMAGINATION_KILLER_EX.get())
                && !event.getItemStack().m_41788_()
                && !event.getToolTip().isEmpty()) {
            event.getToolTip().set(0, SwordLore.gradient(event.getToolTip().get(0).getString(), true));
        }
    }

    /**
     * Sets a dark two-stop background and a border taken from the item's lore colours at 0.0 and
     * 0.42; fixed alpha bytes are ORed over those RGB values, stronger at the start than at the
     * end.
     */
    @SubscribeEvent
    public static void colors(RenderTooltipEvent.Color event) {
        if (event.getItemStack().m_41720_() instanceof ArtemisBowItem bow) {
            event.setBackgroundStart(0xF4131C2A);
            event.setBackgroundEnd(0xF4080E19);
            event.setBorderStart(0xD0000000 | BowLore.color(0.0, bow.isAwakened()));
            event.setBorderEnd(0xA0000000 | BowLore.color(0.42, bow.isAwakened()));
        } else if (event.getItemStack().m_41720_() instanceof AchillesSpearItem spear) {
            event.setBackgroundStart(0xF4191723);
            event.setBackgroundEnd(0xF40D101A);
            event.setBorderStart(0xD0000000 | SpearLore.color(0.0, spear.isAwakened()));
            event.setBorderEnd(0xA0000000 | SpearLore.color(0.42, spear.isAwakened()));
        } else if (event.getItemStack().m_150930_(ModItems.IMAGINATION_KILLER_EX.get())) {
            event.setBackgroundStart(0xF411192C);
            event.setBackgroundEnd(0xF4090D19);
            event.setBorderStart(0xD0000000 | SwordLore.auroraColor(0.0));
            event.setBorderEnd(0xA0000000 | SwordLore.auroraColor(0.42));
        }
    }

    /**
     * Lowest priority means the components are final when measured. Width is the widest component
     * and height is the sum of their heights, with two pixels taken off when there is only one
     * component. Twelve pixels of padding are added before comparing with the screen.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fitTallTooltip(RenderTooltipEvent.Pre event) {
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(event.getItemStack().m_41720_());
        if (itemId == null
                || !"belnerix".equals(itemId.m_135827_())
                || event.getComponents().isEmpty()) {
            return;
        }

        int contentWidth = 0;
        int contentHeight = event.getComponents().size() == 1 ? -2 : 0;
                for (ClientTooltipComponent component : event.getComponents()) {
                        contentWidth = Math.max(contentWidth, component.m_142069_(event.getFont()));
                        contentHeight += component.m_142103_();
                }
                int totalHeight = contentHeight + 12;
                int totalWidth = contentWidth + 12;
                if (totalHeight <= event.getScreenHeight() && totalWidth <= event.getScreenWidth()) {
                    return;
                }

                // Too large for the screen: draw the tooltip ourselves, scaled down to fit.
                float verticalScale = (event.getScreenHeight() - 12.0f) / (contentHeight + 6.0f);
                float horizontalScale = (event.getScreenWidth() - 12.0f) / (contentWidth + 6.0f);
                float scale = Math.min(1.0f, Math.min(verticalScale, horizontalScale));
                if (scale <= 0.0f) {
                    return;
                }

                // The scaled height includes the two-pixel gap after the first line, matching the
                // layout loops below.
                int scaledWidth = (int) Math.ceil(contentWidth * scale);
                int scaledHeight = (int) Math.ceil((contentHeight + 2) * scale);
                Vector2ic tooltipPosition = event.getTooltipPositioner().m_262814_(
                        event.getScreenWidth(), event.getScreenHeight(), event.getX(), event.getY(), scaledWidth, scaledHeight);
                // Keeps a five-pixel margin: on a 400-wide screen, a 300-wide box asked for at x
                // 150 moves to min(150, 95) = 95.
                int groupX = Math.max(5, Math.min(tooltipPosition.x(), event.getScreenWidth() - scaledWidth - 5));
                int groupY = Math.max(5, Math.min(tooltipPosition.y(), event.getScreenHeight() - scaledHeight - 5));

                GuiGraphics graphics = event.getGraphics();
                // Fires the colour event for the new position, so the colors handler above still
                // styles this hand-drawn tooltip.
                var tooltipColors = ForgeHooksClient.onRenderTooltipColor(
                        event.getItemStack(), graphics, groupX, groupY, event.getFont(), event.getComponents());
                // Cancelling stops the default drawing. The pose push is paired with the pop in
                // finally, so the stack stays balanced even if a component throws.
                event.setCanceled(true);
                graphics.m_280262_();
                graphics.m_280168_().m_85836_();
                try {
                    // Translating and then scaling lets the panel and the components be laid out
                    // from 0,0 in unscaled units.
                    graphics.m_280168_().m_252880_(groupX, groupY, 0.0f);
                    graphics.m_280168_().m_85841_(scale, scale, 1.0f);
                    int panelWidth = contentWidth;
                    int panelHeight = contentHeight;
                    graphics.m_286007_(() -> TooltipRenderUtil.renderTooltipBackground(
                            graphics,
                            0,
                            0,
                            panelWidth,
                            panelHeight,
                            400,
                            tooltipColors.getBackgroundStart(),
                            tooltipColors.getBackgroundEnd(),
                            tooltipColors.getBorderStart(),
                            tooltipColors.getBorderEnd()
                    ));
                    // Moves the content to the background's depth of 400 so it draws over the
                    // panel.
                    graphics.m_280168_().m_252880_(0.0f, 0.0f, 400.0f);
                    int contentY = 0;
                    // Two passes run over the same layout: the first hands each component the pose
                    // matrix and a buffer source, and the second hands it the graphics object.
                    // Both add the two-pixel gap after the first component so that they line up.
                    for (int index = 0; index < event.getComponents().size(); index++) {
                        ClientTooltipComponent component = event.getComponents().get(index);
                        component.m_142440_(event.getFont(), 0, contentY, graphics.m_280168_().m_85850_().m_252922_(), graphics.m_280091_());
                        contentY += component.m_142103_() + (index == 0 ? 2 : 0);
                    }
                    contentY = 0;
                    for (int index = 0; index < event.getComponents().size(); index++) {
                        ClientTooltipComponent component = event.getComponents().get(index);
                        component.m_183452_(event.getFont(), 0, contentY, graphics);
                        contentY += component.m_142103_() + (index == 0 ? 2 : 0);
                    }
                    graphics.m_280262_();
                } finally {
                    graphics.m_280168_().m_85849_();
                }
            }
        }
