/*
 * Drinkable wine item: using it plays the drink animation, and finishing the drink on the server
 * grants sustenance and two vanilla effects whose amplifier rises with the user's Titan wine
 * level. It can also open a Titan dream at level 2 or higher, and it always starts a wine frenzy.
 * For players, a check on the wine.sustenance ability can cancel everything. The stack is spent
 * only while Titan wine is inactive and the user lacks instabuild.
 */
package dev.belnerix.thyrsus;

import dev.belnerix.ModEffects;
import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.thyrsus.client.ThyrsusClient;
import dev.belnerix.titan.TitanDream;
import dev.belnerix.titan.TitanWine;

import java.util.function.Consumer;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class DivineWineItem extends Item {
    public DivineWineItem() {
        super(new Item.Properties().m_41487_(16).m_41497_(Rarity.RARE));
    }

    @Override // API hook signature
    public int m_8105_(ItemStack stack) {
        return 32;
    }

    @Override // API hook signature
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override // API hook signature
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return ItemUtils.m_150959_(level, player, hand);
    }

    @Override // API hook signature
    public net.minecraft.world.item.ItemStack m_5922_(net.minecraft.world.item.ItemStack stack, Level level, LivingEntity user) {
        // Players the ability registry refuses get the stack back unchanged, with no effects and
        // nothing consumed.
        if (user instanceof Player player && !ArtifactAbilityRegistry.allowed(player, stack, "wine.sustenance")) return stack;
        // Effects and stats are applied only on the server side, but the consumption branch below
        // runs on both sides so both copies of the stack match.
        if (!level.f_46443_) {
            if (user instanceof ServerPlayer serverPlayer) {
                // Vanilla consume-item advancement trigger
                CriteriaTriggers.f_10592_.m_23682_(serverPlayer, stack);
                // Minecraft stat compatibility: this uses the registered vanilla stat
                serverPlayer.m_36246_(Stats.f_12982_.m_12902_(this));
            }
            // The tier is read before any effect is given, and it sets the amplifier: tier 0 gives
            // amplifier 1, and tier 1 or higher gives 2. Each effect lasts 3600 ticks.
            int tier = TitanWine.level(user);
            TitanWine.give(user, ModEffects.DIVINE_SUSTENANCE.get(), 3600, 0);
            // Minecraft potion compatibility: these use registered vanilla effects
            TitanWine.give(user, MobEffects.f_19606_, 3600, tier > 0 ? 2 : 1);
            TitanWine.give(user, MobEffects.f_19605_, 3600, tier > 0 ? 2 : 1);
            // Only tier 2 or higher opens the Titan dream, and only for a server player.
            if (tier >= 2 && user instanceof ServerPlayer serverUser) TitanDream.drink(serverUser);
            WineFrenzy.drink(user);
        }
        // Consumes the wine and hands back a glass bottle unless Titan wine is active or the user can instabuild.
        if (TitanWine.level(user) == 0 && (!(user instanceof Player player) || !player.m_150110_().f_35937_)) {
            stack.m_41774_(1);
            // When the last wine is drunk, the glass bottle replaces the empty stack in the hand.
            // Otherwise a separate bottle is added to the inventory below, on the server only.
            if (stack.m_41619_()) return new net.minecraft.world.item.ItemStack(Items.f_42590_);
            if (!level.f_46443_ && user instanceof Player bottlePlayer) {
                // Minecraft bottle compatibility: this uses a registered vanilla item
                net.minecraft.world.item.ItemStack bottle = new net.minecraft.world.item.ItemStack(Items.f_42590_);
                // If the inventory has no room, the bottle is dropped into the world instead of
                // being lost.
                if (!bottlePlayer.m_150109_().m_36054_(bottle)) bottlePlayer.m_36176_(bottle, false);
            }
        }
        return stack;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Client rendering extensions are supplied by ThyrsusClient.
        consumer.accept(ThyrsusClient.extensions());
    }
}
