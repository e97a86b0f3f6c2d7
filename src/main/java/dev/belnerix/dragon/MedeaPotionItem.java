/*
 * Makes a rare throwable potion item. Using it from a hand launches a MedeaPotion entity from the
 * player's eye height, plays a sound and consumes one item. The tooltip adds two translated lines.
 * The spawn work happens only when level.f_46443_ is false, and that same flag is reported in the
 * use result.
 */
package dev.belnerix.dragon;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class MedeaPotionItem extends Item {
    public MedeaPotionItem() {
        // The 16 is passed to m_41487_ and the item is given Rarity.RARE.
        super(new Properties().m_41487_(16).m_41497_(Rarity.RARE));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_) {
            // The entity carries a fresh single stack of this item, which is what
            // ThrownItemRenderer (registered in DragonClient) can draw.
            var potion = new MedeaPotion(DragonModule.POTION_ENTITY.get(), level);
            potion.m_5602_(player);
            // Starts 0.1 below the player's m_20188_ height and at the player's horizontal
            // position.
            potion.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
            potion.m_37446_(new ItemStack(this));
            // The player's two rotation angles are passed together with -20, 0.75 and 1.0.
            potion.m_37251_(player, player.m_146909_(), player.m_146908_(), -20.0F, 0.75F, 1.0F);
            level.m_7967_(potion);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12437_, SoundSource.PLAYERS, 0.5F, 1.0F);
            // Players whose ability flag f_35937_ is set keep the stack unchanged.
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        // The lore line is dark purple and the effect line is gray, in that order.
        lines.add(Component.m_237115_("tooltip.belnerix.medeas_potion.lore") .m_130940_(ChatFormatting.DARK_PURPLE));
        lines.add(Component.m_237115_("tooltip.belnerix.medeas_potion.effect").m_130940_(ChatFormatting.GRAY));
    }
}
