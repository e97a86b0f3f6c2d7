/*
 * Drives the owner's pegasus. Using it while riding one's own horse starts a hold-to-charge that
 * fires heroic after 40 ticks. Used on the server while not riding, it cycles PegasusTravel when
 * m_6144_ holds and TitanForgeLevel is at least 2, and summons otherwise. Used on the owner's
 * horse while the owner is not carried by it, it recalls the horse. Charge progress flows through
 * m_5929_ into PegasusEntity.charging, and m_5551_ cancels it.
 */
package dev.belnerix.pegasus;

import dev.belnerix.pegasus.client.BridleRenderer;
import dev.belnerix.titan.TitanForgeLevel;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/** 魔铸辔绳：召唤 / 骑乘蓄力 / 召回天马。 */
public final class PegasusBridleItem extends Item {

    public PegasusBridleItem() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // 骑乘中：右键 = 蓄力
        if (player.m_20202_() instanceof PegasusEntity pe) {
            // Trial horses and horses owned by another player return m_19100_ without starting
            // use.
            if (pe.isTrial()) return InteractionResultHolder.m_19100_(stack);
            if (!pe.m_21805_().equals(player.m_20148_())) return InteractionResultHolder.m_19100_(stack);
            // The cooldown block only applies from titan 2 upward; the shown seconds round ticks
            // up, so 21 ticks show 2 and 20 show 1.
            if (player instanceof ServerPlayer sp && pe.titan() >= 2
                    && PegasusLedger.get(sp.f_8924_).heroicRemaining(sp) > 0) {
                sp.m_5661_(Component.m_237110_(
                    "message.belnerix.pegasus.heroic_cooldown",
                    (PegasusLedger.get(sp.f_8924_).heroicRemaining(sp) + 19) / 20), true);
                return InteractionResultHolder.m_19100_(stack);
            }
            // Starting use here is what makes m_5929_ run with a falling remaining count.
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        // Summoning and cycling run only on the server side.
        if (player instanceof ServerPlayer sp) {
            if (player.m_6144_() && TitanForgeLevel.level(stack) >= 2) PegasusTravel.cycle(sp);
            else PegasusService.summon(sp, stack);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /** 主人对未同乘的天马使用时将其召回。 */
    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Recall needs the user to own the horse and the horse not to carry the user per m_20363_;
        // the vanish call is made only on the server.
        if (target instanceof PegasusEntity pe && player.m_20148_().equals(pe.m_21805_()) && !pe.m_20363_(player)) {
            if (!player.m_9236_().f_46443_) pe.vanish(PegasusState.RECALL);
            return InteractionResult.m_19078_(player.m_9236_().f_46443_);
        }
        return InteractionResult.PASS;
    }

    /**
     * 72000 is far above the 40 needed for a full charge.
     */
    @Override public int m_8105_(ItemStack stack) { return 72000; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; }

    @Override
    public void m_5929_(Level level, LivingEntity user, ItemStack stack, int remaining) {
        if (!(user instanceof ServerPlayer sp)) return;
        if (!(sp.m_20202_() instanceof PegasusEntity pe) || !pe.canCharge(sp)) {
            sp.m_5810_(); // 无法蓄力时停止使用
            return;
        }
        // Progress is the duration minus remaining, e.g. 71970 remaining gives 30; every tenth
        // tick reports 30*100/40 = 75 percent, capped at 100.
        int charged = m_8105_(stack) - remaining;
        pe.charging(sp, charged);
        if (charged % 10 == 0) sp.m_5661_(Component.m_237110_(
            "message.belnerix.pegasus.charge", Math.min(100, charged * 100 / 40)), true);
        // Use stops right after heroic, so it fires once per charge.
        if (charged >= 40) {
            pe.heroic(sp);
            sp.m_5810_();
        }
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity user, int timeLeft) {
        // Releasing early cancels the charge, on the server only.
        if (user.m_20202_() instanceof PegasusEntity pe && !level.f_46443_) pe.cancelCharge();
    }

    @Override public boolean m_5812_(ItemStack stack) { return false; }

    @Override
    public void initializeClient(java.util.function.Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() { return BridleRenderer.instance(); }
        });
    }
}
