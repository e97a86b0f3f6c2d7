/*
 * An unstackable item in two forms, chosen by the stone flag, which picks both the client renderer
 * and the tooltip keys. While the item sits in an inventory on the server, a stack whose tag has a
 * Field entry is checked every 20 ticks through FieldController.validToken and removed entirely
 * once that check fails.
 */
package dev.belnerix.colchis;

import dev.belnerix.client.relicmodel.CraftedRelicRenderer;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class RitualToken extends Item {
    public final boolean stone;

    public RitualToken(boolean stone) {
        super(new Properties().m_41487_(1).m_41486_());
        this.stone = stone;
    }

    @Override
    public void initializeClient(Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {
        consumer.accept(new net.minecraftforge.client.extensions.common.IClientItemExtensions() {
            private net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer renderer;

            @Override
            public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Tooth forms fall back to the default renderer; the stone renderer is created
                // lazily on first request and then reused by this extensions instance.
                if (!stone) return net.minecraftforge.client.extensions.common.IClientItemExtensions.super.getCustomRenderer();
                if (renderer == null) renderer = new CraftedRelicRenderer();
                return renderer;
            }
        });
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Runs only on the server and only when the holder's tick count is a multiple of 20;
        // stacks without tag data or without a Field key are never checked.
        if (level instanceof ServerLevel server && entity.f_19797_ % 20 == 0 && stack.m_41782_()
                && stack.m_41783_().m_128403_("Field") && !FieldController.validToken(server, stack))
            stack.m_41774_(stack.m_41613_());
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        // Both tooltip keys follow the pattern
        // tooltip.belnerix.teeth.<stone|tooth>.<flavor|use>.
        lines.add(Component.m_237115_("tooltip.belnerix.teeth." + (stone ? "stone" : "tooth") + ".flavor")
                .m_130940_(ChatFormatting.DARK_PURPLE));
        lines.add(Component.m_237115_("tooltip.belnerix.teeth." + (stone ? "stone" : "tooth") + ".use")
                .m_130940_(ChatFormatting.GRAY));
    }
}
