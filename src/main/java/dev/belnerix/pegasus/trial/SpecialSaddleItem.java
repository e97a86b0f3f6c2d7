/*
 * Defines the trial saddle item. Using it in the air asks PeireneTrials to start a trial with the
 * held stack on the server. Using it on the player's own trial pegasus mounts that pegasus, and a
 * custom item renderer draws it.
 */
package dev.belnerix.pegasus.trial;

import dev.belnerix.pegasus.PegasusEntity;
import dev.belnerix.pegasus.client.PeireneSaddleRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class SpecialSaddleItem extends Item {
    public SpecialSaddleItem() {
        // Stacks to one, has epic rarity and resists fire.
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer server) PeireneTrials.start(server, player.m_21120_(hand));
        // The returned result differs by side, and the trial only starts in the server branch
        // above.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Acts only on a pegasus flagged as a trial whose owner is this player; otherwise PASS
        // lets normal interaction proceed.
        if (target instanceof PegasusEntity horse && horse.isTrial() && player.m_20148_().equals(horse.m_21805_())) {
            // Mounting is forced and done only on the server.
            if (!player.m_9236_().f_46443_) player.m_7998_(horse, true);
            return InteractionResult.m_19078_(player.m_9236_().f_46443_);
        }
        return InteractionResult.PASS;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return PeireneSaddleRenderer.instance();
            }
        });
    }
}
