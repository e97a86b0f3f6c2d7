/*
 * Adds translated, styled lore lines to the tooltips of five spawn egg items in the belnerix
 * namespace. The static handler receives each item tooltip event, maps the item's registry id to a
 * character name, builds three or four translation-key lines from it and splices them in after the
 * first tooltip line.
 */
package dev.belnerix.narrative;

import java.util.ArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class AfterimageTooltipEvents {

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        // Items for which ArtifactKnowledgeRegistry.form gives a non-null result get no lines from
        // this handler.
        if (ArtifactKnowledgeRegistry.form(event.getItemStack()) != null) return;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(event.getItemStack().m_41720_());
        if (!id.m_135827_().equals("belnerix")) return;
        // Only these five paths yield a character; any other id in the namespace gives null and
        // returns at the check below.
        String character = switch (id.m_135815_()) {
            case "kyknos_afterimage_spawn_egg" -> "kyknos";
            case "orion_spawn_egg" -> "orion";
            case "alo_afterimage_spawn_egg" -> "alo_afterimage";
            case "ade_afterimage_spawn_egg" -> "ade_afterimage";
            case "hydra_afterimage_spawn_egg" -> "hydra_afterimage";
            default -> null;
        };
        if (character == null) return;
        // Keys are built as prefix plus suffix, e.g.
        // "tooltip.belnerix.spawn_egg.kyknos.quote", so each character needs quote, heading
        // and lore entries.
        String key = "tooltip.belnerix.spawn_egg." + character + ".";
        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(Component.m_237115_(key + "quote").m_130938_(style -> style.m_178520_(0xB6D6D6).m_131155_(true)));
        lines.add(Component.m_237115_(key + "heading").m_130938_(style -> style.m_178520_(0xD8BC82).m_131136_(true)));
        lines.add(Component.m_237115_(key + "lore").m_130938_(style -> style.m_178520_(0xADB7C9)));
        // These two characters also need a detail entry, so their tooltips gain four lines instead
        // of three.
        if (character.equals("alo_afterimage") || character.equals("ade_afterimage")) {
            lines.add(Component.m_237115_(key + "detail").m_130938_(style -> style.m_178520_(0xADB7C9)));
        }
        // Insert right below the item name line, if there is one
        event.getToolTip().addAll(Math.min(1, event.getToolTip().size()), lines);
    }

    /**
     * The private constructor blocks instantiation; the handler is static.
     */
    private AfterimageTooltipEvents() {}
}
