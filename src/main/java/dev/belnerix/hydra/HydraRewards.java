/*
 * Settles what a hydra drops when it dies, on the server. killed pays out at most once per boss
 * through a persistent flag. It skips invalid attempts and two excluded damage types, and credits
 * the directly causing server player or, failing that, the boss's fallback entity. After recording
 * the win and clearing the marsh effect on that player, it drops marrow or a crystal according to
 * the player's carried items and participation.
 */
package dev.belnerix.hydra;

import dev.belnerix.ModItems;
import dev.belnerix.coeus.CoeusHistory;
import dev.belnerix.forge.growth.ForgeBossGrowth;
import dev.belnerix.twins.TwinsRelics;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.util.FakePlayer;

public final class HydraRewards {
    /**
     * Key in the boss's persistent data marking the death as already settled.
     */
    public static final String SETTLED = "belnerix:hydra_reward_settled";

    public static boolean carries(ServerPlayer player, Item item) {
        return TwinsRelics.carries(player, item);
    }

    /**
     * Null means no drop: carrying either of the two listed items suppresses the reward.
     */
    public static Item reward(ServerPlayer player) {
        if (carries(player, ModItems.HEBE_CHALICE.get()) || carries(player, ModItems.IMAGINATION_KILLER_EX.get()))
            return null;
        if (carries(player, ModItems.HEBE_CHALICE_FAKE.get())) return ModItems.IMMORTAL_HEAD_CRYSTAL.get();
        return ModItems.LERNAEAN_MARROW.get();
    }

    public static void killed(HydraEntity boss, DamageSource source) {
        if (boss.m_9236_().f_46443_ || boss.m_6084_() || boss.getPersistentData().m_128471_(SETTLED)) return;
        // The flag is set before the validity checks, so a kill rejected below can never be paid
        // out on a later call.
        boss.getPersistentData().m_128379_(SETTLED, true);
        if (!ForgeBossGrowth.validAttempt(boss) || source.m_276093_(DamageTypes.f_286979_)
                || source.m_276093_(DamageTypes.f_268724_)) return;
        LivingEntity credit = source.m_7639_() instanceof ServerPlayer p ? p : boss.m_21232_();
        // Fake players and players failing the spectator check receive nothing.
        if (!(credit instanceof ServerPlayer player) || player instanceof FakePlayer || player.m_5833_()) return;
        ForgeBossGrowth.won(boss, source);
        LernaeanMarsh.clear(player);
        MarshDisplay.reconcile(player);
        Item reward = reward(player);
        // A non-null result only allows the drop; the item itself then becomes the crystal for
        // qualified participants and marrow for everyone else.
        if (reward != null) reward = HydraParticipation.qualified(boss, player)
                ? ModItems.IMMORTAL_HEAD_CRYSTAL.get() : ModItems.LERNAEAN_MARROW.get();
        if (reward == null || !boss.m_9236_().m_46469_().m_46207_(GameRules.f_46135_)) return;
        // The drop also needs game rule f_46135_ to be true; the spawned entity is recorded under
        // the tag "hydra".
        CoeusHistory.rewardDrop(boss.m_19998_(reward), player, "hydra");
    }

    private HydraRewards() {}
}
