/*
 * Registers five relic items on the mod event bus and stores each one in a public static field,
 * which stays null until the registration callback runs. All five share one item class whose
 * tooltip adds two translated lines keyed by the relic's id. Those lines appear only when the
 * knowledge registry returns no form for the stack.
 */
package dev.belnerix.relics;

import dev.belnerix.narrative.ArtifactKnowledgeRegistry;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RelicItems {
    public static Item BONE, SEAL, SHACKLE, MOUNTAIN_BONE, FATE_RING;
    private static final class Relic extends Item {
        private final String id;
        /**
         * The one-argument form passes 64 as the stack value.
         */
        Relic(String id) { this(id, 64); }
        Relic(String id, int stack) { super(new Item.Properties().m_41487_(stack).m_41497_(Rarity.RARE)); this.id = id; }
        @Override public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
            // A non-null form skips both lines.
            if (ArtifactKnowledgeRegistry.form(stack) != null) return;
            // For unbreakable_bone, this key is tooltip.belnerix.unbreakable_bone.quote.
            lines.add(Component.m_237115_("tooltip.belnerix." + id + ".quote").m_130938_(s -> s.m_178520_(0xB6D6D6).m_131155_(true)));
            lines.add(Component.m_237115_("tooltip.belnerix." + id + ".use").m_130938_(s -> s.m_178520_(0xD8BC82)));
        }
    }
    @SubscribeEvent public static void register(RegisterEvent event) { event.register(Registries.f_256913_, h -> {
        // Each relic is built, stored in its field and registered in one expression, and its id
        // matches its registry path.
        h.register(new ResourceLocation("belnerix", "unbreakable_bone"), BONE = new Relic("unbreakable_bone"));
        h.register(new ResourceLocation("belnerix", "blade_rejection_seal"), SEAL = new Relic("blade_rejection_seal"));
        h.register(new ResourceLocation("belnerix", "bronze_giant_shackle"), SHACKLE = new Relic("bronze_giant_shackle"));
        // This line and the ring's line pass 1 instead of the default 64.
        h.register(new ResourceLocation("belnerix", "mountain_bearer_bone"), MOUNTAIN_BONE = new Relic("mountain_bearer_bone", 1));
        h.register(new ResourceLocation("belnerix", "ring_of_shared_fate"), FATE_RING = new Relic("ring_of_shared_fate", 1));
    }); }
    private RelicItems() {}
}
