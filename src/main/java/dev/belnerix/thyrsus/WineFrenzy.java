/*
 * Manages the FRENZY effect's amplifier tier. drink grants the effect for WINE_TICKS. refresh, run
 * every server player tick and before each Frenzy hit, caps an existing amplifier at 2 while
 * TitanWine.level is positive, 1 while a divine staff is carried, and 0 otherwise. As a result, a
 * tier earned under a condition that no longer holds is reduced before it is used.
 */
package dev.belnerix.thyrsus;

import dev.belnerix.ModEffects;
import dev.belnerix.advancement.Milestones;
import dev.belnerix.titan.TitanWine;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class WineFrenzy {
    /**
     * Scans the f_35974_ list and then m_21206_() for a divine staff.
     */
    public static boolean carriesStaff(Player player) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (ThyrsusData.divine(stack)) {
                return true;
            }
        }
        return ThyrsusData.divine(player.m_21206_());
    }

    public static void drink(LivingEntity user) {
        if (user instanceof ServerPlayer player) {
            refresh(player);
        }
        MobEffectInstance previous = user.m_21124_(ModEffects.FRENZY.get());
        // With a staff and an existing effect the amplifier climbs by one, capped at 1: first
        // drink 0, next 1. Without a staff it is 0, and TitanWine forces 2.
        int amplifier = user instanceof Player player && carriesStaff(player)
                && previous != null ? Math.min(1, previous.m_19564_() + 1) : 0;
        if (TitanWine.level(user) > 0) {
            amplifier = 2;
        }
        boolean accepted = user.m_7292_(TitanWine.exact(
                ModEffects.FRENZY.get(), ThyrsusRules.WINE_TICKS, amplifier));
        // The milestone is recorded only when the effect was accepted and now sits at amplifier 2
        // under TitanWine.
        if (accepted && user instanceof ServerPlayer serverPlayer
                && TitanWine.level(serverPlayer) > 0
                && user.m_21124_(ModEffects.FRENZY.get()) != null
                && user.m_21124_(ModEffects.FRENZY.get()).m_19564_() == 2) {
            Milestones.record(serverPlayer, "frenzy");
        }
    }

    public static void refresh(ServerPlayer player) {
        MobEffectInstance previous = player.m_21124_(ModEffects.FRENZY.get());
        // For example, an amplifier of 2 left after TitanWine ends becomes 1 while a staff is
        // carried, or 0 without one.
        int cap = TitanWine.level(player) > 0 ? 2 : carriesStaff(player) ? 1 : 0;
        if (previous == null || previous.m_19564_() <= cap) {
            return;
        }
        // Rebuilding from the saved tag changes only the amplifier. Removing HiddenEffect drops
        // any stored lower instance.
        CompoundTag tag = previous.m_19555_(new CompoundTag());
        tag.m_128344_("Amplifier", (byte) cap);
        tag.m_128473_("HiddenEffect");
        MobEffectInstance reduced = MobEffectInstance.m_19560_(tag);
        // If the tag fails to parse, the effect is left as it was.
        if (reduced != null) {
            player.m_147215_(reduced, null);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the START phase of server players is handled, so the cap applies once per tick.
        if (event.phase == TickEvent.Phase.START
                && event.player instanceof ServerPlayer player) {
            refresh(player);
        }
    }

    private WineFrenzy() {
    }
}
