/*
 * Makes the mirror a single-stack epic item whose three interactions, use in air, use on a block
 * and use on an entity, all hand off to MirrorService.use. Only a server-side player triggers the
 * service. Each path passes a block hit, a target entity, or neither as null.
 */
package dev.belnerix.mirror;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public final class MirrorItem extends Item {
    public MirrorItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (player instanceof ServerPlayer sp) MirrorService.use(sp, stack, null, null);
        // The returned result depends on the level's client-side flag, so both sides answer while
        // only the server acts.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (context.m_43723_() instanceof ServerPlayer sp) {
            // The click is repackaged as a block hit carrying the clicked location, face and block
            // position.
            MirrorService.use(sp, context.m_43722_(),
                    new BlockHitResult(context.m_43720_(), context.m_43719_(),
                            context.m_8083_(), false), null);
        }
        return InteractionResult.m_19078_(context.m_43725_().f_46443_);
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player,
            LivingEntity target, InteractionHand hand) {
        if (player instanceof ServerPlayer sp) MirrorService.use(sp, stack, null, target);
        return InteractionResult.m_19078_(player.m_9236_().f_46443_);
    }
}
