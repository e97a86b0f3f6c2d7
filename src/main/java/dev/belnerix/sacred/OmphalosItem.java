package dev.belnerix.sacred;

import dev.belnerix.client.statue.SacredClientSetup;
import dev.belnerix.narrative.ArtifactKnowledgeRegistry;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/** The Omphalos: a single, fire-proof stone drawn by the Sacred item renderer. */
public final class OmphalosItem extends Item {
    public OmphalosItem() {
        super(new Properties().m_41487_(1).m_41486_().m_41497_(Rarity.EPIC));
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        // Stacks that ArtifactKnowledgeRegistry gives a form add no lines here.
        if (ArtifactKnowledgeRegistry.form(stack) == null) OmphalosLore.append(lines);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(SacredClientSetup.itemExtensions());
    }
}
