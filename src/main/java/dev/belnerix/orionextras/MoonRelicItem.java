/*
 * One item class covers both moon relics, chosen by the constructor flag: the eye is epic, the
 * hunt string rare. On use, the eye flips a boolean hound-mode tag, which MoonEyePassive reads
 * through hounds(). The hunt string keeps default use and adds a two-line tooltip.
 */
package dev.belnerix.orionextras;

import dev.belnerix.narrative.ArtifactKnowledgeRegistry;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Moon relic: either the Moon Crescent Hunt String or the Moon Chasing Eye,
 * which toggles its hound mode on use.
 */
public final class MoonRelicItem extends Item {
    private final boolean eye;

    public MoonRelicItem(boolean eye) {
        super(new Properties().m_41497_(eye ? Rarity.EPIC : Rarity.RARE));
        this.eye = eye;
    }

    /**
     * A stack that was never toggled has no such key and reads false, which is moon mode.
     */
    public static boolean hounds(ItemStack stack) {
        return stack.m_41784_().m_128471_("belnerix:eye_hounds");
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The hunt string keeps the base item's use behaviour.
        if (!eye) return super.m_7203_(level, player, hand);
        if (!level.f_46443_) {
            // The flip happens only on the server. The action-bar message then reads the value
            // after the flip, so it names the mode just entered.
            stack.m_41784_().m_128379_("belnerix:eye_hounds", !hounds(stack));
            player.m_5661_(Component.m_237110_(
                    "message.belnerix.eye.mode", Component.m_237115_(hounds(stack)
                            ? "power.belnerix.eye.hounds"
                            : "power.belnerix.eye.moon")), true);
            // Marks the inventory changed so the edited stack tag is sent to the client.
            player.m_150109_().m_6596_();
        }
        // Returns SUCCESS on the client and CONSUME on the server, and leaves the stack in hand.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
            TooltipFlag flag) {
        // Stacks with a knowledge form get no lines from here, and the eye never adds any.
        if (ArtifactKnowledgeRegistry.form(stack) != null) return;
        if (eye) {
            return;
        }
        tooltip.add(Component.m_237115_(
                "tooltip.belnerix.moon_hunt_string.quote")
                .m_130938_(style -> style.m_178520_(0xB6D6D6).m_131155_(true)));
        tooltip.add(Component.m_237115_(
                "tooltip.belnerix.moon_hunt_string.use")
                .m_130938_(style -> style.m_178520_(0xD8BC82)));
    }
}
