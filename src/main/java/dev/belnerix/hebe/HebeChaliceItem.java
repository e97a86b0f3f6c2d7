/*
 * Hebe's chalice item, in a dormant or an awakened form fixed at construction. The dormant form is
 * drunk: right-click starts a 32-tick drink use unless a cooldown blocks it, and tells nearby
 * clients with a "fake_drink" cue. Finishing the drink hands the player and the stack to
 * HebeSystem.drink. The awakened form passes on use, and both forms show their forge level in the
 * display name.
 */
package dev.belnerix.hebe;

import dev.belnerix.forge.DivineForgeProgress;
import dev.belnerix.narrative.ArtifactKnowledgeRegistry;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public final class HebeChaliceItem extends Item {
    public final boolean awakened;

    public HebeChaliceItem(boolean awakened) {
        // One item per stack. The rarity follows the form: epic when awakened, rare when dormant.
        super(new Item.Properties().m_41487_(1).m_41486_()
                .m_41497_(awakened ? Rarity.EPIC : Rarity.RARE));
        this.awakened = awakened;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return DivineForgeProgress.name(stack, super.m_7626_(stack));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (awakened) return InteractionResultHolder.m_19098_(stack);
        // The item's own cooldown is checked on both sides, but only the server asks HebeSystem
        // for its remaining cooldown. Any positive value there fails the use.
        if (player.m_36335_().m_41519_(this) || (!level.f_46443_ && HebeSystem.remainingCooldown(player) > 0)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        player.m_6672_(hand);
        if (player instanceof ServerPlayer server) {
            // The colour argument is 0 for this cue.
            HebeNetwork.cue(server, "fake_drink", 0);
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return awakened ? UseAnim.NONE : UseAnim.DRINK;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // The dormant drink lasts 32 ticks; the awakened form has no use duration.
        return awakened ? 0 : 32;
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) {
        // The same stack is returned, so this method neither consumes nor replaces the cup. Only
        // the server runs the drink logic, and only for the dormant form.
        if (!awakened && user instanceof ServerPlayer player) HebeSystem.drink(player, stack);
        return stack;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        if (ArtifactKnowledgeRegistry.form(stack) != null) return;
    }
}
