/*
 * Defines an epic-rarity item whose use runs LyrePower.requiem for a server-side player.
 */
package dev.belnerix.orpheus;

import dev.belnerix.narrative.ArtifactKnowledgeRegistry;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class LyreItem extends Item {
    /**
     * Properties are built from m_41487_(1) and Rarity.EPIC only.
     */
    public LyreItem() {
        super(
            new Properties().m_41487_(
                    1
            )
                    .m_41497_(
                        Rarity.EPIC
                    )
        );
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(
            Level level,
            Player user,
            InteractionHand hand
    ) {
        // Only a ServerPlayer triggers requiem, so the client-side call merely returns a result.
        if (user instanceof ServerPlayer player)
        {
            LyrePower.requiem(player);
        }
        // The held stack is returned unchanged, with the level's f_46443_ flag passed to m_19092_.
        return InteractionResultHolder.m_19092_(
            user.m_21120_(hand),
            level.f_46443_
        );
    }

    @Override
    public void m_7373_(
            ItemStack stack,
            Level level,
            List<Component> lines,
            net.minecraft.world.item.TooltipFlag flag
    ) {
        if (ArtifactKnowledgeRegistry.form(stack) != null) return;
    }
}
