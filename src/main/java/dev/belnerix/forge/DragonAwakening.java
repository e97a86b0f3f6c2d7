/*
 * Promotes trial imitations in a player's inventory to their real items when accepted is called
 * for an Ender Dragon on the server. Credit goes to one player, who must pass several checks. The
 * dragon then gets a persistent receipt before the scan, so any later call for it returns at once
 * even if nothing was promoted. Each qualifying spear, bow or gauntlet slot is replaced in place,
 * logged to history and progress and announced. The milestone, gateway call, inventory sync and
 * effects run once, and only when some slot changed.
 */
package dev.belnerix.forge;

import dev.belnerix.ModItems;
import dev.belnerix.advancement.Milestones;
import dev.belnerix.castalia.AdventureProgress;
import dev.belnerix.coeus.CoeusHistory;
import dev.belnerix.combat.BowTrialEvents;
import dev.belnerix.combat.SpearTrialEvents;
import dev.belnerix.compat.BetterCombatCompat;
import dev.belnerix.faith.FaithPatron;
import dev.belnerix.sanctuary.gateway.GatewayService;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.registries.ForgeRegistries;

/** Ender Dragon promotion for special trial imitations. */
public final class DragonAwakening {
    public static final String RECEIPT = "belnerix:dragon_awakening_settled";

    public static void accepted(LivingEntity target, DamageSource damageSource) {
        // Client-side levels, two excluded damage types and dragons already carrying the receipt
        // all stop here before any state changes.
        if (!(target instanceof EnderDragon) || target.m_9236_().f_46443_
                || damageSource.m_276093_(DamageTypes.f_286979_)
                || damageSource.m_276093_(DamageTypes.f_268724_)
                || target.getPersistentData().m_128471_(RECEIPT)) return;
        // Credit goes to the player behind the damage source when there is one, otherwise to the
        // entity the dragon itself credits, which must then pass the same player checks.
        LivingEntity credit = damageSource.m_7639_() instanceof ServerPlayer killer
                ? killer
                : target.m_21232_();
        if (!(credit instanceof ServerPlayer player) || player instanceof FakePlayer
                || !player.m_6084_() || player.m_7500_() || player.m_5833_()
                || player.m_9236_() != target.m_9236_()) return;
        // Written before the scan, so the receipt is spent even when no slot qualifies.
        target.getPersistentData().m_128379_(RECEIPT, true);
        boolean any = false;
        for (int slot=0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack old = player.m_150109_().m_8020_(slot);
            // Stacks that pass canAwaken but match none of the three branches below are skipped by
            // the final continue.
            if (!DivineForgeProgress.canAwaken(old)) continue;
            ItemStack replacement;
            FaithPatron patron;
            String key;
            if (old.m_150930_(ModItems.ACHILLES_SPEAR_FALSE.get())) {
                replacement = SpearTrialEvents.awaken(player, old);
                patron = FaithPatron.ACHILLES; key = "message.belnerix.spear.awakened";
            } else if (old.m_150930_(ModItems.ARTEMIS_BOW_FALSE.get())) {
                replacement = BowTrialEvents.awaken(player, old);
                patron = FaithPatron.ARTEMIS; key = "message.belnerix.bow.awakened";
            } else if (old.m_150930_(ModItems.ARES_GAUNTLET_FAKE.get())) {
                // The gauntlet is rebuilt by saving the whole stack, swapping only its item id and
                // loading it back, so count and tag data carry over to the real item.
                CompoundTag data = old.m_41739_(new CompoundTag());
                data.m_128359_("id", ForgeRegistries.ITEMS
                        .getKey(ModItems.ARES_GAUNTLET.get()).toString());
                replacement = ItemStack.m_41712_(data);
                BetterCombatCompat.syncGauntlet(replacement);
                patron = FaithPatron.ARES; key = "message.belnerix.ares.awakened";
            } else continue;
            player.m_150109_().m_6836_(slot, replacement);
            // Combining dragon id and slot gives each item promoted from one dragon its own
            // history receipt.
            CoeusHistory.acquired(player, replacement, "dragon_promotion",
                    CoeusHistory.receipt("dragon_promotion", player.m_20148_(),
                            target.m_20148_() + "/" + slot));
            AdventureProgress.awakened(player, patron);
            player.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.GOLD), false);
            any = true;
        }
        if (!any) return;
        Milestones.record(player, "awakening");
        GatewayService.awakened(player);
        // Marks the inventory changed and broadcasts the open menu's changes so the client sees
        // the swapped stacks.
        player.m_150109_().m_6596_(); player.f_36096_.m_38946_();
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12496_,
                SoundSource.PLAYERS, 0.8F, 1.0F);
        player.m_284548_().m_8767_(ParticleTypes.f_123810_, player.m_20185_(),
                player.m_20186_()+1, player.m_20189_(), 24, 0.45, 0.8, 0.45, 0.04);
    }

    private DragonAwakening() {}
}
